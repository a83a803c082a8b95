/*
 * An action that, when connected, builds the project submission wizard for the stored project,
 * which may be null, and opens it in a wizard dialog under a busy cursor.
 */
package com.renrevik.registry.eclipse.project;

import com.renrevik.registry.eclipse.actions.RenrevikBaseAction;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ProjectSubmissionAction extends RenrevikBaseAction
{
	private IProject _project = null;

	public ProjectSubmissionAction()
	{
		this(null);
	}

	public ProjectSubmissionAction(IProject project)
	{
		_project = project;
	}

	@Override
	public void run(IAction action)
	{
		// Without a connection the action does nothing.
		boolean lConnected = isConnected();
		if (lConnected)
		{
			BusyIndicator.showWhile(Display.getDefault(), new Runnable()
			{
				public void run()
				{
					ProjectSubmissionWizard archiveWizard =
						new ProjectSubmissionWizard(_project);
					archiveWizard.setWindowTitle(Messages.getString("ProjectSubmissionAction.0")); //$NON-NLS-1$
					Shell shell = null;
					// Prefers the shell of the window field; when that field is null, the
					// display's active shell is used instead.
					if (window != null)
					{
						shell = window.getShell();
					}
					else
					{
						shell = Display.getDefault().getActiveShell();
					}
					WizardDialog wizardDialog = new WizardDialog(shell, archiveWizard);

					wizardDialog.open();
				}
			});
		}
	}
}
