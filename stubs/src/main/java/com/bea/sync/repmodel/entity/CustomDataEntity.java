// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

/**
 * Names of the custom properties that the sync tooling keeps on the assets it creates
 * (AssetEntity.getCustomProperty).
 */
public final class CustomDataEntity
{
    private CustomDataEntity()
    {
    }

    public enum SyncProperty
    {
        /** The namespace of the model the asset belongs to (absent when the model has none). */
        ENTITY_NAMESPACE( "sync.namespace" ),
        /** The name of the model the asset belongs to. */
        ENTITY_MODEL_NAME( "sync.modelName" ),
        /** The product the model was made with. */
        ENTITY_PRODUCT( "sync.product" ),
        /** The version of that product. */
        ENTITY_PRODUCT_VERSION( "sync.productVersion" );

        private final String _name;

        private SyncProperty( String name )
        {
            _name = name;
        }

        public String getName()
        {
            return _name;
        }
    }
}
