/*
 * Draws the selected asset as a node. The node keeps no connection list of its own: it gathers its
 * links from the relationship model that the parent edit part holds. A link that goes into a
 * downstream group starts at this node, and a link that comes out of an upstream group ends here.
 * The connection objects are the ones the group nodes return, so both ends of a link resolve to
 * the same model object. Anchors are ChopboxAnchors on this figure.
 */
package com.bea.al.common.views.aler.reationship.parts;

import com.bea.al.common.views.aler.reationship.figures.AssetFigure;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;
import com.bea.sync.repmodel.entity.AssetEntity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The node of the asset whose relationships are shown. Its links go out to every downstream group
 * and come in from every upstream group.
 */
public class SelectedAssetEditPart extends AbstractGraphicalEditPart implements NodeEditPart
{
    @Override
    protected IFigure createFigure()
    {
        return new AssetFigure((AssetEntity) getModel());
    }

    @Override
    protected void createEditPolicies()
    {
    }

    /**
     * This needs the parent to be the contents part whose model is the RelationshipModel; the cast
     * fails for any other model.
     */
    private RelationshipModel getRelationshipModel()
    {
        return (RelationshipModel) getParent().getModel();
    }

    @Override
    protected List getModelSourceConnections()
    {
        // A new list is built on each call by joining the in-connections of each downstream group
        // in the model's order. With no downstream groups, the list is empty.
        List<Object> connections = new ArrayList<Object>();
        for (RelationshipModel.RelationshipGroup group : getRelationshipModel().getDownstreamRelationshipGroups())
        {
            connections.addAll(group.getInConnections());
        }
        return connections;
    }

    @Override
    protected List getModelTargetConnections()
    {
        List<Object> connections = new ArrayList<Object>();
        // This mirrors getModelSourceConnections: the out-connections of the upstream groups are
        // the links that end at this node.
        for (RelationshipModel.RelationshipGroup group : getRelationshipModel().getUpstreamRelationshipGroups())
        {
            connections.addAll(group.getOutConnections());
        }
        return connections;
    }

    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection)
    {
        return new ChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection)
    {
        return new ChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getSourceConnectionAnchor(Request request)
    {
        return new ChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getTargetConnectionAnchor(Request request)
    {
        return new ChopboxAnchor(getFigure());
    }
}
