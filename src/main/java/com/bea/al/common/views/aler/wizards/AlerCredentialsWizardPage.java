/*
 * Wraps a credentials pane and acts as its solicitor, keeping the page incomplete until a
 * connection test succeeds. The pane reports edits through statusUpdated, which clears the tested
 * flag, and test results through connectionTested. runnableComplete then turns the flag into the
 * page message and the button state. A successful test hands the pane's configuration to the
 * owning AlerConnectionWizard.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.widgets.AlerCredentialsPane;
import com.bea.al.common.views.aler.widgets.IAlerCredentialSolicitor;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Wizard page for entering credential information for connection to a Repository instance.
 */
public class AlerCredentialsWizardPage extends WizardPage implements IAlerCredentialSolicitor
{

  private static final ResourceLoader _resourceLoader = new ResourceLoader(AlerCredentialsWizardPage.class);

  private AlerCredentialsPane _credentialsPane;
  private boolean _connectionTested = false;

  public AlerCredentialsWizardPage()
  {
    super(AlerCredentialsWizardPage.class.getName());
    setTitle(_resourceLoader.resource("title"));
    setDescription(_resourceLoader.resource("desc"));
    setMessage(_resourceLoader.resource("msg"));
    setImageDescriptor(AlCommonPlugin.Images.REPO_CONNECT_WIZARD_ICON.getImageDescriptor());
   }

  public void createControl(Composite parent)
  {
    IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
    help.setHelp(parent, "com.bea.al.common.aler_connection_page_context");

    _credentialsPane = new AlerCredentialsPane(this);
    setControl(_credentialsPane.getComposite(parent));
    // Starts incomplete because nothing has been tested yet.
    setPageComplete(false);
  }

  public void connectionTested(boolean success)
  {
    _connectionTested = success;
    if (_connectionTested)
    {
      // The cast requires this page to be hosted by AlerConnectionWizard.
      AlerConnectionWizard wizard = (AlerConnectionWizard)getWizard();
      wizard.setConnectionConfiguration(_credentialsPane.getConnectionConfiguration());
    }
  }

  public void statusUpdated( IStatus status )
  {
    // Called on every edit: the edited settings need a new test.
    _connectionTested = false;
    setPageComplete(false);
    setMessage(_resourceLoader.resource("msg"));
    // A null status clears the error line.
    setErrorMessage(status == null ? null : status.getMessage());
  }

  public IRunnableContext getRunnableContext()
  {
    // Gives the pane the wizard container to run its test in, which can show the progress monitor
    // that the wizard requests.
    return getContainer();
  }

  public void runnableComplete()
  {
    if(!_connectionTested)
    {
      setErrorMessage(_resourceLoader.resource("unsuccessful-connection-msg"));
    }
    else
    {
      setErrorMessage(null);
      setMessage(_resourceLoader.resource("successful-connection-msg"), INFORMATION);
    }

    // Completion follows the last recorded test result, and the buttons are refreshed so Next and
    // Finish reflect it.
    setPageComplete(_connectionTested);
    getContainer().updateButtons();
  }
}
