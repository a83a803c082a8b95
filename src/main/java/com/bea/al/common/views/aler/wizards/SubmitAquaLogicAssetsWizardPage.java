/*
 * Collects the model name, version, target project and namespace, comment and SCM settings for
 * submitting a workspace project's assets. createControl fills the fields from the submission
 * metadata and from project or workspace preferences, then builds the widgets. Every field
 * listener, the project combo callbacks and the SCM widget's validate override set the edited flag
 * and call validate(), which picks the error message and decides whether the page is complete. The
 * wizard reads the getters afterwards, and getModelVersion turns the default placeholder back into
 * an empty string.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.actions.AlerMetadataUtil;
import com.bea.al.common.views.aler.preferences.AlProjectPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.widgets.AlerProjectComboPane;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;
import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Wizard page for gathering model name, comments, etc.
 */
public class SubmitAquaLogicAssetsWizardPage extends WizardPage
{
    private static final ResourceLoader _resourceLoader = new ResourceLoader(SubmitAquaLogicAssetsWizardPage.class);
    /**
     * Shown in the version field when the metadata has no version; getModelVersion returns ""
     * while the field still holds exactly this text.
     */
    private static final String DEFAULT_VERSION_STRING = _resourceLoader.resource("default-version-text");

    private String _modelName = null;
    private String _modelVersion = null;
    private String _comment;
    private final AlerMetadataUtil.AlerSubmissionMetadata _alerMetadata;
    private final IProject _project;
    /**
     * True when the metadata carries a non-empty UUID; it locks the model name field and the
     * project combo.
     */
    private boolean _isResubmit = false;
    /**
     * Reset to false at the end of createControl; any later edit or callback sets it, which hides
     * the initial error and makes an empty model name show as an error.
     */
    private boolean _hasTextBeenEdited = false;
    /**
     * When non-null, it is shown as the page message, it makes the version field editable, and it
     * blocks completion until something is edited.
     */
    private String _initialErrorMsg = null;
    private ScmSelectionWidget _scmSelectionWidget;
    /**
     * Latest result of the SCM widget's own validation; null means the SCM settings raise no
     * error.
     */
    private String _scmErrorMessage = null;
    private Text _commentsText;
    /**
     * Pane is not required; a change of default project or namespace counts as an edit and
     * revalidates the page.
     */
    private AlerProjectComboPane _projectComboPane = new AlerProjectComboPane(false/*isRequired*/)
    {
        @Override
        protected void projectDefaultHasBeenUpdated(ProjectEntity project)
        {
            _hasTextBeenEdited = true;
            validate();
        }

        @Override
        protected void namespaceHasBeenModified(String namespace)
        {
            _hasTextBeenEdited = true;
            validate();
        }

        @Override
        protected void newConnectionEstablished(AlerPreferences.AlerConnectionConfiguration config)
        {
            // Only a null configuration is acted on, by showing the connection-lost dialog; a
            // non-null one changes nothing here.
            if (config == null) {
                AlerUtil.showConnectionLostDialog();
            }
        }
    };

    /**
     * Construct the wizard page.
     *
     * @param project used to deduce default model name
     * @param alerMetadata metadata of the asset being submitted.  Used for defaults (model name, namespace, etc) and determines if this is a re-submit action
     */
    public SubmitAquaLogicAssetsWizardPage(IProject project, AlerMetadataUtil.AlerSubmissionMetadata alerMetadata)
    {
        this(project, alerMetadata, null);
    }

    /**
     * Rejects a null project or metadata; errorMsg may be null, which leaves the page message
     * empty.
     */
    public SubmitAquaLogicAssetsWizardPage(IProject project, AlerMetadataUtil.AlerSubmissionMetadata alerMetadata, String errorMsg)
    {
        super(SubmitAquaLogicAssetsWizardPage.class.getName());
        if (project == null) {
            throw new IllegalArgumentException("Project cannot be null");
        }
        if (alerMetadata == null) {
            throw new IllegalArgumentException("ALER metadata cannot be null");
        }

        _project = project;
        _alerMetadata = alerMetadata;
        // A resubmit is recognised only by the metadata having a UUID; an empty or missing UUID
        // means a first submission.
        _isResubmit = !StringUtil.isEmpty(_alerMetadata.getUuid());
        _initialErrorMsg = errorMsg;

        setTitle(_resourceLoader.resource("title"));
        setMessage(_initialErrorMsg);
        if (_isResubmit) {
            setDescription(_resourceLoader.resource("resubmit-desc"));
        } else {
            setDescription(_resourceLoader.resource("submit-desc"));
        }

        setImageDescriptor(AlCommonPlugin.Images.SUBMIT_ASSET_WIZARD_ICON.getImageDescriptor());
    }

