// Stand-in for the maker's sync API (com.bea.sync.api): only the members this plug-in calls.
package com.bea.sync.api;

import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.types.TypeManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kinds of endpoints known to the sync tooling, and its type manager.
 */
public class EndpointRegistry
{
    private final Map<String, EndpointDescriptor> _descriptors = new LinkedHashMap<String, EndpointDescriptor>();
    private final TypeManager _typeManager = new TypeManager();

    public synchronized void register( EndpointDescriptor descriptor )
    {
        _descriptors.put( descriptor.getId(), descriptor );
    }

    /**
     * A new, unconnected endpoint of a registered kind. The endpoints of this stand-in take their
     * settings from their own configure method, so no properties are defined; any given are refused.
     */
    public synchronized Endpoint createEndpoint( EndpointDescriptor descriptor, Map<String, String> properties )
        throws InternalFailureException
    {
        if ( descriptor == null || _descriptors.get( descriptor.getId() ) != descriptor )
        {
            throw new InternalFailureException( "No endpoint of kind " + descriptor + " is registered" );
        }
        if ( properties != null && !properties.isEmpty() )
        {
            throw new InternalFailureException( "Unknown endpoint properties " + properties.keySet() );
        }
        try
        {
            return descriptor.getEndpointClass().getDeclaredConstructor().newInstance();
        }
        catch ( ReflectiveOperationException e )
        {
            throw new InternalFailureException( "Cannot create an endpoint of kind " + descriptor, e );
        }
    }

    public TypeManager getTypeManager()
    {
        return _typeManager;
    }
}
