/*
 * Prints the graph of the active workbench part. It asks first for a print mode, then for a
 * printer, and passes both, with the part's GraphicalViewer, to
 * GraphEditorPrintGraphicalViewerOperation, naming the job after the part's title. Cancelling
 * either dialog ends the action without printing.
 */
package com.bea.al.common.views.graph.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.workshop.common.ui.dialogs.PrintModeDialog;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class GraphicalEditorPrintAction extends PrintAction {
    public GraphicalEditorPrintAction(IWorkbenchPart part) {
        super(part);
        setImageDescriptor(AlCommonPlugin.Images.PRINT_IMAGE.getImageDescriptor());
    }

    // @see org.eclipse.gef.ui.actions.PrintAction#run()
    public void run() {
        // The part must adapt to GraphicalViewer; the shell of that viewer's control is the parent
        // of the printer dialog below.
        GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
        // Temporary shell for the print mode dialog, mirrored like the
        // active workbench window's shell.
        int style = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getStyle();
        // Example: a window style with SWT.MIRRORED set gives RIGHT_TO_LEFT; any other style gives
        // NONE.
        style = (style & SWT.MIRRORED) != 0 ? SWT.RIGHT_TO_LEFT : SWT.NONE;
        Shell shell = new Shell(style);
        PrintModeDialog pmd = new PrintModeDialog(shell);
        int printMode = pmd.open();
        // Only the mode dialog needed the shell.
        shell.dispose();
        // A result of -1 means the mode dialog was cancelled; any other value goes unchanged to
        // setPrintMode.
        if (printMode == -1) {
            // Cancel
            return;
        }

        // Print dialog
        PrintDialog dialog = new PrintDialog(viewer.getControl().getShell(), SWT.NULL);

        // SWT returns null when the user cancels the printer dialog, and nothing is printed then.
        PrinterData data = dialog.open();

        if (data != null) {
            GraphEditorPrintGraphicalViewerOperation op =
                    new GraphEditorPrintGraphicalViewerOperation( new Printer(data), viewer);
            op.setPrintMode(printMode);
            op.run(getWorkbenchPart().getTitle());
        }
    }
}
