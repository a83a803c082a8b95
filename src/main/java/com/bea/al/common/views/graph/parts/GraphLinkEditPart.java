/*
 * Connection edit part that ties a graph link to the draw2d directed-graph layout.
 * contributeToGraph adds an Edge between the Nodes already mapped for its source and target parts.
 * After the layout runs, applyGraphResults turns the edge's virtual nodes into bend points on the
 * connection figure. The remaining methods forward focus, selection and neighborhood highlighting
 * to the GraphLinkFigure and to the endpoint node parts.
 */
package com.bea.al.common.views.graph.parts;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.figures.GraphLinkFigure;
import com.bea.al.common.views.graph.figures.IGraphLinkFigure;
import com.bea.al.common.views.graph.policies.GraphEditPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.draw2d.graph.NodeList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class GraphLinkEditPart extends AbstractConnectionEditPart
    implements IGraphEditPart {
    protected IGraphEditor _graphEditor;
    protected GraphEditPolicy _editPolicy;

    public GraphLinkEditPart(IGraphEditor graphEditor,
        GraphEditPolicy editPolicy) {
        super();

        _graphEditor = graphEditor;
        _editPolicy = editPolicy;
    }

    protected void createEditPolicies() {
        // The policy is optional; with none supplied, the link gets no selection feedback policy.
        if (_editPolicy != null) {
            installEditPolicy("Selection Feedback", _editPolicy);
        }
    }

    /**
     * Each virtual node yields two bend points spanning its height along the layout direction:
     * added to x for west-to-east, otherwise to y. For example, a virtual node at (100, 40) with
     * height 20 in a top-down layout gives bends (100, 40) then (100, 60). Feedback edges add the
     * same two points in reverse order.
     */
    public void applyGraphResults(CompoundDirectedGraph graph,
        Map map) {
        // Relies on contributeToGraph having stored this part's Edge in the map under this part.
        Edge e = (Edge) map.get(this);
        NodeList nodes = e.vNodes;
        PolylineConnection conn = (PolylineConnection) getConnectionFigure();

        if (nodes != null) {
            List<AbsoluteBendpoint> bends =
                new ArrayList<AbsoluteBendpoint>();

            for (int i = 0; i < nodes.size(); i++) {
                Node vn = nodes.getNode(i);
                int x = vn.x;
                int y = vn.y;

                if (e.isFeedback()) {
                    if (_graphEditor.isLayoutWestToEast()) {
                        bends.add(new AbsoluteBendpoint(x + vn.height, y));
                        bends.add(new AbsoluteBendpoint(x, y));
                    } else {
                        bends.add(new AbsoluteBendpoint(x, y + vn.height));
                        bends.add(new AbsoluteBendpoint(x, y));
                    }
                } else {
                    if (_graphEditor.isLayoutWestToEast()) {
                        bends.add(new AbsoluteBendpoint(x, y));
                        bends.add(new AbsoluteBendpoint(x + vn.height, y));
                    } else {
                        bends.add(new AbsoluteBendpoint(x, y));
                        bends.add(new AbsoluteBendpoint(x, y + vn.height));
                    }
                }
            }

            conn.setRoutingConstraint(bends);
        } else {
            // With no virtual nodes, the constraint is emptied, so bend points from an earlier
            // layout are not kept.
            conn.setRoutingConstraint(Collections.EMPTY_LIST);
        }
    }

    public void contributeToGraph(CompoundDirectedGraph graph,
        Map<AbstractGraphicalEditPart,Object> partsToObjs) {
        // Both endpoint Nodes must already be in the map, which the contributer ensures by adding
        // nodes before edges.
        Node source = (Node)partsToObjs.get(getSource());
        Node target = (Node)partsToObjs.get(getTarget());
        Edge e = new Edge(this, source, target);
        e.weight = 2;
        e.width = 2;
        graph.edges.add(e);
        // Stored so that applyGraphResults can find this edge's layout results by looking up this
        // part.
        partsToObjs.put(this, e);
    }

    public IGraphEditor getGraphEditor() {
        return _graphEditor;
    }

    public GraphLinkFigure getGraphFigure() {
        return (GraphLinkFigure) getFigure();
    }

    /**
     * Sets or clears the neighborhood highlight on both endpoint nodes. It skips any endpoint the
     * editor reports as a neighbor of the selected part, leaving that node's highlight unchanged.
     */
    public void highlightNeighborhood(boolean highlight) {
        EditPart target = getTarget();
        assert (target instanceof GraphNodeEditPart);

        if (!(_graphEditor.isNeighborOfSelectedPart(this,
                    (GraphNodeEditPart) target))) {
            ((GraphNodeEditPart) target).setFigureIsWithinSelectedNeighborhood(highlight);
        }

        EditPart source = getSource();
        assert (source instanceof GraphNodeEditPart);

        if (!(_graphEditor.isNeighborOfSelectedPart(this,
                    (GraphNodeEditPart) source))) {
            ((GraphNodeEditPart) source).setFigureIsWithinSelectedNeighborhood(highlight);
        }
    }

    public void setFigureFocus(boolean focus) {
        getGraphFigure().setFocus(focus);
    }

    public void setFigureIsWithinSelectedNeighborhood(boolean isNeighbor) {
        getGraphFigure().setIsWithinSelectedNeighborhood(isNeighbor);
    }

    public void labelPropertyUpdated(boolean showLabel) {
    }

    public void sourceSelectionHasChanged(boolean isSelected) {
        IGraphLinkFigure linkFigure = getGraphFigure();
        linkFigure.sourceSelectionHasChanged(isSelected);
    }

    public void targetSelectionHasChanged(boolean isSelected) {
        IGraphLinkFigure linkFigure = getGraphFigure();
        linkFigure.targetSelectionHasChanged(isSelected);
    }
}
