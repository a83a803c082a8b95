// Stand-in for the maker's sync API (com.bea.sync.repmodel.rep): only the members this plug-in calls.
package com.bea.sync.repmodel.rep;

import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.sync.repmodel.entity.RelationshipEntity;
import com.bea.sync.repmodel.entity.RelationshipTypeEntity;

import java.util.Set;

/**
 * Reading projects, relationships and artifact stores of the repository an endpoint is connected to.
 */
public interface RepositoryReadInterface
{
    /**
     * The projects the connected user is a member of.
     */
    ProjectEntity[] getUserProjects() throws ConnectionException, RepositoryException;

    ProjectEntity[] getAllProjects() throws ConnectionException, InternalFailureException;

    /**
     * The assets of a project.
     */
    AssetEntity[] getProjectAssets( ProjectEntity project ) throws ConnectionException, InternalFailureException;

    /**
     * Every relationship in which the asset is the source or the target.
     */
    RelationshipEntity[] getRelationships( AssetEntity asset ) throws ConnectionException, InternalFailureException;

    /**
     * The relationships of one type in which the asset is the source (TO_TARGET) or the target (TO_SOURCE).
     */
    RelationshipEntity[] getRelationships( AssetEntity asset, RelationshipTypeEntity type,
        RelationshipEntity.Direction direction ) throws ConnectionException, InternalFailureException;

    /**
     * The external artifact stores (SCMs) the repository knows; their project paths are not set.
     */
    Set<SCMSpec> getExternalArtifactStores() throws ConnectionException, RepositoryException;
}
