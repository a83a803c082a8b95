package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.answering;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.sync.repmodel.entity.AssetEntity;

/** Test helpers for the repository browser view: its widgets, clicks, dialog answers, results, status line. */
final class Browser
{
    private Browser()
    {
    }

    static IWorkbenchPage page()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    static AlerBrowser open() throws Exception
    {
        return ui(() -> (AlerBrowser) page().showView(AlerBrowser.VIEW_ID));
    }

    /** Closes the view, so that the next test class opens it fresh (on its search pane). */
    static void close() throws Exception
    {
        ui(() -> {
            page().hideView(page().findView(AlerBrowser.VIEW_ID));
            return null;
        });
    }

    /** A click on a button, table column or list: its selection listeners run (call on the UI thread). */
    static void click(Widget widget)
    {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Clicks the search pane's Search button, pressing the answer in each dialog that opens; returns their texts. */
    static List<String> search(AlerBrowser view, String answer) throws Exception
    {
        Button search = get(view, "_searchPane._srchButton");
        return answering(answer, () -> ui(() -> {
            click(search);
            return null;
        }));
    }

    /** The names of the assets in the results table, top to bottom. */
    static List<String> results(AlerBrowser view) throws Exception
    {
        Table table = resultsTable(view);
        return ui(() -> {
            List<String> names = new ArrayList<String>();
            for (TableItem item : table.getItems())
                names.add(((AssetEntity) item.getData()).getName());
            return names;
        });
    }

    static Table resultsTable(AlerBrowser view) throws Exception
    {
        return ui(() -> ((org.eclipse.jface.viewers.TableViewer) get(view, "_resultsPane._viewer")).getTable());
    }

    /** Selects the result with the name as a click on its row does. */
    static void select(AlerBrowser view, String name) throws Exception
    {
        Table table = resultsTable(view);
        int row = results(view).indexOf(name);
        ui(() -> {
            table.setSelection(row);
            Event select = new Event();
            select.item = table.getItem(row);
            table.notifyListeners(SWT.Selection, select);
            return null;
        });
    }

    /** The message the workbench status line shows. */
    static String statusLine(AlerBrowser view) throws Exception
    {
        pause(300);
        return ui(() -> {
            SubStatusLineManager sub = (SubStatusLineManager) view.getViewSite().getActionBars().getStatusLineManager();
            return labelText((Composite) ((StatusLineManager) sub.getParent()).getControl());
        });
    }

    private static String labelText(Composite composite)
    {
        for (Control child : composite.getChildren())
        {
            if (child instanceof CLabel)
                return ((CLabel) child).getText();
            if (child instanceof Composite && labelText((Composite) child) != null)
                return labelText((Composite) child);
        }
        return null;
    }
}