    public void createControl(Composite parent)
    {
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp(parent, "com.bea.al.common.aler_submit_sync_assets_page_context");

        AlerPreferences.AlerConnectionConfiguration connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
        // The page expects an established connection before it is built; this is checked only when
        // assertions are enabled.
        assert connectionConfiguration.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected;

        AquaLogicCommonConfig projectPrefs = AlProjectPreferences.getAlProjectPreferences(_project);
        long alerProject;
        String namespace;
        // Project-level preferences, when switched on, replace the workspace defaults; addSCMGroup
        // makes the same choice for the artifact store.
        if (projectPrefs.useProjectPreferences()) {
            alerProject = projectPrefs.getDefaultAlerProjectId();
            namespace = projectPrefs.getDefaultAlerNamespace();
        }
        else {
            alerProject = AlerPreferences.get().getWorkspaceDefaultAlerProject();
            namespace = AlerPreferences.get().getWorkspaceDefaultNamespace();
        }

        _modelName = _alerMetadata.getModelName();
        // Falls back to the Eclipse project name, so a project named Orders with no stored model
        // name starts as Orders.
        if (StringUtil.isEmpty(_modelName)) {
            _modelName = _project.getName();
        }

        _modelVersion = _alerMetadata.getModelVersion();
        if (StringUtil.isEmpty(_modelVersion))
        {
            _modelVersion = DEFAULT_VERSION_STRING;
        }

        Composite mainComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 15;
        layout.marginWidth = 15;
        layout.verticalSpacing = 12;
        mainComposite.setLayout(layout);

        Group group = new Group(mainComposite, SWT.NONE);
        group.setText(_resourceLoader.resource("submission-info-group-text"));
        layout = new GridLayout(2, false);
        group.setLayout(layout);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        group.setLayoutData(data);


        ///////////////////////////
        // First row: model name
        ///////////////////////////
        Label label = new Label(group, SWT.NONE);
        label.setText(_resourceLoader.resource("model-name-label"));
        data = new GridData();
        label.setLayoutData(data);

        // Edits copy the text into _modelName straight away so validate and getModelName see the
        // current value.
        final Text modelNameText = new Text(group, SWT.BORDER);
        modelNameText.setText(_modelName);
        // On resubmit the model name is fixed, as it identifies the asset already submitted.
        modelNameText.setEditable(!_isResubmit);
        modelNameText.setEnabled(!_isResubmit);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.widthHint = 210;
        modelNameText.setLayoutData(data);
        modelNameText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                _hasTextBeenEdited = true;
                _modelName = modelNameText.getText();
                validate();
            }
        });


        ///////////////////////////
        // Second row: model version
        ///////////////////////////

        label = new Label(group, SWT.NONE);
        label.setText(_resourceLoader.resource("model-version-label"));
        data = new GridData();
        label.setLayoutData(data);

        final Text version = new Text(group, SWT.BORDER);
        version.setText(_modelVersion);
        // The version can be changed only when the page was opened with an error message;
        // otherwise the default or stored version is kept.
        version.setEditable(_initialErrorMsg != null);
        version.setEnabled(_initialErrorMsg != null);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        data.widthHint = 250;
        version.setLayoutData(data);
        version.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                _hasTextBeenEdited = true;
                _modelVersion = version.getText();
                validate();
            }
        });

        /////////////////////////////
        // Third row: ALER Project
        /////////////////////////////

        _projectComboPane.createControl(group);
        _projectComboPane.setConnectionConfiguration(connectionConfiguration);
        // Disabled on resubmit so the target project and namespace stay those of the earlier
        // submission.
        _projectComboPane.setEnabled(!_isResubmit);
        _projectComboPane.setDefaultNamespace(namespace);
        _projectComboPane.setDefaultProject(alerProject);


        ///////////////////////////////
        // Fourth row: Comment
        ///////////////////////////////
        Label commentsLabel = new Label(group, SWT.LEFT);
        commentsLabel.setText(_resourceLoader.resource("comment-label"));

        // Kept as a field because setVisible uses it to place focus.
        _commentsText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.BORDER);
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.heightHint = 90;
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
        _commentsText.setLayoutData(data);
        _commentsText.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                _hasTextBeenEdited = true;
                _comment = _commentsText.getText();
                validate();
            }
        });

        ///////////////////////////////
        // Row 5: SCM Settings
        ///////////////////////////////

        addSCMGroup(mainComposite);

        // The text listeners were added after each setText, and the SCM widget may call validate
        // while it is set up, so the flag is cleared here to treat the filled-in values as
        // unedited before the first validation sets the starting state.
        _hasTextBeenEdited = false;
        validate();

        setControl(mainComposite);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Focus goes to the comment box, since the other fields are usually already filled in.
        if (visible && _commentsText.isEnabled()) {
            _commentsText.forceFocus();
        }
        super.setVisible(visible);
    }

    private void addSCMGroup(Composite parent)
    {
        // Overrides validate so that each SCM change stores its error, marks the page edited and
        // reruns the page validation, while still returning the widget's own result.
        _scmSelectionWidget = new ScmSelectionWidget(_project)
        {
            @Override
            public String validate()
            {
                _hasTextBeenEdited = true;
                _scmErrorMessage = super.validate();
                SubmitAquaLogicAssetsWizardPage.this.validate();
                return _scmErrorMessage;
            }
        };
        Composite composite = _scmSelectionWidget.createComposite(parent);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        composite.setLayoutData(data);

        // Initialize scm selection widget
        AquaLogicCommonConfig config = AlProjectPreferences.getAlProjectPreferences(_project);
        _scmSelectionWidget.setEnabled(true);
        // The artifact store follows the same project-or-workspace choice as the ALER defaults;
        // the SCM project path always comes from the project config.
        if (config.useProjectPreferences()) {
            _scmSelectionWidget.setArtifactStore(config.getArtifactStore());
        }
        else {
            _scmSelectionWidget.setArtifactStore(AlerPreferences.get().getScmSpecName());
        }
        String projectPath = config.getScmProjectPath();
        // An empty stored path falls back to the project name, e.g. project Orders with no path
        // gives Orders.
        _scmSelectionWidget.setProjectPath(StringUtil.isEmpty(projectPath) ? _project.getName() : projectPath);
    }

    private void validate()
    {
        // Field listeners and pane callbacks can fire before addSCMGroup has run; skipping them
        // here avoids working from a half-built page.
        if (_scmSelectionWidget == null) {
            return;
        }

        String errorMsg = null;

        // Checks run in order of precedence: the initial error until something is edited, then an
        // empty model name, then the SCM error.
        if (_initialErrorMsg != null && !_hasTextBeenEdited) {
            // If we have an initial error message and the text has not been edited, show the initial error message
            errorMsg = _initialErrorMsg;
        }
        else if (StringUtil.isEmpty(_modelName)) {
            // An empty name shows an error only after an edit; before that "" blocks completion
            // while the branch below turns it into no visible error.
            if (_hasTextBeenEdited) {
                errorMsg = _resourceLoader.resource("model-name-required-msg");
            }
            else {
                // Weird hack to get button disabled until text box gains focus and something is entered.
                errorMsg = "";
            }
        }
        else if (_scmErrorMessage != null) {
            errorMsg = _scmErrorMessage;
        }

        // With no error the initial message comes back, but a missing SCM spec replaces it with a
        // warning; the page still completes.
        if (errorMsg == null) {
            setErrorMessage(null);
            setMessage(_initialErrorMsg);
            if (_scmSelectionWidget.getScmSpec() == null) {
                setMessage(_resourceLoader.resource("no-scm-warning"), WARNING);
            }
            setPageComplete(true);
        }
        else {
            setPageComplete(false);
            // Any non-null errorMsg makes the page incomplete; the empty string clears the error
            // text without allowing Finish.
            setErrorMessage(errorMsg.length() == 0 ? null : errorMsg);
        }
    }

    public String getModelName()
    {
        return _modelName;
    }

    public String getModelVersion()
    {
        // Relies on createControl having set _modelVersion; the placeholder "1.0"-style default
        // left unchanged returns "", while any edited value such as 2.1 is returned as is.
        if (_modelVersion.equals(DEFAULT_VERSION_STRING)) {
            return "";
        }
        else {
            return _modelVersion;
        }
    }

    /**
     * Returns the namespace of the selected project
     * @return the namespace of the selected project
     */
    public String getNamespace()
    {
        // Reads the pane's current default namespace, which follows the user's selection.
        return _projectComboPane.getDefaultNamespace();
    }

    /**
     * Returns the ALER project selected by the user
     * @return the ALER project selected by the user
     */
    public ProjectEntity getAlerProject()
    {
        // Reads the pane's current default project, which follows the user's selection.
        return _projectComboPane.getDefaultProject();
    }

    /**
     * Returns the SCM selected by the user
     * @return the SCM selected by the user
     */
    public SCMSpec getProjectSpec()
    {
        // Copies the widget's current project path into the returned spec; the result is null when
        // no SCM is selected.
        SCMSpec spec = _scmSelectionWidget.getScmSpec();
        if (spec != null) {
            spec.setProjectPath(_scmSelectionWidget.getProjetPath());
        }
        return spec;
    }

    public String getComment()
    {
        // Stays null unless the comment box was edited, because _comment is set only by its
        // listener.
        return _comment;
    }
}
