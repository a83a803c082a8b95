// Stand-in for the maker's IDE utility library (DialogService): only the members this plug-in calls.
package com.bea.workshop.common.ui.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Modal message dialogs on the active shell. Each call may come from any thread: the dialog is
 * always opened on the UI thread (Display.syncExec), and the call returns once it is closed.
 */
public final class DialogService
{
    private static final String ERROR_TITLE = "Error";
    private static final String DO_NOT_SHOW_AGAIN = "Do not show this message again";

    private DialogService()
    {
    }

    public static void showErrorDialog( final String message )
    {
        syncExec( new Runnable()
        {
            public void run()
            {
                MessageDialog.openError( getActiveShell(), ERROR_TITLE, message );
            }
        } );
    }

    /**
     * Shows the message of t (its class name when it has none), with its stack trace as details.
     */
    public static void showErrorDialog( Throwable t )
    {
        final String message = t.getLocalizedMessage();

        showErrorDialog( message != null ? message : t.getClass().getName(), t );
    }

    /**
     * Shows message, with the stack trace of t as details.
     */
    public static void showErrorDialog( final String message, final Throwable t )
    {
        final StringWriter trace = new StringWriter();
        t.printStackTrace( new PrintWriter( trace ) );

        syncExec( new Runnable()
        {
            public void run()
            {
                final DetailsDialog dialog = new DetailsDialog( getActiveShell(), ERROR_TITLE, null,
                    message, trace.toString(), MessageDialog.ERROR,
                    new String[] { IDialogConstants.OK_LABEL, IDialogConstants.SHOW_DETAILS_LABEL }, 0 );
                dialog.setDetailButton( 1 );
                dialog.open();
            }
        } );
    }

    public static void showWarningDialog( final String title, final String message )
    {
        syncExec( new Runnable()
        {
            public void run()
            {
                MessageDialog.openWarning( getActiveShell(), title, message );
            }
        } );
    }

    public static void showInfoDialog( final String title, final String message )
    {
        syncExec( new Runnable()
        {
            public void run()
            {
                MessageDialog.openInformation( getActiveShell(), title, message );
            }
        } );
    }

    /**
     * Shows an information dialog with a "do not show again" check box, initially checked when
     * initial is YES. Once the user closes it with the box checked, the preference prefKey holds
     * MessageDialogWithToggle.ALWAYS and the dialog is no longer shown.
     */
    public static void showSuppressibleInfoDialog( final String title, final String message,
        final IPreferenceStore store, final String prefKey, final YesNoToggleValue initial )
    {
        if ( MessageDialogWithToggle.ALWAYS.equals( store.getString( prefKey ) ) )
        {
            return;
        }

        syncExec( new Runnable()
        {
            public void run()
            {
                MessageDialogWithToggle.openInformation( getActiveShell(), title, message,
                    DO_NOT_SHOW_AGAIN, initial == YesNoToggleValue.YES, store, prefKey );
            }
        } );
    }

    /**
     * True when the user answers Yes.
     */
    public static boolean showYesNoDialog( final String title, final String message )
    {
        final boolean[] result = new boolean[ 1 ];

        syncExec( new Runnable()
        {
            public void run()
            {
                result[ 0 ] = MessageDialog.openQuestion( getActiveShell(), title, message );
            }
        } );

        return result[ 0 ];
    }

    /**
     * True when the user presses OK.
     */
    public static boolean showConfirmDialog( final String title, final String message )
    {
        final boolean[] result = new boolean[ 1 ];

        syncExec( new Runnable()
        {
            public void run()
            {
                result[ 0 ] = MessageDialog.openConfirm( getActiveShell(), title, message );
            }
        } );

        return result[ 0 ];
    }

    private static void syncExec( Runnable runnable )
    {
        // On the UI thread syncExec runs the runnable at once.
        Display.getDefault().syncExec( runnable );
    }

    /**
     * Must run on the UI thread. Null (no parent) when there is no shell at all.
     */
    private static Shell getActiveShell()
    {
        final Shell shell = Display.getCurrent().getActiveShell();

        if ( shell != null || !PlatformUI.isWorkbenchRunning() )
        {
            return shell;
        }

        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        return window != null ? window.getShell() : null;
    }
}
