package com.bea.al.common.util;

import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.openapi.base.OpenAPIException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Class to retrieve the message text for the Errors from the resource
 */
public class AlerPropertiesUtil
{
  private static final ResourceLoader _resourceLoader = new ResourceLoader ( AlerPropertiesUtil.class );

  private static final String ERROR_KEY_PREFIX = "ERR_";
  /**
   * The bundle name is derived from this class's package, for example
   * "com.bea.al.common.util.sync_error_messages". Moving the class to another package changes
   * which bundle is looked up.
   */
  private static final String BUNDLE_NAME = AlerPropertiesUtil.class.getPackage ().getName () + "." + "sync_error_messages";

  private static ResourceBundle _bundle;

  static
  {
    try
    {
      // If loading fails, the error is only logged and _bundle stays null. Later message lookups
      // then fail inside getMessage(int, Object[]).
      _bundle = ResourceBundle.getBundle ( BUNDLE_NAME );
    }
    catch ( Exception x )
    {
      LoggingService.logException ( "Unable to locad resource bundle: " + BUNDLE_NAME, x );
    }
  }

  /**
   * Get the message for the RepositoryException.
   * 
   * @param re
   * @return String
   */
  public static String getMessage ( RepositoryException re )
  {
    if ( re == null )
    {
      throw new IllegalArgumentException ( "The RepositoryException cannot be null" );
    }

    // check if error-code is set.. if not, server should have
    //sent a user friendly message...
    if ( -1 == re.getErrorCode () )
    {
      // An error code of -1 means there is no code to look up. The server message is used, falling
      // back to the exception's own message.
      String msg = re.getServerMessage ();
      msg = msg == null ? re.getMessage () : msg;
      return msg + "\n" + getCheckTheLogMsg ();
    }

    String str = getMessage ( re.getErrorCode (), re.getServerMessageParams () );
    return str + "\n" + getCheckTheLogMsg ();
  }

  /**
   * Get the message for the OpenAPIException.
   * 
   * @param oae
   * @return String
   */
  public static String getMessage ( OpenAPIException oae )
  {
    if ( oae == null )
    {
      throw new IllegalArgumentException ( "The OpenAPIException cannot be null" );
    }

    // Unlike the RepositoryException overload, this one does not append the check-the-log line.
    return getMessage ( oae.getServerErrorCode (), oae.getMessageArguments () );
  }

  /**
   * This method takes the error code and the args and will create the error
   * message. Throws a MissingResourceException if the error code is not found.
   * 
   * @param serverErrorCode -
   *            The server error code returned by the server.
   * @param msgArgs -
   *            The arguments that complete the message string.
   * @return - The formated message.
   */
  public static String getMessage ( int serverErrorCode, Object[] msgArgs )
  {
    // loaded by the static block
    assert _bundle != null;

    // The key is "ERR_" followed by the code, so code 42 reads "ERR_42". getString throws
    // MissingResourceException when the key is absent, and MessageFormat fills {0}, {1}, ... from
    // msgArgs.
    return MessageFormat.format ( _bundle.getString ( ERROR_KEY_PREFIX + serverErrorCode ), msgArgs );
  }

  /**
   * Returns the message asking the user to check the log.
   */
  public static String getCheckTheLogMsg ()
  {
    return _resourceLoader.resource ( "check-the-log-msg" );
  }
}
