package com.bea.al.common.test.parts;

import static com.bea.al.common.test.TestRepository.all;
import static com.bea.al.common.test.TestRepository.shell;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.TestRepository.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.bea.al.common.example.ReusablePartsView;
import com.bea.sync.repmodel.entity.AssetEntity;

/** Test helpers for the example view of the reusable parts: its widgets, clicks, dialogs, result text. */
final class Parts
{
    private Parts()
    {
    }

    /** Closes the example view if open and opens it anew. */
    static ReusablePartsView open() throws Exception
    {
        return ui(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            if (page.findView(ReusablePartsView.VIEW_ID) != null)
                page.hideView(page.findView(ReusablePartsView.VIEW_ID));
            return (ReusablePartsView) page.showView(ReusablePartsView.VIEW_ID);
        });
    }

    /** Clicks the button under root with the text, without its mnemonic (call on the UI thread). */
    static void press(Composite root, String text)
    {
        for (Button b : all(root, Button.class))
            if (b.getText().replace("&", "").equals(text))
            {
                if ((b.getStyle() & SWT.CHECK) != 0)
                    b.setSelection(!b.getSelection());
                b.notifyListeners(SWT.Selection, new Event());
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /** From the test thread: clicks the view's button and waits for what it does. */
    static void pressNow(ReusablePartsView view, String text) throws Exception
    {
        Text result = get(view, "_result");
        ui(() -> {
            press(result.getParent(), text);
            return null;
        });
    }

    /** From the test thread: clicks the view's button without waiting (it may open a modal dialog). */
    static void pressLater(ReusablePartsView view, String text) throws Exception
    {
        Text result = get(view, "_result");
        display().asyncExec(() -> press(result.getParent(), text));
    }

    /** From the test thread: waits until the code gives true. */
    static void waitFor(Callable<Boolean> code) throws Exception
    {
        for (int i = 0; i < 300 && !ui(code); i++)
            Thread.sleep(100);
    }

    /** From the test thread: searches with the pane's criteria, closing its consumable services notice with OK. */
    static List<String> search(ReusablePartsView view) throws Exception
    {
        TableViewer results = get(view, "_browserPane._resultsPane._viewer");
        Button search = get(view, "_browserPane._searchPane._srchButton");
        boolean[] done = { false };
        display().asyncExec(() -> {
            search.notifyListeners(SWT.Selection, new Event());
            done[0] = true;
        });
        Shell notice = shell("Consumable Services");
        ui(() -> {
            press(notice, "OK");
            return null;
        });
        waitFor(() -> done[0]);
        return ui(() -> {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < results.getTable().getItemCount(); i++)
                names.add(((AssetEntity) results.getElementAt(i)).getName());
            return names;
        });
    }

    /** Selects the asset with the name in the results, as a click does. */
    static void select(ReusablePartsView view, String name) throws Exception
    {
        TableViewer results = get(view, "_browserPane._resultsPane._viewer");
        ui(() -> {
            for (int i = 0; i < results.getTable().getItemCount(); i++)
                if (((AssetEntity) results.getElementAt(i)).getName().equals(name))
                    results.setSelection(new StructuredSelection(results.getElementAt(i)), true);
            return null;
        });
    }

    /** The view's result text. */
    static String result(ReusablePartsView view) throws Exception
    {
        Text text = get(view, "_result");
        return ui(text::getText);
    }
}
