// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30.read): only the members this plug-in calls.
package com.bea.sync.plugin.aler30.read;

import com.bea.sync.repmodel.entity.AssetEntity;

/**
 * Names the model kept for a model asset (see ALER30Endpoint.read).
 */
public class ALERModelIdentifier
{
    private final long _assetID;
    private final String _name;

    public ALERModelIdentifier( AssetEntity modelAsset )
    {
        if ( modelAsset == null )
        {
            throw new IllegalArgumentException( "A model identifier needs a model asset" );
        }
        _assetID = modelAsset.getID();
        _name = modelAsset.getName();
    }

    public long getAssetID()
    {
        return _assetID;
    }

    @Override
    public String toString()
    {
        return _name + " (" + _assetID + ")";
    }
}
