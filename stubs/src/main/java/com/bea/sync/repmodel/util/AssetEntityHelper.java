// Stand-in for the maker's sync API (com.bea.sync.repmodel.util): only the members this plug-in calls.
package com.bea.sync.repmodel.util;

import com.bea.sync.repmodel.entity.ArtifactEntity;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.CustomDataEntity;

/**
 * Names and counts derived from an asset.
 */
public final class AssetEntityHelper
{
    private AssetEntityHelper()
    {
    }

    /**
     * The last part of the name, after the last "/": "ns/Model/Svc" gives "Svc".
     */
    public static String getShortName( AssetEntity asset )
    {
        String name = asset.getName();
        return name.substring( name.lastIndexOf( '/' ) + 1 );
    }

    /**
     * The name without the namespace of its model: "ns/Model/Svc" gives "Model/Svc" and the model asset
     * "ns/Model" gives "Model". Other assets keep their full name. Never null.
     */
    public static String getAssetDisplayName( AssetEntity asset )
    {
        String name = asset.getName() == null ? "" : asset.getName();
        String namespace = getModelNamespace( asset );
        if ( getModelName( asset ) != null && namespace != null && !namespace.isEmpty()
            && name.startsWith( namespace + "/" ) )
        {
            return name.substring( namespace.length() + 1 );
        }
        return name;
    }

    /**
     * The name of the sync model the asset belongs to, or null.
     */
    public static String getModelName( AssetEntity asset )
    {
        return (String) asset.getCustomProperty( CustomDataEntity.SyncProperty.ENTITY_MODEL_NAME.getName() );
    }

    /**
     * The namespace of the sync model the asset belongs to, or null.
     */
    public static String getModelNamespace( AssetEntity asset )
    {
        return (String) asset.getCustomProperty( CustomDataEntity.SyncProperty.ENTITY_NAMESPACE.getName() );
    }

    /**
     * The product the asset's model was made with, e.g. "Studio 2.0", or null.
     */
    public static String getProductDisplayName( AssetEntity asset )
    {
        String product = (String) asset.getCustomProperty( CustomDataEntity.SyncProperty.ENTITY_PRODUCT.getName() );
        if ( product == null || product.isEmpty() )
        {
            return null;
        }
        String version =
            (String) asset.getCustomProperty( CustomDataEntity.SyncProperty.ENTITY_PRODUCT_VERSION.getName() );
        return version == null || version.isEmpty() ? product : product + " " + version;
    }

    /**
     * The number of files a download of the asset gives at least: its own downloadable artifacts.
     */
    public static int getMinDownloadCount( AssetEntity asset )
    {
        int count = 0;
        for ( ArtifactEntity artifact : asset.getArtifacts() )
        {
            if ( artifact.isDownloadable() )
            {
                count++;
            }
        }
        return count;
    }
}
