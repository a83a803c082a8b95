/*
 * Workspace preference page for the Aler connection, the default Aler project and namespace, and
 * the SCM spec name. createContents builds a credentials pane, which reports back through the
 * IAlerCredentialSolicitor callbacks connectionTested and statusUpdated, then a project combo pane
 * and an SCM selection widget. _isInitiallyConnected records whether the stored connection was
 * Connected when the page was built, reset or applied, and performCancel uses it to decide which
 * connection to close. Both Apply and OK go through applyChanges, which writes into
 * AlerPreferences depending on whether the pane's connection is connected and whether the
 * credentials changed.
 */
package com.bea.al.common.views.aler.preferences;

import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.AlerCredentialsPane;
import com.bea.al.common.views.aler.widgets.AlerProjectComboPane;
import com.bea.al.common.views.aler.widgets.IAlerCredentialSolicitor;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * This is the Aler workspace preference page. It holds the Aler connection 
 * pane, the default Aler project and namespace selection, and the SCM 
 * selection. The default project and namespace can only be chosen while 
 * connected to the Aler server.
 *
 */
public class AlerPreferencePage
						extends 	PreferencePage
						implements	 	IAlerCredentialSolicitor,						    
    								    IWorkbenchPreferencePage
{

	private static final ResourceLoader _resourceLoader = new ResourceLoader(
			AlerPreferencePage.class);

	private AlerCredentialsPane _credentialsPane;
	private AlerProjectComboPane _projectComboPane;
	private ScmSelectionWidget _scmSelectionWidget;
	
	private boolean _isInitiallyConnected = false;
	
	public AlerPreferencePage() {
		super();
		// The page works against the AlerPreferences store rather than a default store.
		setPreferenceStore(AlerPreferences.get().getPreferenceStore());
	}

	// @see PreferencePage#createContents(Composite)
	protected Control createContents(Composite parent) {
		//set general Help
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
		help.setHelp(parent, "com.bea.al.common.aler_workspace_preferences_context");

		Composite mainPrefPane = new Composite(parent, SWT.NONE);
		mainPrefPane.setLayout(new GridLayout(1, false));
		
		_credentialsPane = new AlerCredentialsPane(this);
		Composite credentialsComposite = _credentialsPane.getComposite(mainPrefPane);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		credentialsComposite.setLayoutData(gd);

		
		Composite defaultProjectPane = new Composite(mainPrefPane, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		defaultProjectPane.setLayout(gl);

		// Only a lost connection is handled here: the SCM widget drops its connection and a dialog
		// is shown; new connections reach the widgets through connectionTested instead.
		_projectComboPane = new AlerProjectComboPane(false)
		{
		
			@Override
			protected void projectDefaultHasBeenUpdated(ProjectEntity project) {
				// no-op
			}
			
			@Override
			protected void newConnectionEstablished(AlerConnectionConfiguration config) {
				if( config == null ) {
					if (_scmSelectionWidget != null) {
						_scmSelectionWidget.setConnectionConfiguration(null);
					}
					AlerUtil.showConnectionLostDialog();    				
				}
				
			}
		};
		_projectComboPane.createControl(defaultProjectPane);
		
		AlerConnectionConfiguration initialConfig = 
            AlerPreferences.get().getConnectionConfiguration();

		_projectComboPane.setConnectionConfiguration(initialConfig);

		//project combo is disabled until the user is connected
		_isInitiallyConnected = 
			initialConfig.getConnectionStatus() == ConnectionStatus.Connected;
		// The combo is filled with the stored workspace defaults only when the stored connection
		// is Connected.
		_projectComboPane.setEnabled(_isInitiallyConnected);
		
		if(_isInitiallyConnected) {
			_projectComboPane.setDefaultProject(AlerPreferences.get().getWorkspaceDefaultAlerProject());
			_projectComboPane.setDefaultNamespace(AlerPreferences.get().getWorkspaceDefaultNamespace());
		}
		
		// The SCM widget gets no connection here; connectionTested and performDefaults hand it
		// one.
		_scmSelectionWidget = new ScmSelectionWidget();
		Composite c = _scmSelectionWidget.createComposite(mainPrefPane);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		c.setLayoutData(gd);
		return mainPrefPane;
	}

	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void performApply() {
		// After applying, the flag is recomputed from the stored status, so a later Cancel leaves
		// a connection that is now stored open.
		applyChanges();
		_isInitiallyConnected = 
			AlerPreferences.get().getConnectionConfiguration().getConnectionStatus() == 
				ConnectionStatus.Connected;
        setMessage(null);
	}

	@Override
	protected void performDefaults() {
		// Defaults here means the currently stored settings, not factory values: the credentials
		// pane, combo and SCM widget are reset from AlerPreferences.
		_credentialsPane.resetToCurrent();
		AlerConnectionConfiguration initialConfig = 
            AlerPreferences.get().getConnectionConfiguration();
		_projectComboPane.setConnectionConfiguration(initialConfig);
		_isInitiallyConnected = 
			initialConfig.getConnectionStatus() == ConnectionStatus.Connected;
		
		_projectComboPane.setEnabled(_isInitiallyConnected);
		
		_scmSelectionWidget.setConnectionConfiguration(initialConfig);
		if(_isInitiallyConnected) {
			_projectComboPane.setDefaultProject(AlerPreferences.get().getWorkspaceDefaultAlerProject());
			_projectComboPane.setDefaultNamespace(AlerPreferences.get().getWorkspaceDefaultNamespace());
		}
	}

	@Override
	public boolean performOk() {
		applyChanges();
		return super.performOk();
	}
	
	/**
	 * Cases: new connection Connected stores the connection and all defaults; otherwise, changed
	 * credentials with a Connected old connection ask yes or no, where no returns false and yes
	 * stores only the connection; changed credentials with an unconnected old one store the
	 * connection; unchanged credentials with a Connected old connection store only the defaults;
	 * unchanged and unconnected stores nothing.
	 */
	private boolean applyChanges() {
		AlerConnectionConfiguration newConfig = _credentialsPane.getConnectionConfiguration();
		if (newConfig.getConnectionStatus() == ConnectionStatus.Connected) {
			AlerPreferences.get().setDefaultConnectionConfiguration(newConfig);
			AlerPreferences.get().setDefualtNamespace(_projectComboPane.getDefaultNamespace());
			AlerPreferences.get().setWorkspaceDefaultAlerProject(_projectComboPane.getDefaultProject());
			AlerPreferences.get().setScmSpecName(_scmSelectionWidget.getSelectedScm());
		} else {
			AlerConnectionConfiguration oldConfig = 
				AlerPreferences.get().getConnectionConfiguration();
			if (areConfigsDifferent(newConfig, oldConfig)) {
				if (oldConfig.getConnectionStatus() == ConnectionStatus.Connected) {
					if (!DialogService.showYesNoDialog(
							_resourceLoader.resource("credentials-different-title"), 
							_resourceLoader.resource("credentials-different-msg"))) {
						return false;
					} else {
						AlerPreferences.get().setDefaultConnectionConfiguration(newConfig);
					}
				} else {
					AlerPreferences.get().setDefaultConnectionConfiguration(newConfig);
				}

			} else if (oldConfig.getConnectionStatus() == ConnectionStatus.Connected) {
				// if the configurations are the same then just apply the defaults 
				// without confirmation
				AlerPreferences.get().setDefualtNamespace(_projectComboPane.getDefaultNamespace());
				AlerPreferences.get().setWorkspaceDefaultAlerProject(_projectComboPane.getDefaultProject());
				AlerPreferences.get().setScmSpecName(_scmSelectionWidget.getSelectedScm());
			}
			
		}
		return true;
	}
	
	private boolean areConfigsDifferent(
			AlerConnectionConfiguration newConfig,
			AlerConnectionConfiguration oldConfig) {
		assert(newConfig != null);
		assert(oldConfig != null);
		// Any of URL, user or password differing counts as a change; equals is called on
		// newConfig's values, so they must not be null.
		return 	!newConfig.getUrl().equals(oldConfig.getUrl()) ||
				!newConfig.getUser().equals(oldConfig.getUser()) ||
				!newConfig.getPassword().equals(oldConfig.getPassword());
	}

	public void connectionTested(boolean success) {
		// A failed test shows an error, makes the page invalid and disables the combo; a success
		// passes the tested configuration to the combo and the SCM widget and preloads the stored
		// workspace defaults.
		setErrorMessage(success ? null : _resourceLoader.resource("unsuccessful-connection-msg"));
    	setValid(success);
    	_projectComboPane.setEnabled(success);
    	if (success) {
    		AlerConnectionConfiguration config = _credentialsPane.getConnectionConfiguration();
    		_projectComboPane.setConnectionConfiguration(config);
    		_projectComboPane.setDefaultProject(AlerPreferences.get().getWorkspaceDefaultAlerProject());
    		_projectComboPane.setDefaultNamespace(AlerPreferences.get().getWorkspaceDefaultNamespace());
        	setMessage(_resourceLoader.resource("successful-connection-msg"), DialogPage.INFORMATION);
        	_scmSelectionWidget.setConnectionConfiguration(config);
    	}
		
	}

	public void statusUpdated(IStatus status) {
		// Called on every edit, which ends a tested connection.
		setMessage(null);
		// A null status clears the error message; otherwise the status message is shown as the
		// error.
		if (status == null) {
			setErrorMessage(null);
		}
		else {
			setErrorMessage(status.getMessage());
		}
	}

	public IRunnableContext getRunnableContext() {
		// Each call builds a new progress dialog on the page's shell.
		return new ProgressMonitorDialog(getShell());
	}

	public void runnableComplete() {
		//no-op
	}
	
	@Override
	public boolean performCancel() {
		// Cancel undoes connections opened while the page was open; returning true lets the dialog
		// close.
		if( !_isInitiallyConnected ) {
			//if the user initially didn't have a connection, 
			//close the one created on test connection
			AlerPreferences.get().closeAlerConnection();
		}
		// A tested connection that was not applied is closed as well.
		if (_credentialsPane != null && _credentialsPane.getConnectionConfiguration() != 
				AlerPreferences.get().getConnectionConfiguration()) {
			AlerPreferences.get().closeAlerConnection(_credentialsPane.getConnectionConfiguration());
		}
		
		return true;
	}
}
