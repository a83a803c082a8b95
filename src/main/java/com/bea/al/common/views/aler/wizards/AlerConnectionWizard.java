/*
 * Runs a two-page JFace wizard: a credentials page that tests the connection, then a
 * usage-tracking page for workspace defaults. A successful test on the first page calls
 * setConnectionConfiguration, which forwards the configuration to the second page. After the
 * wizard finishes, callers read the chosen project id, namespace, usage flag and store through
 * getters that delegate to the second page.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard for entering connnection credential information for connection to a Repository instance.
 *
 */
public class AlerConnectionWizard extends Wizard
{
  private static final ResourceLoader _resourceLoader = new ResourceLoader(AlerConnectionWizard.class);

  private AlerPreferences.AlerConnectionConfiguration _connectionConfiguration = null;

  private AlerCredentialsWizardPage _credentialsWizardPage = new AlerCredentialsWizardPage();
  private AlerUsageTrackingWizardPage _usageTrackingPage = new AlerUsageTrackingWizardPage();

  public AlerConnectionWizard()
  {
    setWindowTitle(_resourceLoader.resource("title"));
    setNeedsProgressMonitor(true);
  }

  public void addPages()
  {
    addPage(_credentialsWizardPage);
    addPage(_usageTrackingPage);

  }

  /**
   * Always accepts; the assertion only checks that a tested configuration was supplied.
   */
  public boolean performFinish()
  {
    // The "Finish" button is disable until the user has successfully tested the connection
    assert _connectionConfiguration != null;

    return true;
  }

  /**
   * Reloads the usage page's project pane and store list, so that page's controls must already
   * exist.
   */
  public void setConnectionConfiguration(AlerPreferences.AlerConnectionConfiguration config)
  {
    _connectionConfiguration = config;
    _usageTrackingPage.setConnectionConfiguration(_connectionConfiguration);
  }

  public AlerPreferences.AlerConnectionConfiguration getConnectionConfiguration()
  {
    return _connectionConfiguration;
  }

  public boolean isUsageDetectionEnabled()
  {
    return _usageTrackingPage.isUsageDetectionEnabled();
  }

  public long getDefaultProjectId()
  {
    ProjectEntity project = _usageTrackingPage.getDefaultProject();
    // Gives -1 when no default project is chosen.
    return project==null ? -1 : project.getID();
  }

  public String getDefaultNamespace()
  {
    String namespace = _usageTrackingPage.getDefaultNamespace();
    // Gives an empty string rather than null when no namespace is chosen.
    return namespace!=null ? namespace : "";
  }

    public String getSelectedScm() {
       return _usageTrackingPage.getSelectedScm();
    }
}
