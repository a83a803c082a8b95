/*
 * A wizard page that lets the user either keep the workspace-wide repository settings or pick a
 * repository project, namespace and SCM store for this project, and that turns the choice into an
 * AquaLogicCommonConfig. Connection status from AlerPreferences gates the controls: when the page
 * becomes visible, or the combo pane reports a new connection, _isConnected is refreshed and
 * updateWidgets enables controls and sets the no-connectivity message. The checkbox value is
 * mirrored in _useWorkspaceDefaultValue, which getAquaLogicProjectPreferences reads to choose
 * which fields to fill. createControl must run before updateWidgets or projectNameSpecified,
 * because both dereference widgets created there.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.widgets.AlerProjectComboPane;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class AquaLogicWizardPage extends WizardPage {
    static private final ResourceLoader _resourceLoader =  new ResourceLoader(AquaLogicWizardPage.class);
    /**
     * Cached connection status; it starts false, so the checkbox is created disabled until a
     * refresh reports a connection.
     */
    private boolean _isConnected = false;

    private final static String NO_CONNECTIVITY_MESSAGE =  _resourceLoader.resource("no-connectivity-error-msg");

    private Button _useWorkspaceDefault;
    /**
     * Starts true to match the checkbox's initial selection, so if the user never touches the box,
     * getAquaLogicProjectPreferences returns workspace defaults.
     */
    private boolean _useWorkspaceDefaultValue = true;

    private AlerProjectComboPane _projectComboPane;

    private ScmSelectionWidget _scmSelectionWidget;

    public AquaLogicWizardPage() {
        super(AquaLogicWizardPage.class.getName());
        setTitle(_resourceLoader.resource("title"));
        setDescription(_resourceLoader.resource("desc"));
        setImageDescriptor(AlCommonPlugin.Images.ALER_REPO_WIZARD_ICON.getImageDescriptor());

        // The pane is built in the constructor, before createControl, so its callbacks can fire
        // while the checkbox and SCM widget are still null; hence the null checks below.
        _projectComboPane = new AlerProjectComboPane(true) {

            @Override
            protected void projectDefaultHasBeenUpdated(ProjectEntity project) {
                /* no-op */
            }

            @Override
            protected void newConnectionEstablished(AlerPreferences.AlerConnectionConfiguration config) {
                // A null configuration means the connection was lost: the checkbox and SCM widget
                // are disabled, the widget's configuration is cleared and the lost-connection
                // dialog is shown.
                if( config == null )
                {
                    _isConnected = false;
                    if( _useWorkspaceDefault != null )
                        _useWorkspaceDefault.setEnabled(_isConnected);
                    if( _scmSelectionWidget != null )
                    {
                        _scmSelectionWidget.setConnectionConfiguration(null);
                        _scmSelectionWidget.setEnabled(false);
                    }
                    AlerUtil.showConnectionLostDialog();
                }
                else
                {
                    // The status comes from the global preferences rather than from the passed
                    // configuration, which is only forwarded to the SCM widget.
                    _isConnected = AlerPreferences.get().getConnectionConfiguration().getConnectionStatus() ==
                        AlerPreferences.ConnectionStatus.Connected;

                    // Pass connection info into the scm selection widget
                    _scmSelectionWidget.setConnectionConfiguration(config);

                    updateWidgets();
                }
            }
            
        }; 
    }

    @Override
    public void setVisible(boolean vis) {
        if( vis )
        {
            // Re-read on every show, since the connection may have changed while other wizard
            // pages were displayed.
            _isConnected = AlerPreferences.get().getConnectionConfiguration().getConnectionStatus()
               == AlerPreferences.ConnectionStatus.Connected;
           updateWidgets();
        }

        super.setVisible(vis);
    }

    
    @Override
    public void createControl(Composite parent) {
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp(parent, "com.bea.al.common.al_project_properties_page_context");

        Group mainComposite = new Group(parent, SWT.NONE);
        mainComposite.setText(" " + _resourceLoader.resource("aler-group-label") + " ");
        // Two columns; the checkbox and the SCM composite each span both.
        GridLayout gl = new GridLayout(2, false);
        mainComposite.setLayout(gl);

        _useWorkspaceDefault = new Button(mainComposite, SWT.CHECK);
        _useWorkspaceDefault.setText( _resourceLoader.resource("workspace-default-prompt") );
        _useWorkspaceDefault.setSelection(true);
        _useWorkspaceDefault.setEnabled(_isConnected);
        _useWorkspaceDefault.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) 
            {
                // Checked means workspace defaults, so the project pane and SCM widget are
                // disabled; unchecking enables both.
                _useWorkspaceDefaultValue = _useWorkspaceDefault.getSelection();
                _projectComboPane.setEnabled( !_useWorkspaceDefaultValue);
                _scmSelectionWidget.setEnabled( !_useWorkspaceDefaultValue );
			}} );

        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        _useWorkspaceDefault.setLayoutData(gd);

        _projectComboPane.createControl(mainComposite);

        _scmSelectionWidget = new ScmSelectionWidget("")
        {
            // Page completion and error message follow the widget's validation result.
            @Override
                public String validate()
            {
                String errorMsg = super.validate();

                // A non-null message marks the page incomplete and shows as the page error; null
                // completes the page and clears the error.
                setPageComplete(errorMsg == null);
                setErrorMessage(errorMsg);

                return errorMsg;
            }
        };

        Composite c =  _scmSelectionWidget.createComposite(mainComposite);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.horizontalSpan = 2;
        c.setLayoutData(gd);

        setControl(mainComposite);
    }

    /**
     * The checkbox follows connectivity, but the project pane and SCM widget follow only the
     * checkbox, so they stay enabled when it is unchecked even while disconnected; a null message
     * clears the no-connectivity text.
     */
    private void updateWidgets() {
        _useWorkspaceDefault.setEnabled(_isConnected);
        _projectComboPane.setEnabled( !_useWorkspaceDefault.getSelection());
        setMessage(_isConnected ? null : NO_CONNECTIVITY_MESSAGE);
        _scmSelectionWidget.setEnabled(!_useWorkspaceDefault.getSelection() );
    }

    public AquaLogicCommonConfig getAquaLogicProjectPreferences() {
        AquaLogicCommonConfig config = new AquaLogicCommonConfig();

        config.setUseProjectPreferences(!_useWorkspaceDefaultValue);

        // Workspace-default mode fills placeholders: empty namespace and path, project id -1 and
        // the default SCM store.
        if( _useWorkspaceDefaultValue == true )
        {
            config.setDefaultAlerNamespace("");
            config.setDefaultAlerProjectId(-1L);
            config.setArtifactStore(AquaLogicCommonConfig.DEFAULT_SCM);
            config.setScmProjectPath("");

        }
        else
        {
            config.setDefaultAlerNamespace(_projectComboPane.getDefaultNamespace());
            ProjectEntity pe = _projectComboPane.getDefaultProject();
            // No selected project is recorded as -1, the same value used in workspace-default
            // mode.
            long projId = pe==null ? -1L : pe.getID();
            config.setDefaultAlerProjectId(projId);

            config.setArtifactStore(_scmSelectionWidget.getSelectedScm());

            config.setScmProjectPath(_scmSelectionWidget.getProjetPath());
        }

        return config;
    }

    /**
     * The given name becomes the SCM widget's project path.
     */
    public void projectNameSpecified( String projName )
    {
        _scmSelectionWidget.setProjectPath(projName);
    }
}
