// Stand-in for the maker's IDE utility library (LoggingService): only the members this plug-in calls.
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Writes statuses to the Eclipse log: the log of the given plug-in, or, when it is null, the log
 * of the bundle holding this class. Safe from any thread; it never touches the UI.
 */
public final class LoggingService
{
    private LoggingService()
    {
    }

    public static void logException( Plugin plugin, Throwable t )
    {
        log( plugin, IStatus.ERROR, messageOf( t ), t );
    }

    /**
     * source is either the symbolic name of an installed bundle, whose log gets the entry, or a
     * text that becomes the message of the entry.
     */
    public static void logException( String source, Throwable t )
    {
        final Bundle bundle = source == null ? null : Platform.getBundle( source );

        if ( bundle != null )
        {
            Platform.getLog( bundle ).log( new Status( IStatus.ERROR, source, messageOf( t ), t ) );
        }
        else
        {
            final ILog log = getOwnLog();
            log.log( new Status( IStatus.ERROR, log.getBundle().getSymbolicName(),
                source != null ? source : messageOf( t ), t ) );
        }
    }

    public static void logWarning( Plugin plugin, String message )
    {
        log( plugin, IStatus.WARNING, message, null );
    }

    /**
     * source names where the warning comes from; it is put in front of the message.
     */
    public static void logWarning( String source, String message )
    {
        final ILog log = getOwnLog();
        log.log( new Status( IStatus.WARNING, log.getBundle().getSymbolicName(),
            source == null ? message : source + ": " + message ) );
    }

    public static void logError( Plugin plugin, String message )
    {
        log( plugin, IStatus.ERROR, message, null );
    }

    private static void log( Plugin plugin, int severity, String message, Throwable t )
    {
        final ILog log = plugin != null ? plugin.getLog() : getOwnLog();

        log.log( new Status( severity, log.getBundle().getSymbolicName(), message, t ) );
    }

    private static ILog getOwnLog()
    {
        return Platform.getLog( LoggingService.class );
    }

    private static String messageOf( Throwable t )
    {
        if ( t == null )
        {
            return "";
        }

        final String message = t.getLocalizedMessage();

        return message != null ? message : t.getClass().getName();
    }
}
