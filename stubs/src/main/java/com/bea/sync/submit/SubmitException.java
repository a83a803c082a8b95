// Stand-in for the maker's sync API (com.bea.sync.submit): only the members this plug-in calls.
package com.bea.sync.submit;

/**
 * The repository refused a model submission. The code tells why.
 */
public class SubmitException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** A first submission names a model that already exists. */
    public static final int MODEL_NAME_EXISTS = 50001;
    /** The model submitted before cannot be replaced (it is registered, or no longer a model). */
    public static final int MODEL_CANNOT_BE_OVERRIDDEN = 50002;
    /** The model submitted before (its UUID) is no longer in the repository. */
    public static final int MODEL_NO_LONGER_EXISTS = 50003;

    private final int _errorCode;

    public SubmitException( int errorCode, String message )
    {
        super( message );
        _errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return _errorCode;
    }
}
