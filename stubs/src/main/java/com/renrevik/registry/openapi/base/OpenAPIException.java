// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in calls.
package com.renrevik.registry.openapi.base;

import java.rmi.RemoteException;

/**
 * An error the registry reports: a server error code with its message arguments (the plug-in shows
 * the text ERR_&lt;code&gt; of its bundle) and a server message. The server's stack trace and the
 * extra text are not kept: nothing reads them.
 */
public class OpenAPIException extends RemoteException
{
    private static final long serialVersionUID = 1L;

    private final String[] _messageArguments;
    private final int _serverErrorCode;
    private String _serverMessage;

    public OpenAPIException(String[] messageArguments, int serverErrorCode, String serverMessage,
        String serverStackTrace, String extra)
    {
        super(serverMessage);
        _messageArguments = messageArguments == null ? new String[0] : messageArguments;
        _serverErrorCode = serverErrorCode;
        _serverMessage = serverMessage;
    }

    public void setServerMessage(String serverMessage)
    {
        _serverMessage = serverMessage;
    }

    /** The current server message. */
    @Override
    public String getMessage()
    {
        return _serverMessage;
    }

    public int getServerErrorCode()
    {
        return _serverErrorCode;
    }

    public String[] getMessageArguments()
    {
        return _messageArguments;
    }
}
