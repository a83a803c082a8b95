/*
 * Lets the user choose whether a project overrides the workspace Aler settings, and with which
 * namespace, default Aler project, artifact store and SCM project path. createContents builds a
 * checkbox, a link to the workspace page, a project combo pane and an SCM selection widget, loads
 * the stored project settings through AlProjectPreferences, and fills the widgets only when the
 * workspace connection status is Connected. The checkbox listener and the combo pane's connection
 * callback both end in updateWidgetsWithPrefs, which enables the widgets and loads them from
 * _prefsConfig. performOk copies the widget values, or reset values, back into _prefsConfig and
 * writes them through AlProjectPreferences.setAlProjectPreferences.
 */
package com.bea.al.common.views.aler.preferences;

import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.AlerProjectComboPane;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * The AlProjectPropertyPage class specifies the preferences available 
 * for a given BEA AquaLogic project:
 * 
 * <ul>
 *   <li> whether the project preferences are used instead of the workspace
 *        level preferences. </li>
 *   <li> the default Aler namespace used for the project.</li>
 *   <li> the default Aler project used for the project.</li>
 *   <li> the artifact store.</li>
 *   <li> the SCM path where the given project exists.</li>   
 * </ul>
 * 
 */
public class AlProjectPropertyPage extends PropertyPage 
{

    private static final ResourceLoader _resourceLoader = new ResourceLoader(
        AlProjectPropertyPage.class);
    /**
     * Colour of the workspace-settings link while it is disabled, which is whenever the project
     * settings checkbox is selected.
     */
    private static final Color DISABLED_HYPERLINK_COLOR = new Color(null, 172, 168, 153);

    private Hyperlink _changeWorkspaceSettingsLink;
    private Button _useProjectSettings;
    /**
     * Its connection callback drives the rest of the page: a null config means the connection was
     * lost, so the checkbox is disabled, the SCM widget drops its connection and a dialog is
     * shown; a new config re-enables them and reloads the widgets from _prefsConfig.
     */
    private AlerProjectComboPane _projectComboPane = new AlerProjectComboPane(true)
	{
	
		@Override
		protected void projectDefaultHasBeenUpdated(ProjectEntity project) {
			// no-op
		}
		
		@Override
		protected void newConnectionEstablished(AlerConnectionConfiguration config) {
			// The null checks cover a callback that arrives before createContents has assigned the
			// checkbox and the SCM widget.
			if( config == null ) {
				if (AlProjectPropertyPage.this._useProjectSettings != null) {
					AlProjectPropertyPage.this._useProjectSettings.setEnabled(false);
				}
				if (AlProjectPropertyPage.this._scmSelectionWidget != null) {
					AlProjectPropertyPage.this._scmSelectionWidget.setConnectionConfiguration(null);
				}
				AlerUtil.showConnectionLostDialog();    				
			} else {
				// This branch expects createContents to have assigned the checkbox, the SCM widget
				// and _prefsConfig.
				AlProjectPropertyPage.this._useProjectSettings.setEnabled(true);
				AlProjectPropertyPage.this._scmSelectionWidget.setConnectionConfiguration(config);
				updateWidgetsWithPrefs(AlProjectPropertyPage.this._prefsConfig.useProjectPreferences());
			}
			
		}
	};
    
    /**
     * Stored project settings, read once in createContents; updateWidgetsWithPrefs reads from it
     * and performOk writes the user's choices into it before saving.
     */
    private AquaLogicCommonConfig _prefsConfig;
    /**
     * Foreground the link had right after createLink, restored whenever the link is enabled again.
     */
    private Color _enabledHylerlinkColor;
    private ScmSelectionWidget _scmSelectionWidget;
    /**
     * The page element must be a project; with assertions off, any other element fails at the
     * cast.
     */
    private IProject getProject() {
    	IAdaptable ia = getElement(); 
    	assert (ia instanceof IProject);
    	return (IProject) ia;
    }
    
    public String getMessage() {
        return _resourceLoader.resource("msg");
    }

