// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30): only the members this plug-in calls.
package com.bea.sync.plugin.aler30;

/**
 * Where and as whom an ALER30Endpoint connects: the repository service URL, the user and the password.
 */
public class ALERConfiguration
{
    private String _url;
    private String _user;
    private String _password;

    public String getUrl()
    {
        return _url;
    }

    /**
     * The URL of the repository service ("http://host:port/.../services/RenrevikRegistry"); the server's
     * own URL works as well.
     */
    public void setUrl( String url )
    {
        _url = url;
    }

    public String getUser()
    {
        return _user;
    }

    public void setUser( String user )
    {
        _user = user;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword( String password )
    {
        _password = password;
    }
}
