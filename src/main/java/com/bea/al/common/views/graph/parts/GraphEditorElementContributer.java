/*
 * Feeds a draw2d compound directed graph from one GEF edit part. contributeNodesToGraph wraps the
 * part in a padded Subgraph and adds a Node for each GraphNodeEditPart child, recording each
 * part-to-graph-object pair in the shared map. contributeEdgesToGraph then asks each outgoing
 * GraphLinkEditPart of those children to add its Edge. An Edge looks up its endpoint Nodes in that
 * map, so nodes must be contributed before edges.
 */
package com.bea.al.common.views.graph.parts;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.draw2d.graph.Subgraph;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class GraphEditorElementContributer implements IGraphElementContributer {
    protected static final Insets PADDING = new Insets(8, 6, 8, 6);
    protected static final Insets INNER_PADDING = new Insets(0);

    private AbstractGraphicalEditPart _editPartElementContributer;

    public GraphEditorElementContributer(AbstractGraphicalEditPart editPartElementContributer) {
        assert editPartElementContributer != null;
        _editPartElementContributer = editPartElementContributer;
    }

    public void contributeNodesToGraph(CompoundDirectedGraph graph,
        Map<AbstractGraphicalEditPart,Object> partsToObjs) {
        // The Subgraph carries this contributer as its data, while the map entry ties the wrapped
        // edit part to it.
        Subgraph me = new Subgraph(this, null);
        me.outgoingOffset = 5;
        me.incomingOffset = 5;
        me.innerPadding = INNER_PADDING;
        me.setPadding(PADDING);
        partsToObjs.put(_editPartElementContributer, me);
        graph.nodes.add(me);

        List childParts = _editPartElementContributer.getChildren();

        for (int i = 0; i < childParts.size(); i++) {
            Object childPart = childParts.get(i);

            if (childPart instanceof GraphNodeEditPart) {
                GraphNodeEditPart gnep = (GraphNodeEditPart) childPart;
                // Each child node is created inside the Subgraph, so the layout treats them as
                // members of one compound group.
                Node node = gnep.newNodeForEditPart(me);
                partsToObjs.put(gnep, node);
                graph.nodes.add(node);
            }
        }
    }

    public void contributeEdgesToGraph(CompoundDirectedGraph graph,
        Map<AbstractGraphicalEditPart,Object> partsToObjs) {
        List childParts = _editPartElementContributer.getChildren();

        for (int i = 0; i < childParts.size(); i++) {
            Object childPart = childParts.get(i);

            if (childPart instanceof GraphNodeEditPart) {
                GraphNodeEditPart onp = (GraphNodeEditPart) childPart;
                // Only source connections are walked, so each link is contributed once, by the
                // node it starts from.
                List outgoing = onp.getSourceConnections();

                for (int j = 0; j < outgoing.size(); j++) {
                    GraphLinkEditPart linkPart = (GraphLinkEditPart) outgoing.get(j);
                    linkPart.contributeToGraph(graph, partsToObjs);
                }
            }
        }
    }
}
