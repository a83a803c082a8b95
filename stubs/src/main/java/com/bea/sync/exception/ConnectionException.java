// Stand-in for the maker's sync API (com.bea.sync.exception): only the members this plug-in calls.
package com.bea.sync.exception;

/**
 * The repository server cannot be reached, or the connection to it is gone.
 */
public class ConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConnectionException( String message )
    {
        super( message );
    }

    public ConnectionException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
