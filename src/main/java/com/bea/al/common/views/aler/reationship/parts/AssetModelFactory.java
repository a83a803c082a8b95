/*
 * Picks a new edit part for each diagram model object by its runtime type, sets the object as that
 * part's model and returns the part. Only the diagram part and the connection part get the view.
 * Any other model type throws IllegalArgumentException.
 */
package com.bea.al.common.views.aler.reationship.parts;

import com.bea.al.common.views.aler.AlerRelationshipsView;
import com.bea.al.common.views.aler.reationship.model.AssetRelationship;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;
import com.bea.sync.repmodel.entity.AssetEntity;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Creates the edit parts of the relationships diagram: the RelationshipModel is the diagram, its
 * selected asset and its relationship groups are the nodes, and the AssetRelationships between
 * them are the connections.
 */
public class AssetModelFactory implements EditPartFactory
{
    private final AlerRelationshipsView _view;

    public AssetModelFactory(AlerRelationshipsView view)
    {
        if (view == null)
        {
            throw new IllegalArgumentException("The relationships view cannot be null");
        }
        _view = view;
    }

    public EditPart createEditPart(EditPart context, Object model)
    {
        EditPart part;
        if (model instanceof RelationshipModel)
        {
            part = new RelationshipDiagramEditPart(_view);
        }
        else if (model instanceof RelationshipModel.RelationshipGroup)
        {
            part = new RelationshipGroupEditPart();
        }
        else if (model instanceof AssetEntity)
        {
            part = new SelectedAssetEditPart();
        }
        else if (model instanceof AssetRelationship)
        {
            part = new AssetRelationshipEditPart(_view);
        }
        else
        {
            throw new IllegalArgumentException("Unexpected relationship diagram model: " + model);
        }
        // The model is set here rather than in the constructors; parts read it later through
        // getModel(), for example when they create their figures.
        part.setModel(model);
        return part;
    }
}
