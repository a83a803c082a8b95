// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30.artifact): only the members this plug-in calls.
package com.bea.sync.plugin.aler30.artifact;

import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.entity.AssetEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * Lists the artifacts of some assets, with those of the assets they depend on (the targets of their
 * "depends on" and "contains" relationships, followed to the end) when asked, and only those of some
 * artifact types when a filter is set.
 */
public class ALERArtifactRetriever
{
    private final ALER30Endpoint _endpoint;
    private final long[] _assetIDs;
    private boolean _followDependencies;
    private Set<String> _filter = new HashSet<String>();

    public ALERArtifactRetriever( ALER30Endpoint endpoint, Set<AssetEntity> assets )
    {
        _endpoint = endpoint;
        _assetIDs = new long[assets.size()];
        int i = 0;
        for ( AssetEntity asset : assets )
        {
            _assetIDs[i++] = asset.getID();
        }
    }

    public void setFollowDependencies( boolean followDependencies )
    {
        _followDependencies = followDependencies;
    }

    /**
     * Keeps only the artifacts of these types; null or empty keeps all.
     */
    public void setFilter( Set<String> artifactTypes )
    {
        _filter = artifactTypes == null ? new HashSet<String>() : new HashSet<String>( artifactTypes );
    }

    public Set<RepositoryArtifact> getArtifacts() throws ConnectionException, InternalFailureException
    {
        RepositoryArtifact[] artifacts = (RepositoryArtifact[]) _endpoint.call( "syncGetArtifacts", _assetIDs,
            _followDependencies, _filter.toArray( new String[0] ) );
        Set<RepositoryArtifact> set = new HashSet<RepositoryArtifact>();
        for ( RepositoryArtifact artifact : artifacts )
        {
            set.add( artifact );
        }
        return set;
    }
}
