package com.bea.al.common.ui.dialog;

import com.bea.al.common.AlCommonPlugin;
import com.bea.workshop.common.ui.dialogs.DetailsDialog;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog that has two buttons. One button shows details
 * and the other a check box should allow the user to show
 * full details.
 */
public class FullDetailsDialog extends DetailsDialog
{
    /**
     * The dialog settings key.
     */
    private static final String FULL_DOWNLOAD_DETAILS_DISPLAY =
        "com.bea.al.common.download-artifacts.full-details";

    /**
     * The number of lines to show in the body of the details section.
     */
    private static final int TEXT_LINE_COUNT = 15;

    private static final ResourceLoader _resourceLoader =
        new ResourceLoader(FullDetailsDialog.class);

    // Text to show in details text area.
    private String _detailsReport;
    /**
     * When this is non-null, createCustomArea adds the full-details check box. It must be set
     * before the dialog opens.
     */
    private String _fullDetailsReport;
    // The details button id.
    private int _detailButtonID = 1;
    /**
     * Selects which report the text area shows. It is loaded from the dialog settings when the
     * check box is created.
     */
    private boolean _showFullDetails  = false;
    /**
     * Non-null exactly while the details area is shown. toggleTextDetailArea uses this to decide
     * whether to open or close.
     */
    private Text _text;

    /**
     * Initializes a newly created <code>DetailsDialog</code>, passed
     * the title of the dialog and the message to be shown in message area
     * of the dialog.
     * 
     * @param dialogTitle the title of the dialog
     * @param dialogMessage the message to be shown in the dialog
     * @param dialogImageType the image of this dialog. One of the constants
     * found in the <code>MessageDialog</code> class. If this argument is not 
     * one of those constants (for example, if it is <code>NONE</code>) then
     * the dialog's title area will not be visible. (<code>NONE</code>,
     * <code>ERROR</code>,<code>INFORMATION</code>,
     * <code>QUESTION</code>,<code>WARNING</code>, 
     * <code>CONFIRM</code>, and <code>QUESTION_WITH_CANCEL</code>.)
     */
    public FullDetailsDialog( String dialogTitle, String dialogMessage,
            int dialogImageType )
    {
        // Button 0 is OK and is the default. Button 1 shows details, matching _detailButtonID.
        this( Display.getDefault().getActiveShell(), dialogTitle, null, dialogMessage,
                dialogImageType, new String[]{ IDialogConstants.OK_LABEL,
                        IDialogConstants.SHOW_DETAILS_LABEL }, 0 );

        setDetailButton( 1 );
    }

    /**
     * Initializes a new modal <code>DetailsDialog</code> with 
     * the set of dialog button labels passed in
     * Note: The dialog will have a parent shell when open is called. 
     *
     * @param parentShell the parent shell
     * @param dialogTitle the title of the dialog, <code>null</code> means 
     *  no title
     * @param dialogTitleImage the title image, <code>null</code> means no 
     * image
     * @param dialogMessage the message to be shown in the dialog
     * @param dialogImageType one of the following values:
     *     <ul>
     *         <li><code>MessageDialog.NONE</code> for a dialog with no image
     *         </li>
     *         <li><code>MessageDialog.ERROR</code> for a dialog with an error
     *         image. </li>
     *         <li><code>MessageDialog.INFORMATION</code> for a dialog with an
     *         information image </li>
     *         <li><code>MessageDialog.QUESTION</code> for a dialog with a
     *         question image.</li>
     *         <li><code>MessageDialog.WARNING</code> for a dialog with a
     *         warning image.</li>
     *     </ul>
     * @param dialogButtonLabels an array of labels for the buttons in the 
     * button bar.
     * @param defaultIndex the index in the button label array of the default
     * button
     */
    public FullDetailsDialog( Shell parentShell, String dialogTitle,
        Image dialogTitleImage, String dialogMessage, int dialogImageType,
        String[] dialogButtonLabels, int defaultIndex )
    {
        super( parentShell, dialogTitle, dialogTitleImage, dialogMessage, "",
            dialogImageType, dialogButtonLabels, defaultIndex );
        
        // Adds resizing to the inherited shell style so the user can enlarge the details area.
        setShellStyle( getShellStyle() | SWT.RESIZE );
    }

