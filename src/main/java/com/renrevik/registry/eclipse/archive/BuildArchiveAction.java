package com.renrevik.registry.eclipse.archive;

import com.renrevik.registry.eclipse.actions.RenrevikBaseAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Build an archive file and save it into Renrevik Asset Registry.
 *
 */
public class BuildArchiveAction extends RenrevikBaseAction
{
  /**
   * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
   */
  @Override
  public void run(IAction action)
  {
    //
    // Are we connected?
    //
    boolean lConnected = isConnected();
    // Unlike the base action, nothing is shown when there is no connection.
    if (lConnected)
    {
      //
      // Show a busy cursor while the wizard is opened.
      //
      BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

        public void run() {
          BuildArchiveWizard archiveWizard = new BuildArchiveWizard();
          archiveWizard.setWindowTitle(Messages.getString("BuildArchiveAction.0"));
          // window is the shell cached by init. Building the wizard's pages may itself prompt for
          // a connection.
          WizardDialog wizardDialog = new WizardDialog(window.getShell(), archiveWizard);
          wizardDialog.open();
        }
      });
    }
  }
}
