package com.bea.al.common.test.connect;

import static com.bea.al.common.test.TestRepository.all;
import static com.bea.al.common.test.TestRepository.shell;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import stubs.repository.RepositoryServer;

/** UI helpers of the connection tests (call on the UI thread unless said otherwise). */
public final class Ui
{
    private Ui()
    {
    }

    /** The visible button under root with the text or tooltip, or null. */
    public static Button button(Composite root, String text)
    {
        for (Button b : all(root, Button.class))
            if (b.isVisible() && (text.equals(b.getText()) || text.equals(b.getToolTipText())))
                return b;
        return null;
    }

    /** The dialog button with the id (IDialogConstants). */
    public static Button button(Shell dialog, int id)
    {
        for (Button b : all(dialog, Button.class))
            if (Integer.valueOf(id).equals(b.getData()))
                return b;
        return null;
    }

    /** The combo under root whose first item is item0. */
    public static CCombo combo(Composite root, String item0)
    {
        for (CCombo c : all(root, CCombo.class))
            if (c.getItemCount() > 0 && item0.equals(c.getItem(0)))
                return c;
        return null;
    }

    public static void click(Button b)
    {
        if ((b.getStyle() & SWT.CHECK) != 0)
            b.setSelection(!b.getSelection());
        b.notifyListeners(SWT.Selection, new Event());
    }

    public static void select(CCombo c, String item)
    {
        c.select(c.indexOf(item));
        c.notifyListeners(SWT.Selection, new Event());
    }

    /** Closes the repository browser view if open and opens it anew, so its search pane shows. */
    static Object freshBrowser() throws Exception
    {
        org.eclipse.ui.IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        org.eclipse.ui.IViewPart view = page.findView(com.bea.al.common.views.aler.AlerBrowser.VIEW_ID);
        if (view != null)
            page.hideView(view);
        return page.showView(com.bea.al.common.views.aler.AlerBrowser.VIEW_ID);
    }

    static Shell workbenchShell()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    /** From the test thread: runs the code on the UI thread without waiting (it may open a modal dialog). */
    static void later(Runnable code)
    {
        display().asyncExec(code);
    }

    /** From the test thread: waits for the dialog with the title, closes it and returns the texts of its labels. */
    static String close(String title) throws Exception
    {
        Shell dialog = shell(title);
        return ui(() -> {
            StringBuilder text = new StringBuilder();
            for (Label l : all(dialog, Label.class))
                text.append(l.getText()).append('\n');
            dialog.close();
            return text.toString();
        });
    }

    /** The number of open sessions of the server (both client APIs). */
    static int sessions(RepositoryServer server)
    {
        synchronized (server.getStore())
        {
            return server.getStore().sessions.size();
        }
    }
}
