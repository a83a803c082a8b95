// Stand-in for the maker's IDE utility library (PrintModeDialog): only the members this plug-in calls.
package com.bea.workshop.common.ui.dialogs;

import org.eclipse.draw2d.PrintFigureOperation;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks how a figure is to be printed. open() returns the chosen PrintFigureOperation mode (TILE,
 * FIT_PAGE, FIT_WIDTH or FIT_HEIGHT), or -1 when the dialog is cancelled.
 */
public class PrintModeDialog extends Dialog
{
    private static final String[] LABELS = { "&Tile", "Fit &Page", "Fit &Width", "Fit &Height" };
    private static final int[] MODES = { PrintFigureOperation.TILE, PrintFigureOperation.FIT_PAGE,
        PrintFigureOperation.FIT_WIDTH, PrintFigureOperation.FIT_HEIGHT };

    private Button[] _buttons;
    private int _mode = PrintFigureOperation.TILE;

    public PrintModeDialog( Shell parentShell )
    {
        super( parentShell );
    }

    protected void configureShell( Shell newShell )
    {
        super.configureShell( newShell );
        newShell.setText( "Print Mode" );
    }

    protected Control createDialogArea( Composite parent )
    {
        final Composite composite = (Composite) super.createDialogArea( parent );

        _buttons = new Button[ MODES.length ];

        for ( int i = 0; i < MODES.length; i++ )
        {
            _buttons[ i ] = new Button( composite, SWT.RADIO );
            _buttons[ i ].setText( LABELS[ i ] );
            _buttons[ i ].setSelection( MODES[ i ] == _mode );
        }

        return composite;
    }

    protected void okPressed()
    {
        for ( int i = 0; i < _buttons.length; i++ )
        {
            if ( _buttons[ i ].getSelection() )
            {
                _mode = MODES[ i ];
            }
        }

        super.okPressed();
    }

    public int open()
    {
        return super.open() == OK ? _mode : -1;
    }
}