    @Override
    protected Control createContents(Composite parent) {
		//set general Help
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
		help.setHelp(parent, "com.bea.al.common.al_project_preferences_context");
		// With neither Restore Defaults nor Apply shown, settings are saved only through
		// performOk.
		noDefaultAndApplyButton();
		
		Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        // Two columns put the checkbox and the link on one row; the separator and the SCM
        // composite span both.
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        composite.setLayoutData(gd);
       
        _useProjectSettings = new Button(composite, SWT.CHECK);
        _useProjectSettings.setText(
        		_resourceLoader.resource("use-project-props-button-text"));
        gd = new GridData();
        gd.horizontalSpan = 1;
        gd.horizontalAlignment = SWT.FILL;
        _useProjectSettings.setLayoutData(gd);
        
        // Selecting the checkbox disables and greys the workspace link and enables the project
        // widgets; clearing it does the opposite.
        SelectionListener listener = new SelectionListener() {
				    	
			public void widgetSelected(SelectionEvent e) {
				boolean selection = AlProjectPropertyPage.this._useProjectSettings.getSelection();
				AlProjectPropertyPage.this._changeWorkspaceSettingsLink.setEnabled(!selection);
				AlProjectPropertyPage.this._changeWorkspaceSettingsLink.setForeground(selection ? DISABLED_HYPERLINK_COLOR : 
					                                         AlProjectPropertyPage.this._enabledHylerlinkColor);
				updateWidgetsWithPrefs(selection);
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}				
		};
        
		_useProjectSettings.addSelectionListener(listener);
		
		
		_changeWorkspaceSettingsLink = createLink(composite);
		_changeWorkspaceSettingsLink.setText(
				_resourceLoader.resource("config-workspace-setting-link-text"));
		gd = new GridData(SWT.END, SWT.CENTER, false, false);
		_changeWorkspaceSettingsLink.setLayoutData(gd);
        // Captured here, after createLink set the JFace hyperlink colour, so the listener and
        // updateWidgetsWithPrefs can restore it.
        _enabledHylerlinkColor = _changeWorkspaceSettingsLink.getForeground();
		
		Label horizontalLine = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
	    gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
	    horizontalLine.setLayoutData(gd); 
	    
	    _projectComboPane.createControl(composite);
	    
	    // Read after the combo pane exists and before any widget is filled, because
	    // updateWidgetsWithPrefs and the connection callback read _prefsConfig.
	    _prefsConfig = AlProjectPreferences.getAlProjectPreferences(getProject());

	    // Every validation result also sets the page's validity and error message; a null message
	    // means valid.
	    _scmSelectionWidget = new ScmSelectionWidget(getProject()) {

			@Override
			public String validate() {
				String errorMsg = super.validate();
				AlProjectPropertyPage.this.setValid(errorMsg == null);
				AlProjectPropertyPage.this.setErrorMessage(errorMsg);    				
				return errorMsg;
			}
		};
    	Composite c = _scmSelectionWidget.createComposite(composite);
    	gd = new GridData();
    	gd.grabExcessHorizontalSpace = true;
    	gd.horizontalAlignment = SWT.FILL;
    	gd.horizontalSpan = 2;
    	c.setLayoutData(gd);
	    
	    // Without a connection the widgets stay unfilled and the checkbox disabled, which is what
	    // makes performOk keep the stored settings.
	    if (AlerPreferences.get().getConnectionConfiguration()
	    		.getConnectionStatus() == ConnectionStatus.Connected)
	    {
	    	_useProjectSettings.setEnabled(true);
			updateWidgetsWithPrefs(_prefsConfig.useProjectPreferences());
	    }
	    else
	    {
	    	_useProjectSettings.setEnabled(false);
	    }
		
		return composite;
	}

