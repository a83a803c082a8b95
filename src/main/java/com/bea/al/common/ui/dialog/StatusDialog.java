/*
 * Base dialog that shows a status line, made of an icon and a wrapped message, above OK and
 * Cancel, and enables OK only while no status is set. Subclasses implement validate(), which
 * open() calls once the controls exist. They report problems by calling setStatus, and clear them
 * with null. createButtonBar builds a one-column composite holding the message area and then the
 * standard button row, and afterwards shows any status stored earlier. The static make*Status
 * helpers build Status objects with the plugin id "com.bea.al.common", code 0 and no exception.
 */
package com.bea.al.common.ui.dialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public abstract class StatusDialog extends TrayDialog
{
    private String _title;
    private IStatus _status;
    private Label _statusMessageImage;
    private Label _statusMessageText;
    private Composite _buttonBar;
    
    public StatusDialog( String title )
    {
        // Parents the dialog on the active workbench window's shell, so construction needs an
        // active workbench window, as getActiveWorkbenchWindow returns null otherwise.
        super( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() );
        
        // Replaces the inherited style outright rather than adding to it: modal, closable, titled
        // and resizable.
        setShellStyle( SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE );
        
        this._title = title;
    }
    
    protected void configureShell( Shell shell )
    {
        super.configureShell( shell );
        
        // A null title leaves whatever text the superclass set.
        if ( _title != null )
        {
            shell.setText( _title );
        }
    }

    public int open()
    {
        // validate() needs the controls, so they are created first unless the caller did so.
        if ( getShell() == null )
        {
            create();
        }
        // Runs once per open(), so the OK state matches the initial field values before the user
        // sees the dialog.
        validate();
        
        return super.open();
    }

    /**
     * Called once the widgets exist, so implementations may read them and must end with a
     * setStatus call.
     */
    protected abstract void validate();

    protected void createMessageArea( Composite composite )
    {
        final Composite messageArea = new Composite( composite, SWT.NULL );
        
        // Two columns: a fixed icon label and a message label that takes the remaining width and
        // wraps. The side margin is 7 dialog units.
        final GridLayout layout = new GridLayout( 2, false );
        layout.marginHeight = 0;
        layout.marginWidth = convertHorizontalDLUsToPixels( 7 );
        layout.verticalSpacing = 0;
        messageArea.setLayout( layout );
        
        final GridData gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
        messageArea.setLayoutData( gd );
        
        _statusMessageImage = new Label( messageArea, SWT.NULL );
        _statusMessageImage.setSize( 30, 30 );
        
        // SWT.NULL is 0, so the style is effectively just SWT.WRAP.
        _statusMessageText = new Label( messageArea, SWT.NULL | SWT.WRAP );
        _statusMessageText.setLayoutData( new GridData( SWT.FILL,
            SWT.CENTER, true, false ) );
        Dialog.applyDialogFont( _statusMessageText );
    }

    protected void createButtonsForButtonBar( Composite parent )
    {
        // OK is the default button; its enabled state is then driven by setStatus.
        createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true );
        createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
    }

    protected Control createButtonBar( Composite parent )
    {
        _buttonBar = new Composite( parent, SWT.NULL );
        
        // A single column stacks the message area above the standard button row.
        final GridLayout layout = new GridLayout( 1, false );
        layout.marginHeight = 0;
        layout.marginWidth = convertHorizontalDLUsToPixels( 7 );
        layout.verticalSpacing = 0;
        _buttonBar.setLayout( layout );
        
        final GridData data = new GridData( SWT.FILL, SWT.CENTER, true, false );
        _buttonBar.setLayoutData( data );
        
        // Must be called before super.createButtonBar so the message sits above the buttons, and
        // so the labels exist when setStatus runs below.
        createMessageArea( _buttonBar );
        
        super.createButtonBar( _buttonBar );
        // Shows a status set before the controls existed.
        setStatus( _status );
        
        return _buttonBar;
    }
    
    public IStatus getStatus()
    {
        return _status;
    }
    
    /**
     * Before the controls from createButtonBar exist, the status is only kept; they show it once
     * created. Any non-null status, even INFO, disables OK; null clears the message and icon and
     * enables OK.
     */
    public void setStatus( IStatus status )
    {
        _status = status;
        // The image label doubles as the "controls created" flag, since it is set in
        // createMessageArea.
        if ( _statusMessageImage == null )
        {
            return;
        }
              
        final Image newImage = getImage( status );
        // Compares before setting so an unchanged status triggers no relayout.
        final boolean hasNewImage =
            !equals( newImage, _statusMessageImage.getImage() );
        
        // A null status maps to "", so clearing compares cleanly against the label text.
        final String newMessage = status != null ? status.getMessage() : "";
        final boolean hasNewMessage =
            !equals( newMessage, _statusMessageText.getText() );
                
        if ( hasNewImage )
        {
            _statusMessageImage.setImage( newImage );
        }
        
        if ( hasNewMessage )
        {
            _statusMessageText.setText( newMessage );
        }
        
        // The parent is laid out before the bar so a message that wraps onto more lines gets its
        // new height.
        if ( hasNewMessage || hasNewImage )
        {
            // force the components to layout correctly
            _buttonBar.getParent().layout();
            _buttonBar.layout();
        }
        
        // The OK button exists only once createButtonsForButtonBar has run inside
        // super.createButtonBar.
        final Button okButton = getButton( IDialogConstants.OK_ID );
        
        assert okButton != null : "null okButton";
        
        okButton.setEnabled( status == null );
    }
    
    /**
     * Only the severity of oldStatus is kept; a null oldStatus throws NullPointerException.
     */
    public static IStatus makeStatus( IStatus oldStatus, String message )
    {
        return makeStatus( oldStatus.getSeverity(), message );
    }
    
    public static IStatus makeInfoStatus( String message )
    {
        return makeStatus( IStatus.INFO, message );
    }
    
    public static IStatus makeWarningStatus( String message )
    {
        return makeStatus( IStatus.WARNING, message );
    }

    public static IStatus makeErrorStatus( String message )
    {
        return makeStatus( IStatus.ERROR, message );
    }

    public static IStatus makeStatus( int severity, String message )
    {
        // The assert is checked only with assertions enabled; otherwise a null message is passed
        // to Status.
        assert message != null : "null status message";
        
        return new Status( severity, "com.bea.al.common", 0, message, null );
    }
    
    /**
     * ERROR maps to the error icon and WARNING to the warning icon. INFO, OK, CANCEL and null all
     * give null, which clears the icon. ERROR is tested first.
     */
    private static Image getImage( IStatus status )
    {
        String imageName = null;
        
        if ( status != null )
        {
            if ( status.matches( IStatus.ERROR ) )
            {
                imageName = ISharedImages.IMG_OBJS_ERROR_TSK;
            }
            else if ( status.matches( IStatus.WARNING ) )
            {
                imageName = ISharedImages.IMG_OBJS_WARN_TSK;
            }
        }
        
        return imageName == null ? null : getWorkbenchImage( imageName );
    }
    
    private static Image getWorkbenchImage( String imageName )
    {
        // Shared images are owned by the workbench, so this dialog never disposes them.
        return PlatformUI.getWorkbench().getSharedImages().getImage( imageName );
    }
    
    /**
     * Null-safe equality: two nulls are equal, a single null is not, and otherwise
     * left.equals(right) decides.
     */
    private final static boolean equals( Object left, Object right )
    {
        return
            left == null ?
            right == null :
            ( right == null ? false : left.equals( right ) );
    }
}
