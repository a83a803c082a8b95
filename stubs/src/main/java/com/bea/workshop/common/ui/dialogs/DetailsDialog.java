// Stand-in for the maker's IDE utility library (DetailsDialog): only the members this plug-in calls.
package com.bea.workshop.common.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A message dialog whose detail button (set with setDetailButton) shows and hides a read-only
 * text with the details below the buttons, instead of closing the dialog.
 */
public class DetailsDialog extends MessageDialog
{
    private static final int DETAILS_LINE_COUNT = 15;

    private final String _details;
    private int _detailButton = -1;
    private Text _detailsText;

    public DetailsDialog( Shell parentShell, String dialogTitle, Image dialogTitleImage,
        String dialogMessage, String details, int dialogImageType, String[] dialogButtonLabels,
        int defaultIndex )
    {
        super( parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
            dialogButtonLabels, defaultIndex );

        _details = details;
    }

    /**
     * buttonIndex is the index, in the button labels, of the button that toggles the details.
     */
    public void setDetailButton( int buttonIndex )
    {
        _detailButton = buttonIndex;
    }

    protected void buttonPressed( int buttonId )
    {
        if ( buttonId == _detailButton )
        {
            toggleDetailsArea();
        }
        else
        {
            super.buttonPressed( buttonId );
        }
    }

    private void toggleDetailsArea()
    {
        final Composite contents = (Composite) getContents();
        final Shell shell = getShell();
        final Button button = getButton( _detailButton );
        final Point windowSize = shell.getSize();
        final Point oldSize = contents.computeSize( SWT.DEFAULT, SWT.DEFAULT );

        if ( _detailsText != null )
        {
            _detailsText.dispose();
            _detailsText = null;
            button.setText( IDialogConstants.SHOW_DETAILS_LABEL );
        }
        else
        {
            _detailsText = new Text( contents,
                SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
            _detailsText.setFont( contents.getFont() );
            _detailsText.setText( _details );

            final GridData data = new GridData( GridData.FILL_BOTH );
            data.heightHint = _detailsText.getLineHeight() * DETAILS_LINE_COUNT;
            data.horizontalSpan = 2;
            _detailsText.setLayoutData( data );

            button.setText( IDialogConstants.HIDE_DETAILS_LABEL );
        }

        final Point newSize = contents.computeSize( SWT.DEFAULT, SWT.DEFAULT );
        shell.setSize( new Point( windowSize.x, windowSize.y + ( newSize.y - oldSize.y ) ) );
        contents.layout( true );
    }
}
