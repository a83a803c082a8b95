package com.bea.al.common.views.graph.actions;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.print.PrintGraphicalViewerOperation;
import org.eclipse.swt.printing.Printer;

/**
 * Prints the printable layers of a graph viewer (GEF deselects the parts while printing and
 * restores the selection afterwards). The printer is created for one print run by
 * GraphicalEditorPrintAction and nobody else holds it, so this operation disposes it when the run
 * is over.
 */
public class GraphEditorPrintGraphicalViewerOperation extends PrintGraphicalViewerOperation
{
    public GraphEditorPrintGraphicalViewerOperation(Printer printer, GraphicalViewer viewer)
    {
        super(printer, viewer);
    }

    @Override
    protected void cleanup()
    {
        super.cleanup();
        Printer printer = getPrinter();
        if (printer != null && !printer.isDisposed())
        {
            printer.dispose();
        }
    }
}
