// Stand-in for the maker's sync API (com.bea.sync.repmodel.service): only the members this plug-in calls.
package com.bea.sync.repmodel.service;

import java.io.Serializable;
import java.util.Objects;

/**
 * A service that an asset offers for use: its name and description, the relative URI of its descriptor
 * (e.g. its WSDL) and of its implementation. Equal when all four are.
 */
public class PublicService implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _serviceName;
    private final String _serviceDescription;
    private final String _descriptorRelativeURI;
    private final String _implRelativeURI;

    public PublicService( String serviceName, String serviceDescription, String descriptorRelativeURI,
        String implRelativeURI )
    {
        _serviceName = serviceName;
        _serviceDescription = serviceDescription;
        _descriptorRelativeURI = descriptorRelativeURI;
        _implRelativeURI = implRelativeURI;
    }

    public String getServiceName()
    {
        return _serviceName;
    }

    public String getServiceDescription()
    {
        return _serviceDescription;
    }

    public String getDescriptorRelativeURI()
    {
        return _descriptorRelativeURI;
    }

    public String getImplRelativeURI()
    {
        return _implRelativeURI;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof PublicService ) )
        {
            return false;
        }
        PublicService other = (PublicService) o;
        return Objects.equals( _serviceName, other._serviceName )
            && Objects.equals( _serviceDescription, other._serviceDescription )
            && Objects.equals( _descriptorRelativeURI, other._descriptorRelativeURI )
            && Objects.equals( _implRelativeURI, other._implRelativeURI );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( _serviceName, _serviceDescription, _descriptorRelativeURI, _implRelativeURI );
    }

    @Override
    public String toString()
    {
        return _serviceName;
    }
}
