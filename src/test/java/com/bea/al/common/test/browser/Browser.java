package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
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

    /** A field of the object, private ones too: owner.a.b for "a.b". */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String path) throws Exception
    {
        Object o = owner;
        for (String name : path.split("\\."))
        {
            Field f = null;
            for (Class<?> c = o.getClass(); f == null && c != null; c = c.getSuperclass())
                for (Field candidate : c.getDeclaredFields())
                    if (candidate.getName().equals(name))
                        f = candidate;
            if (f == null)
                throw new NoSuchFieldException(path);
            f.setAccessible(true);
            o = f.get(o);
        }
        return (T) o;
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

    /** Runs the code from the test thread, pressing the button labelled answer in every dialog that opens meanwhile. */
    static List<String> answering(String answer, Callable<?> code) throws Exception
    {
        List<String> texts = new ArrayList<String>();
        Shell main = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        boolean[] running = { true };
        Thread watcher = new Thread(() -> {
            while (running[0])
            {
                display().syncExec(() -> {
                    for (Shell shell : display().getShells())
                        if (shell != main && shell.isVisible())
                        {
                            StringBuilder text = new StringBuilder(shell.getText());
                            Button button = collect(shell, text, answer);
                            texts.add(text.toString());
                            if (button != null)
                                click(button);
                            else
                                shell.close();
                        }
                });
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        watcher.start();
        try
        {
            code.call();
        }
        finally
        {
            Thread.sleep(400);
            running[0] = false;
            watcher.join();
        }
        return texts;
    }

    private static Button collect(Composite composite, StringBuilder text, String answer)
    {
        Button found = null;
        for (Control child : composite.getChildren())
        {
            if (child instanceof Label)
                text.append('\n').append(((Label) child).getText());
            else if (child instanceof Button && ((Button) child).getText().replace("&", "").equals(answer))
                found = (Button) child;
            if (child instanceof Composite)
            {
                Button inner = collect((Composite) child, text, answer);
                found = found != null ? found : inner;
            }
        }
        return found;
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
