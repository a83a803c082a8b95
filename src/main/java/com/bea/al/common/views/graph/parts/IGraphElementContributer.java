package com.bea.al.common.views.graph.parts;

import java.util.Map;

import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Adds edit parts to a draw2d graph before it is laid out. Nodes are contributed before edges,
 * and both record their graph object for each part in partsToObjs.
 */
public interface IGraphElementContributer
{
    void contributeNodesToGraph(CompoundDirectedGraph graph, Map<AbstractGraphicalEditPart, Object> partsToObjs);

    void contributeEdgesToGraph(CompoundDirectedGraph graph, Map<AbstractGraphicalEditPart, Object> partsToObjs);
}
