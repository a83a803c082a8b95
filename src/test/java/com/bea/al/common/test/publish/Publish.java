package com.bea.al.common.test.publish;

import static com.bea.al.common.test.TestRepository.all;
import static com.bea.al.common.test.TestRepository.shell;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.ui;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import com.bea.al.common.views.aler.actions.SubmitProjectAssetsToAlerAction;

/** Helpers of the publishing tests: projects with composite files, the project menu action, the wizard, dialogs. */
final class Publish
{
    static final String SUBMIT = "Submit Assets to Repository";
    static final String RESUBMIT = "Resubmit Assets to Repository";
    static final String STATUS = "Submit Assets";
    static final String STOCK_WSDL = "<interface.wsdl interface=\"http://example.com/inventory#wsdl.interface(Stock)\"/>";

    private Publish()
    {
    }

    static String composite(String name, String body)
    {
        return "<composite xmlns=\"http://www.osoa.org/xmlns/sca/1.0\" name=\"" + name + "\">" + body + "</composite>";
    }

    /** A new open project holding the files given as path, content, path, content, ... */
    static IProject project(String name, String... files) throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        for (int i = 0; i < files.length; i += 2)
        {
            if (files[i].contains("/"))
                project.getFolder(files[i].substring(0, files[i].lastIndexOf('/'))).create(true, true, null);
            project.getFile(files[i]).create(new ByteArrayInputStream(files[i + 1].getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return project;
    }

    /** The project's menu item as the workbench shows it for the project selected (its label and enablement). */
    static IAction menu(SubmitProjectAssetsToAlerAction delegate, IProject project) throws Exception
    {
        IAction item = new Action()
        {
        };
        ui(() -> {
            delegate.selectionChanged(item, new StructuredSelection(project));
            return null;
        });
        return item;
    }

    /** From the test thread: chooses the menu item on the project, without waiting (it opens modal dialogs). */
    static void choose(IProject project) throws Exception
    {
        SubmitProjectAssetsToAlerAction delegate = new SubmitProjectAssetsToAlerAction();
        IAction item = menu(delegate, project);
        display().asyncExec(() -> delegate.run(item));
    }

    /** From the test thread: waits for the wizard dialog with the title. */
    static WizardDialog wizard(String title) throws Exception
    {
        Shell shell = shell(title, null);
        return ui(() -> (WizardDialog) shell.getData());
    }

    /** From the test thread: whether a visible shell has the title now. */
    static boolean showing(String title) throws Exception
    {
        return ui(() -> {
            for (Shell s : display().getShells())
                if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()))
                    return true;
            return false;
        });
    }

    /** From the test thread: waits for the dialog with the title, presses the button (or closes it), returns its texts. */
    static String answer(String title, String button) throws Exception
    {
        Shell dialog = shell(title, null);
        return ui(() -> {
            StringBuilder text = new StringBuilder();
            for (Label l : all(dialog, Label.class))
                text.append(l.getText()).append('\n');
            Button pressed = null;
            for (Button b : all(dialog, Button.class))
                if (b.getText().replace("&", "").equals(button))
                    pressed = b;
            if (pressed != null)
                click(pressed);
            else
                dialog.close();
            return text.toString();
        });
    }

    /** The controls of the kind on the wizard's current page (UI thread). */
    static <T extends Control> List<T> page(WizardDialog wizard, Class<T> kind)
    {
        return all((Composite) wizard.getCurrentPage().getControl(), kind);
    }

    /** A click: the selection listeners of the button, table or combo run (UI thread). */
    static void click(Widget widget)
    {
        widget.notifyListeners(SWT.Selection, new Event());
    }

    static void select(CCombo combo, String item)
    {
        combo.select(combo.indexOf(item));
        click(combo);
    }

    /** Presses a wizard button (IDialogConstants id; UI thread). */
    static void press(WizardDialog wizard, int id)
    {
        for (Button b : all(wizard.getShell(), Button.class))
            if (Integer.valueOf(id).equals(b.getData()))
                click(b);
    }

    /** From the test thread: Finish on the wizard, then the status dialog of the submit job closed; returns its texts. */
    static String finish(WizardDialog wizard) throws Exception
    {
        ui(() -> {
            press(wizard, IDialogConstants.FINISH_ID);
            return null;
        });
        return answer(STATUS, "OK");
    }

    /** From the test thread: submits the project's model with the wizard's defaults (first page only). */
    static void submit(IProject project, String title) throws Exception
    {
        choose(project);
        finish(wizard(title));
    }
}
