/*
 * Collects workspace defaults on the wizard's second page: a repository project and namespace
 * pane, a usage-detection checkbox and a store selector in workspace mode. The project pane is
 * built in the constructor as an anonymous subclass. Its callbacks update the checkbox when the
 * default project changes and reset the store selector when the connection is lost.
 * setConnectionConfiguration needs createControl to have run first; it pushes the configuration
 * and the stored preference defaults into both panes. The getters then report the user's choices
 * to the wizard.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.AlCommonPlugin;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Wizard page for configuring sync preferences.
 *
 */
public class AlerUsageTrackingWizardPage extends WizardPage
{
  private static final ResourceLoader _resourceLoader = new ResourceLoader(AlerUsageTrackingWizardPage.class);
    
  private Button _enableUsageDetectionCheckbox;
  /**
   * Mirrors the checkbox; set by its listener and by updateUsageTrackingWigdet.
   */
  private boolean _enableUsageDetection = false;

  private AlerProjectComboPane _projectComboPane;
  private ScmSelectionWidget   _scmSelectionWidget;

    public AlerUsageTrackingWizardPage() {
    super(AlerUsageTrackingWizardPage.class.getName());

    setTitle(_resourceLoader.resource("title"));
    String desc = _resourceLoader.resource("desc");
    setDescription(desc);
    setMessage(desc);

    _projectComboPane = new AlerProjectComboPane(false) {

      /**
       * Enable usage tracking page controls whenever ALER project default changes
       */
      @Override
      protected void projectDefaultHasBeenUpdated( final ProjectEntity project )
      {
        // A missing project maps to -1, which clears and disables the checkbox.
        updateUsageTrackingWigdet(project!=null ? project.getID() : -1);
      }

      /**
       * Reset the SCM selection widget when the connection is lost.
       */
      @Override
      protected void newConnectionEstablished( final AlerPreferences.AlerConnectionConfiguration config )
      {
        // A null configuration means the connection was lost. The store selector exists only after
        // createControl, hence the null check before resetting it.
        if(config==null)
        {
          // connection has been lost, display dialog explaining this condition
          if(_scmSelectionWidget!=null)
            _scmSelectionWidget.setConnectionConfiguration(null);
          AlerUtil.showConnectionLostDialog();
        }
      }
    };

    setImageDescriptor(AlCommonPlugin.Images.SETTING_PREF_WIZARD_ICON.getImageDescriptor());
  }

  public void createControl(Composite parent) {
    IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
    help.setHelp(parent, "com.bea.al.common.aler_workspace_default_info_page_context");

    Composite mainComposite = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.verticalSpacing = 12;
    mainComposite.setLayout(gridLayout);

    // Setup the ALER project/namespace pane
    _projectComboPane.createControl(mainComposite);
    _projectComboPane.setEnabled(true);

    // Define the enable check box
    _enableUsageDetectionCheckbox = new Button(mainComposite,SWT.CHECK);
    _enableUsageDetectionCheckbox.setText(_resourceLoader.resource("usage-detection-prompt"));
    GridData gridData = new GridData();
    gridData.horizontalSpan = 2;
    _enableUsageDetectionCheckbox.setLayoutData(gridData);

    _enableUsageDetectionCheckbox.addSelectionListener(
      new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          _enableUsageDetection = _enableUsageDetectionCheckbox.getSelection();
        }
      }
    );

    // The no-argument constructor puts the selector in workspace mode, so no project path row is
    // shown and the preferred default store is preselected when it is loaded.
    _scmSelectionWidget = new ScmSelectionWidget();
    Composite scmComposite = _scmSelectionWidget.createComposite(mainComposite);
    gridData = new GridData();
    gridData.horizontalSpan = 2;
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = SWT.FILL;
    scmComposite.setLayoutData(gridData);

    setControl(mainComposite);
  }

  /**
   * The checkbox is checked only when the project id is positive and the stored preference enables
   * usage detection, and enabled only for a positive id. For example, id 7 with the preference off
   * gives an enabled but unchecked box, while id -1 gives a disabled, unchecked one.
   */
  private void updateUsageTrackingWigdet(long alerProject)
  {
    _enableUsageDetection = (alerProject>0 && AlerPreferences.get().isUsageDetectionEnabled());
    _enableUsageDetectionCheckbox.setSelection(_enableUsageDetection);
    _enableUsageDetectionCheckbox.setEnabled(alerProject>0);            
  }

  /**
   * Assign the connection configuration
   * @param config ALER connection configuration.
   */
  public void setConnectionConfiguration(AlerPreferences.AlerConnectionConfiguration config)
  {
    // Applies the configuration, then sets the namespace and project defaults read from
    // preferences, and updates the checkbox for that project.
    _projectComboPane.setConnectionConfiguration( config );
    _projectComboPane.setDefaultNamespace( AlerPreferences.get().getWorkspaceDefaultNamespace() );

    long alerProject = AlerPreferences.get().getWorkspaceDefaultAlerProject();
    _projectComboPane.setDefaultProject(alerProject);
    updateUsageTrackingWigdet(alerProject);

    // Reloading the selector clears its previous choice and preselects the preferred store if the
    // new connection lists it.
    _scmSelectionWidget.setConnectionConfiguration(config);
  }

  public boolean isUsageDetectionEnabled()
  {
    return _enableUsageDetection;
  }

  /**
   * Return the default workspace project.
   * @return may be null!
   */
  public ProjectEntity getDefaultProject()
  {
    return _projectComboPane.getDefaultProject();
  }

  /**
   * Return the selected namespace name from the combo value.
   * @return namespace.
   */
  public String getDefaultNamespace()
  {
    return _projectComboPane.getDefaultNamespace();
  }

    public String getSelectedScm()
    {
        // May be null, a store name, or the placeholder text if the user picked the placeholder in
        // the combo.
        return _scmSelectionWidget.getSelectedScm();
    }
}
