// Stand-in for the maker's sync API (com.bea.sync.repmodel.rep): only the members this plug-in calls.
package com.bea.sync.repmodel.rep;

import com.bea.sync.exception.InternalFailureException;

import java.util.Arrays;

/**
 * An error reported by the repository server: either an error code with its message parameters (the
 * plug-in shows the text ERR_&lt;code&gt; of its error bundle), or, with code -1, a message of the server.
 */
public class RepositoryException extends InternalFailureException
{
    private static final long serialVersionUID = 1L;

    private final int _errorCode;
    private final String _serverMessage;
    private final String[] _serverMessageParams;

    /**
     * An error with a code; the parameters fill the {n} places of its text.
     */
    public RepositoryException( int errorCode, Object... params )
    {
        super( "Repository error " + errorCode + ( params.length == 0 ? "" : ": " + Arrays.toString( params ) ) );
        _errorCode = errorCode;
        _serverMessage = null;
        _serverMessageParams = new String[params.length];
        for ( int i = 0; i < params.length; i++ )
        {
            _serverMessageParams[i] = String.valueOf( params[i] );
        }
    }

    /**
     * An error without a code, described by the server's message.
     */
    public RepositoryException( String serverMessage )
    {
        super( serverMessage );
        _errorCode = -1;
        _serverMessage = serverMessage;
        _serverMessageParams = new String[0];
    }

    /**
     * The server's error code, or -1 when the server sent a message instead.
     */
    public int getErrorCode()
    {
        return _errorCode;
    }

    public String getServerMessage()
    {
        return _serverMessage;
    }

    public Object[] getServerMessageParams()
    {
        return _serverMessageParams.clone();
    }
}
