/*
 * A two-page wizard: the file selection page, then the asset name page. On finish it asks for
 * confirmation and builds an archive from the archive name and the selected-file map. It then
 * submits that archive through the current connection with the name, version, type ID, description
 * and comments from the second page. Server errors show their own message, and other failures show
 * a generic one. Both kinds are logged and return false, and on success an information dialog
 * follows.
 */
package com.renrevik.registry.eclipse.project;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.util.RenrevikManager;
import com.renrevik.registry.openapi.base.OpenAPIException;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;

public class ProjectSubmissionWizard extends Wizard
{

	private ProjectFileSelectionPage _fileSelectPage;

	private ProjectAssetNamePage _assetNamePage;

	private IProject _project = null;

	public ProjectSubmissionWizard()
	{
		this(null);
	}

	public ProjectSubmissionWizard(IProject project)
	{
		_project = project;
		AlerPreferences.AlerConnectionConfiguration config =
			AlerPreferences.get().getConnectionConfiguration();
		// These assertions run only when assertions are enabled; otherwise the constructor does
		// not check the connection.
		assert (config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);
		OriginalAlerConnection oac = config.getOriginalAlerConnection();
		assert (oac != null);
	}

	public boolean performFinish()
	{
		try
		{
			boolean useExisting =
				MessageDialog.openConfirm(
					getShell(),
					Messages.getString("ProjectSubmissionWizard.5"), //$NON-NLS-1$
					Messages.getString("ProjectSubmissionWizard.6")); //$NON-NLS-1$
			// Declining the confirmation throws, so it takes the generic-error path: the error is
			// logged, the generic dialog appears, and the wizard stays open.
			if (!useExisting)
			{
				throw new Exception(Messages.getString("ProjectSubmissionWizard.7")); //$NON-NLS-1$
			}
			
			// The selected files map has the zip path as the key and the file's location as the value.
			File lZippedFile = RenrevikManager.createArchive(_fileSelectPage.getArchiveName(),_fileSelectPage.getSelectedFiles());
			// The configuration is read again at finish time, not kept from the constructor.
			AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
			assert(config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);
			OriginalAlerConnection oac = config.getOriginalAlerConnection();
			assert(oac != null);
			oac.assetQuickSubmit(_assetNamePage.getName(), _assetNamePage.getVersion(), _assetNamePage.getTypeID(), _assetNamePage.getDesc(), _assetNamePage.getComments(), lZippedFile);
		}
		catch (OpenAPIException oae)
		{
			DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(oae), oae);
			LoggingService.logException(AlCommonPlugin.getDefault(), oae);
			// Returning false keeps the wizard dialog open, so the user can correct input and
			// retry.
			return false;
		}
		
		catch (Exception e)
		{
			// A local error has occurred
			DialogService.showErrorDialog(Messages.getString("generic-error-msg")); //$NON-NLS-1$
			LoggingService.logException(AlCommonPlugin.getDefault(), e);
			return false;
		}

		MessageDialog.openInformation(
			getShell(),
			Messages.getString("ProjectSubmissionWizard.16"), //$NON-NLS-1$
			Messages.getString("ProjectSubmissionWizard.17")); //$NON-NLS-1$

		return true;
	}

	public void addPages()
	{
		_fileSelectPage =
			new ProjectFileSelectionPage(
				Messages.getString("ProjectSubmissionWizard.19"), //$NON-NLS-1$
				_project);
		// Pages are shown in the order added, so files are chosen before the asset is named.
		addPage(_fileSelectPage);
		_assetNamePage =
			new ProjectAssetNamePage(Messages.getString("ProjectSubmissionWizard.20")); //$NON-NLS-1$
		addPage(_assetNamePage);
	}
}
