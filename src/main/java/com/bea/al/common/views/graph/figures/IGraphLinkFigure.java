package com.bea.al.common.views.graph.figures;

import org.eclipse.draw2d.geometry.PointList;

/**
 * The figure of a link between two graph nodes.
 */
public interface IGraphLinkFigure extends IGraphFigure
{
    /**
     * The routed points of the link, source end first.
     */
    PointList getPoints();

    void sourceSelectionHasChanged(boolean isSelected);

    void targetSelectionHasChanged(boolean isSelected);
}
