/*
 * Opens the connection wizard in a dialog. Pressing Finish saves the wizard's connection, usage
 * detection setting, default project, namespace and SCM choice as workspace preferences, while
 * pressing Cancel closes connections and clears the result. Because the dialog blocks in open,
 * getNewConnectionConfiguration can be read right after run returns to learn what the user chose.
 */
package com.bea.al.common.views.aler.actions;

import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.wizards.AlerConnectionWizard;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Presents a dialog for user to select their target Aler host.
 */
public class NewAlerConnectionAction
    extends Action
{
    private static final ResourceLoader _resourceLoader =
        new ResourceLoader(NewAlerConnectionAction.class);

    /**
     * Written from inside the dialog subclass; it is null until a Finish and is set back to null
     * by a Cancel.
     */
    private AlerPreferences.AlerConnectionConfiguration _newConnection = null;

    public NewAlerConnectionAction()
    {
        setText(_resourceLoader.resource("text"));
    }

    public void run()
    {
        // Instantiate the wizard container with the wizard and open it
        final AlerConnectionWizard wiz = new AlerConnectionWizard();
        WizardDialog dlg =
            new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wiz)
            {
                protected void finishPressed()
                {
                    _newConnection = wiz.getConnectionConfiguration();
                    AlerPreferences.get().setDefaultConnectionConfiguration(_newConnection);
                    AlerPreferences.get().setUsageDetection(wiz.isUsageDetectionEnabled());
                    AlerPreferences.get().setWorkspaceDefaultAlerProject(wiz.getDefaultProjectId());
                    AlerPreferences.get().setDefualtNamespace(wiz.getDefaultNamespace());
                    AlerPreferences.get().setScmSpecName(wiz.getSelectedScm());
                    // The preferences are set before super.finishPressed runs the wizard's own
                    // finish handling and closes the dialog.
                    super.finishPressed();
                }

                protected void cancelPressed()
                {
                    // Cleared first, so a cancelled run does not report the connection from an
                    // earlier Finish.
                    _newConnection = null;
                    // Cancelling closes the connection the wizard tested and the one held by the
                    // preferences.
                    if (wiz.getConnectionConfiguration() != null)
                        AlerPreferences.get().closeAlerConnection(wiz.getConnectionConfiguration());
                    AlerPreferences.get().closeAlerConnection();
                    super.cancelPressed();
                }
            };
        dlg.create();
        dlg.open();
    }

    /**
     * Returns null before any Finish and after a Cancel.
     */
    public AlerPreferences.AlerConnectionConfiguration getNewConnectionConfiguration()
    {
        return _newConnection;
    }

}
