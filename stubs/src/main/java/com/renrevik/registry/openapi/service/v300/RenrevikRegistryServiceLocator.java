// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in calls.
package com.renrevik.registry.openapi.service.v300;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/** Gives the registry client for a service URL (the repository server stand-in, over HTTP). */
public class RenrevikRegistryServiceLocator
{
    public RenrevikRegistryServiceLocator()
    {
    }

    /**
     * @param portAddress the service URL, with or without a query such as "?WSDL"
     * @return a RenrevikRegistrySoapBindingStub that calls the service there
     * @throws ServiceException for a URL that is not http or https
     */
    public RenrevikRegistry getRenrevikRegistry(URL portAddress) throws ServiceException
    {
        if (portAddress == null)
            throw new ServiceException("No registry service URL");
        String protocol = portAddress.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
            throw new ServiceException("The registry service URL " + portAddress + " is not an http or https URL");
        return new RenrevikRegistrySoapBindingStub(protocol + "://" + portAddress.getAuthority() + portAddress.getPath());
    }
}
