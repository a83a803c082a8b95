// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30.service): only the members this plug-in calls.
package com.bea.sync.plugin.aler30.service;

import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.service.PublicService;
import com.bea.sync.repmodel.service.ServiceFinder;

import java.util.Collection;
import java.util.List;

/**
 * The public services of some assets, as the repository knows them: each consumable service among the
 * assets, and the services a model asset contains, with the relative URIs of their descriptor (WSDL)
 * and implementation artifacts.
 */
public class ALERServiceFinder implements ServiceFinder
{
    private final ALER30Endpoint _endpoint;
    private final long[] _assetIDs;

    public ALERServiceFinder( ALER30Endpoint endpoint, Collection<AssetEntity> assets )
    {
        _endpoint = endpoint;
        _assetIDs = new long[assets.size()];
        int i = 0;
        for ( AssetEntity asset : assets )
        {
            _assetIDs[i++] = asset.getID();
        }
    }

    @SuppressWarnings( "unchecked" )
    public List<PublicService> getPublicServices() throws InternalFailureException
    {
        try
        {
            return (List<PublicService>) _endpoint.call( "syncGetPublicServices", _assetIDs );
        }
        catch ( ConnectionException e )
        {
            throw new InternalFailureException( e.getMessage(), e );
        }
    }
}
