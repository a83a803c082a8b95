// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** The session token the registry hands out at log-in. */
public class AuthToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _token;

    public AuthToken(String token)
    {
        _token = token;
    }

    public String getToken()
    {
        return _token;
    }
}
