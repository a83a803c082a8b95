/*
 * Turns one relationship group into a node of the relationship graph. The figure is an
 * AssetCollectionWithLabelFigure built from the group. The node's links are the group's own out-
 * and in-connection lists, which GEF reads to build and match connection edit parts. Every anchor
 * is a new ChopboxAnchor on this node's figure, whether it is asked for an existing connection or
 * for a request, so links end on the figure's border in the direction of their other end.
 */
package com.bea.al.common.views.aler.reationship.parts;

import com.bea.al.common.views.aler.reationship.figures.AssetCollectionWithLabelFigure;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;

import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The node of one relationship group: the related assets of one role, linked to the selected
 * asset.
 */
public class RelationshipGroupEditPart extends AbstractGraphicalEditPart implements NodeEditPart
{
    /**
     * The model is whatever object this part was created for; the cast throws ClassCastException
     * if it is not a RelationshipGroup.
     */
    private RelationshipModel.RelationshipGroup getRelationshipGroup()
    {
        return (RelationshipModel.RelationshipGroup) getModel();
    }

    @Override
    protected IFigure createFigure()
    {
        return new AssetCollectionWithLabelFigure(getRelationshipGroup());
    }

    /**
     * No edit policies are installed, so the node handles no editing requests.
     */
    @Override
    protected void createEditPolicies()
    {
    }

    @Override
    protected List getModelSourceConnections()
    {
        // The group owns the lists, so a link appears once here and once in the target list of the
        // node at its other end.
        return getRelationshipGroup().getOutConnections();
    }

    @Override
    protected List getModelTargetConnections()
    {
        return getRelationshipGroup().getInConnections();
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
