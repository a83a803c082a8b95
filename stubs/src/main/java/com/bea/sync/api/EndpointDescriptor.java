// Stand-in for the maker's sync API (com.bea.sync.api): only the members this plug-in calls.
package com.bea.sync.api;

/**
 * Describes one kind of endpoint: its id and the class that implements it (with a public no-argument
 * constructor).
 */
public class EndpointDescriptor
{
    private final String _id;
    private final Class<? extends Endpoint> _endpointClass;

    public EndpointDescriptor( String id, Class<? extends Endpoint> endpointClass )
    {
        _id = id;
        _endpointClass = endpointClass;
    }

    public String getId()
    {
        return _id;
    }

    public Class<? extends Endpoint> getEndpointClass()
    {
        return _endpointClass;
    }

    @Override
    public String toString()
    {
        return _id;
    }
}