    /*
     * (non-Javadoc)
     * @see 
     * org.eclipse.jface.dialogs.Dialog#createCustomArea(org.eclipse.
     * swt.widgets.Composite)
     */
    protected Control createCustomArea( Composite parent )
    {
        Button cb;
        
        // Without a full report there is nothing to switch, so no check box is shown.
        if ( _fullDetailsReport != null )
        {
            cb = new Button( parent, SWT.CHECK );
            cb.setText( _resourceLoader.resource( "download-full-details-label" ) );
            
            GridData gd = new GridData();
            gd.horizontalIndent = 40;
            cb.setLayoutData( gd );
            
            // The choice is shared across dialogs through the plugin's dialog settings. An absent
            // key reads as false.
            _showFullDetails =
                AlCommonPlugin.getDefault().getDialogSettings().getBoolean(
                    FULL_DOWNLOAD_DETAILS_DISPLAY);

            cb.setSelection( _showFullDetails );

            cb.addSelectionListener( new SelectionAdapter()
            {
                public void widgetSelected( SelectionEvent event )
                {
                    // Stores the new choice at once. If the details area is open, its text is
                    // swapped without reopening it.
                    _showFullDetails = cb.getSelection();
                    AlCommonPlugin.getDefault().getDialogSettings().put(
                        FULL_DOWNLOAD_DETAILS_DISPLAY,
                        _showFullDetails);
                    
                    if ( _text != null && !_text.isDisposed() )
                    {
                        _text.setText( _showFullDetails ? _fullDetailsReport
                            : _detailsReport );
                    }
                }
            } );

            return cb;
        }
        else
        {
            return super.createCustomArea( parent );
        }
    }

    /*
     * @see Window#buttonPressed(int)
     */
    protected void buttonPressed( int buttonId )
    {
        // The details button only toggles the area. Other buttons keep the inherited behavior,
        // such as closing on OK.
        if( buttonId == _detailButtonID )
        {
            toggleDetailsArea();
        }
        else
        {
            super.buttonPressed( buttonId );
        }
    }

    /**
     * Toggles the unfolding of the details area. This is triggered by
     * the user pressing the details button.
     */
    private void toggleDetailsArea()
    {
        _text = toggleTextDetailArea( _text, getButton( _detailButtonID ), 
                (Composite)getContents(), getShell() );
    }

    /**
     * Sets the toggle state of the details area to either open or close.
     * Arguments:--
     * text is a text area for displaying messages.
     * button is a button for open or close the message area.
     * composite is the container for the message area.
     * shell is the dialog shell window.
     * Returned value:--
     * Text widget for the message.
     */
    private Text toggleTextDetailArea( Text text, Button button,
                                        Composite composite, Shell shell )
    {
        // Only the height changes: the shell grows or shrinks by the change in the contents'
        // preferred height. For example, a 300 px shell whose contents go from 200 to 380 px
        // becomes 480 px high, and its width stays the same.
        Point windowSize = shell.getSize();
        Point oldSize = composite.computeSize( SWT.DEFAULT, SWT.DEFAULT );
        
        if( text != null )
        {
            text.dispose();
            text = null;
            button.setText( IDialogConstants.SHOW_DETAILS_LABEL );
        }
        else
        {
            text = createMessageText( composite );
            button.setText( IDialogConstants.HIDE_DETAILS_LABEL );           
        }
            
        Point newSize = composite.computeSize( SWT.DEFAULT, SWT.DEFAULT );
        shell.setSize( new Point( windowSize.x, windowSize.y +
            ( newSize.y - oldSize.y ) ) );
            
        return text;
    }

    /*
     * Creates a text widget for the details.
     */
    private Text createMessageText( Composite parent )
    {
        Text textfield = new Text( parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
        textfield.setFont( parent.getFont() );
        // The chosen report must be non-null, because SWT Text rejects null text.
        textfield.setText( _showFullDetails ? _fullDetailsReport : _detailsReport );
        
        // Fills the parent and spans two columns of its grid. With 16 px lines the hint is 240 px,
        // and with a 200 px parent the minimum is 240 + 200 + 30 = 470 px.
        GridData data = new GridData( GridData.FILL_BOTH );
        data.heightHint = textfield.getLineHeight() * TEXT_LINE_COUNT;
        data.horizontalSpan = 2;
        // Grow if necessary to show full report.
        data.minimumHeight = data.heightHint + parent.getSize().y + 30;
        
        textfield.setLayoutData( data );
        textfield.setEditable( false );
            
        // Packing resizes the composite to fit the new text. The caller resizes the shell
        // separately.
        parent.pack( true );
        
        return textfield;
    }

    public String getDetailsReport()
    {
        return _detailsReport;
    }
    
    public void setDetailsReport( String detailsReport )
    {
        this._detailsReport = detailsReport;
    }

    public String getFullDetailsReport()
    {
        return _fullDetailsReport;
    }
    
    public void setFullDetailsReport( String fullDetailsReport )
    {
        this._fullDetailsReport = fullDetailsReport;
    }
}
