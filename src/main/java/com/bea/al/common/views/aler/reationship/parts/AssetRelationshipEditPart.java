package com.bea.al.common.views.aler.reationship.parts;

import com.bea.al.common.views.aler.AlerRelationshipsView;
import com.bea.al.common.views.aler.reationship.figures.AssetRelationFigure;
import com.bea.al.common.views.aler.reationship.model.AssetRelationship;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * The link between the selected asset and a relationship group, drawn in the direction of the
 * relationship.
 */
public class AssetRelationshipEditPart extends AbstractConnectionEditPart
{
    /**
     * Supplies the link-label layer and label layout used by the figure's role labels.
     */
    private final AlerRelationshipsView _view;

    public AssetRelationshipEditPart(AlerRelationshipsView view)
    {
        _view = view;
    }

    @Override
    protected IFigure createFigure()
    {
        return new AssetRelationFigure((AssetRelationship) getModel(), _view);
    }

    @Override
    protected void createEditPolicies()
    {
    }
}
