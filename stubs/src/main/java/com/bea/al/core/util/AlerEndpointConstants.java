// Stand-in for the maker's core library (com.bea.al.core.util): only the members this plug-in calls.
package com.bea.al.core.util;

import com.bea.sync.api.EndpointDescriptor;
import com.bea.sync.api.EndpointRegistry;
import com.bea.sync.plugin.aler30.ALER30Endpoint;

/**
 * The sync endpoint registry of the IDE, with the repository 3.0 endpoint registered in it.
 */
public final class AlerEndpointConstants
{
    private static final EndpointDescriptor REPOSITORY_30_ENDPOINT =
        new EndpointDescriptor( "repository-3.0", ALER30Endpoint.class );

    public static final EndpointRegistry SyncEndpointRegistry = new EndpointRegistry();

    static
    {
        SyncEndpointRegistry.register( REPOSITORY_30_ENDPOINT );
    }

    private AlerEndpointConstants()
    {
    }

    /**
     * The descriptor of the repository 3.0 endpoint (ALER30Endpoint).
     */
    public static EndpointDescriptor getAlerEndpointDescriptor()
    {
        return REPOSITORY_30_ENDPOINT;
    }
}
