/*
 * A menu action that opens the results column chooser dialog and, when the user confirms it with
 * OK, asks the given results pane to rebuild its table.
 */
package com.bea.al.common.views.aler.actions;

import com.bea.al.common.views.aler.browser.AlerBrowserResultsPane;
import com.bea.al.common.views.aler.browser.AlerResultsColumnChooser;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LaunchFieldChooserAction
    extends Action
{
    private static final ResourceLoader _resourceLoader = 
        new ResourceLoader(LaunchFieldChooserAction.class);

    /**
     * The pane whose table is rebuilt after a confirmed choice.
     */
    private AlerBrowserResultsPane _resultsPane;

    public LaunchFieldChooserAction(AlerBrowserResultsPane resultsPane)
    {
        setText(_resourceLoader.resource("field-chooser"));
        _resultsPane = resultsPane;
    }

    public void run()
    {
        // Open the column chooser dialog and rebuild the results table if it was confirmed
        int style = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getStyle();
        // The temporary shell copies the right-to-left mirroring of the active workbench window,
        // so the dialog lays out in the same direction. It is disposed as soon as the dialog
        // closes, whatever the result.
        Shell shell = new Shell((style & SWT.MIRRORED) != 0 ? SWT.RIGHT_TO_LEFT : SWT.NONE);
        AlerResultsColumnChooser wiz = new AlerResultsColumnChooser(shell);
        int dlgRetCode = wiz.open();
        shell.dispose();
        if (dlgRetCode == Window.OK)
        {
            _resultsPane.rebuildResultTable();
        }
    }

}
