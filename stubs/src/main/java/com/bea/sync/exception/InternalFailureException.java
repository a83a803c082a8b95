// Stand-in for the maker's sync API (com.bea.sync.exception): only the members this plug-in calls.
package com.bea.sync.exception;

/**
 * The sync API or the repository failed for a reason other than the connection.
 */
public class InternalFailureException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InternalFailureException( String message )
    {
        super( message );
    }

    public InternalFailureException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