	public boolean performOk() {
		assert _prefsConfig != null;
		// Without a connection the checkbox is disabled and the widgets are not filled, so the
		// stored settings are kept.
		if (!_useProjectSettings.isEnabled()) {
			return true;
		}
		
		// The checkbox state becomes the stored flag, and its value picks which set of values is
		// written.
		boolean useProjectPrefs = _useProjectSettings.getSelection();
		_prefsConfig.setUseProjectPreferences(useProjectPrefs);
		
		//populate preferences object
		if (useProjectPrefs) {
			_prefsConfig.setDefaultAlerNamespace(_projectComboPane.getDefaultNamespace());
			ProjectEntity pe = _projectComboPane.getDefaultProject();
			// No project chosen in the combo is stored as DEFAULT_ALER_PROJECT_ID.
			long projId = pe == null ? AquaLogicCommonConfig.DEFAULT_ALER_PROJECT_ID : pe.getID();
			_prefsConfig.setDefaultAlerProjectId(projId);
			
			_prefsConfig.setArtifactStore(_scmSelectionWidget.getSelectedScm());
			_prefsConfig.setScmProjectPath(_scmSelectionWidget.getProjetPath());
		} else {
			// Turning project settings off also clears the stored values: empty namespace, default
			// project id, DEFAULT_SCM and empty path.
			_prefsConfig.setDefaultAlerNamespace("");
			_prefsConfig.setDefaultAlerProjectId(AquaLogicCommonConfig.DEFAULT_ALER_PROJECT_ID);
			
			_prefsConfig.setArtifactStore(AquaLogicCommonConfig.DEFAULT_SCM);					
			_prefsConfig.setScmProjectPath("");
		}		

		// A false result, from a failed flush, is returned to the property dialog as this page's
		// answer.
		return AlProjectPreferences.setAlProjectPreferences(getProject(), _prefsConfig);
	}
	
	/**
	 * Initialize the widgets with the project preferences, or with the 
	 * workspace defaults when the project preferences are not used.
	 */
	private void updateWidgetsWithPrefs( boolean useProjectPrefs ) {
		// Loads the stored project values into enabled widgets and ticks the checkbox, which
		// matters when called from the connection callback or createContents.
		if (useProjectPrefs) {
			_useProjectSettings.setSelection(true);
			_changeWorkspaceSettingsLink.setEnabled(false);
			_changeWorkspaceSettingsLink.setForeground(DISABLED_HYPERLINK_COLOR);
			_projectComboPane.setEnabled(true);
			_projectComboPane.setDefaultNamespace(_prefsConfig.getDefaultAlerNamespace());	
			_projectComboPane.setDefaultProject(_prefsConfig.getDefaultAlerProjectId());
			_scmSelectionWidget.setEnabled(true);
			_scmSelectionWidget.setArtifactStore(_prefsConfig.getArtifactStore());
			String pp = _prefsConfig.getScmProjectPath();
			// An empty stored path shows the project name instead, e.g. a project named Orders
			// with no stored path shows Orders.
			_scmSelectionWidget.setProjectPath(StringUtil.isEmpty(pp) ? getProject().getName() : pp);
		} else {
			_changeWorkspaceSettingsLink.setEnabled(true);
			_changeWorkspaceSettingsLink.setForeground(_enabledHylerlinkColor);
			_projectComboPane.setEnabled(false);
			// The workspace SCM spec is shown, disabled; the checkbox selection is left as it is,
			// and the path is still taken from the project settings.
			_scmSelectionWidget.setArtifactStore(AlerPreferences.get().getScmSpecName());
			_scmSelectionWidget.setEnabled(false);
			String pp = _prefsConfig.getScmProjectPath();
			_scmSelectionWidget.setProjectPath(StringUtil.isEmpty(pp) ?  getProject().getName() : pp);
		}
	}
	
    /**
     * Returns a link coloured from the JFace registry, switching to the active colour on hover and
     * back on exit; activating it opens the workspace Aler page.
     */
    private Hyperlink createLink( Composite composite )
    {
        Hyperlink link = new Hyperlink( composite, SWT.NONE );
        link.setUnderlined( true );
        link.setForeground( JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR) );
        link.addHyperlinkListener(new HyperlinkAdapter() 
        {
			public void linkActivated( HyperlinkEvent e )
            {
				doLinkActivated((Hyperlink)e.widget);
			}
            public void linkEntered(HyperlinkEvent e) 
            {
				((Hyperlink) e.widget).setForeground(JFaceResources.getColorRegistry().get(
						JFacePreferences.ACTIVE_HYPERLINK_COLOR));
            }
            
			public void linkExited(HyperlinkEvent e) 
			{
				((Hyperlink) e.widget).setForeground(JFaceResources.getColorRegistry().get(
						JFacePreferences.HYPERLINK_COLOR));
            }
        });
        
        return link;
    }

    private final void doLinkActivated( Hyperlink link )
	{
		// Opens a preference dialog on the workspace Aler preference page, by its page id.
		PreferenceDialog prefDialog = PreferencesUtil.createPreferenceDialogOn(
				getShell(), "com.bea.al.common.views.aler.preferences.AlerPreferencePage", null, null);
		prefDialog.open();
	}
}
