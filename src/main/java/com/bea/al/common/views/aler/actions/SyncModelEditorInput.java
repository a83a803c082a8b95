/*
 * Wraps a sync model as an editor input that has a display name and an optional composite name.
 * Equality and the hash code depend only on the wrapped model, so two inputs for the same model
 * match even when their names differ. The input reports that it does not exist and offers no
 * persistable form, image or adapters.
 */
package com.bea.al.common.views.aler.actions;

import com.bea.sync.model.SyncModel;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class SyncModelEditorInput implements IEditorInput
{
    private SyncModel _model;
    private String _modelName;
    private String _compositeName;

    public SyncModelEditorInput(String modelName, SyncModel model)
    {
        _modelName = modelName;
        _model = model; 
    }
    
    public SyncModel getSyncModel()
    {
        return _model;
    }
    
    /**
     * Returning false, together with a null persistable, keeps the input from being saved or
     * restored between sessions.
     */
    public boolean exists()
    {
        return false;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public String getName()
    {
        return _modelName;
    }

    public IPersistableElement getPersistable()
    {
        return null;
    }

    public String getToolTipText()
    {
        return _modelName;
    }

    public Object getAdapter(Class adapter) 
    {
        return null;
    }
    
    public boolean equals(Object o)
    {
        // Only the models are compared; the model name and composite name are ignored. A null
        // model in either input makes this throw.
        if (o != null && o instanceof SyncModelEditorInput)
        {
            if (((SyncModelEditorInput) o).getSyncModel().equals(this.getSyncModel()))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Follows equals: inputs for the same model have the same hash code.
     */
    public int hashCode()
    {
        return getSyncModel().hashCode();
    }

    public String getCompositeName()
    {
        return _compositeName;
    }

    /**
     * Null until set. Because it is not part of equality, changing it never changes which inputs
     * count as equal.
     */
    public void setCompositeName(String name)
    {
        _compositeName = name;
    }
}
