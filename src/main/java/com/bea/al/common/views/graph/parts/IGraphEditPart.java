package com.bea.al.common.views.graph.parts;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.figures.IGraphFigure;

/**
 * An edit part of a graph node or link; the host of a GraphEditPolicy.
 */
public interface IGraphEditPart
{
    IGraphFigure getGraphFigure();

    IGraphEditor getGraphEditor();

    /**
     * Marks (or unmarks) the links and nodes next to this part.
     */
    void highlightNeighborhood(boolean highlight);
}
