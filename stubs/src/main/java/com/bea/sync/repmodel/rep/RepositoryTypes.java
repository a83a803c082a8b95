// Stand-in for the maker's sync API (com.bea.sync.repmodel.rep): only the members this plug-in calls.
package com.bea.sync.repmodel.rep;

import com.bea.sync.repmodel.entity.AssetTypeEntity;
import com.bea.sync.repmodel.entity.CategorizationTypeEntity;
import com.bea.sync.repmodel.entity.RelationshipTypeEntity;

import java.io.Serializable;

/**
 * The repository's metadata as read by one ALER30Endpoint.getRepositoryTypes() call: asset types,
 * categorization types (with their categorizations) and relationship types.
 */
public class RepositoryTypes implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final AssetTypeEntity[] _assetTypes;
    private final CategorizationTypeEntity[] _categorizationTypes;
    private final RelationshipTypeEntity[] _relationshipTypes;

    public RepositoryTypes( AssetTypeEntity[] assetTypes, CategorizationTypeEntity[] categorizationTypes,
        RelationshipTypeEntity[] relationshipTypes )
    {
        _assetTypes = assetTypes;
        _categorizationTypes = categorizationTypes;
        _relationshipTypes = relationshipTypes;
    }

    public AssetTypeEntity[] getAllAssetTypes()
    {
        return _assetTypes.clone();
    }

    public CategorizationTypeEntity[] getAllCategorizationTypes() throws RepositoryException
    {
        return _categorizationTypes.clone();
    }

    /**
     * The relationship type with this name, or null.
     */
    public RelationshipTypeEntity getRelationshipType( String name )
    {
        for ( RelationshipTypeEntity type : _relationshipTypes )
        {
            if ( type.getName().equals( name ) )
            {
                return type;
            }
        }
        return null;
    }
}
