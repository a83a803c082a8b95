/*
 * Builds an SWT group that lets the user pick one of the repository's external artifact stores
 * from a read-only combo and shows that store's host, base path and download URI. In project mode
 * it also asks for a project path. A widget made with the no-argument constructor runs in
 * workspace mode, one made with a project or project name runs in project mode, and
 * createComposite fixes that choice. createComposite must run before most other methods, since
 * they use the controls it creates. Each setConnectionConfiguration call refills the combo from
 * the endpoint, and getSelectedScm, getScmSpec and validate read the name left in _selectedScm by
 * the combo listener, setArtifactStore or the preference default.
 */
package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ScmSelectionWidget
{
  private static final ResourceLoader _resourceLoader = new ResourceLoader(ScmSelectionWidget.class);
  /**
   * Placeholder kept at index 0 of the combo; getScmSpecForName and validate treat it as no store
   * selected.
   */
  public static final String NO_SCM_INFO = _resourceLoader.resource("no-scm-info");

  private CCombo _artifactStores;
  private Text _artifactStoreDetails;
  /**
   * Stores read from the endpoint on the last connected load; combo names are resolved against
   * this set.
   */
  private Set<SCMSpec> _scmSpecs;
  private AlerPreferences.AlerConnectionConfiguration _config = null;
  /**
   * Null after each reload until a store is picked or preselected, and it holds the placeholder
   * text if the user picks the placeholder in the combo.
   */
  private String _selectedScm = null;
  /**
   * Copied from the path field by its modify listener, so it stays null in workspace mode.
   */
  private String _projectPath = null;
  private IProject _project;
  private String _projectName;
  private boolean _isWorkspaceScm = true;
  /**
   * Created only in project mode, so every use checks it for null or asserts that it exists.
   */
  private Text _projectPathText = null;

  public ScmSelectionWidget()
  {
  }

  /**
   * Selects project mode; the name is used here only to decide that mode.
   */
  public ScmSelectionWidget(String projName)
  {
    if(projName==null)
      throw new IllegalArgumentException("Project name cannot be null");
    _projectName = projName;
  }

  public ScmSelectionWidget(IProject proj)
  {
    if (proj == null)
      throw new IllegalArgumentException("Project cannot be null");
    _project = proj;
  }

  /**
   * Takes the current connection configuration from preferences and lays out a two-column group: a
   * description spanning both columns, then label and control rows. It fills the combo through
   * loadScmInfo before attaching the selection listener, and returns the group so the caller can
   * set its layout data.
   */
  public Composite createComposite(Composite parent)
  {
    // Must come before the controls below, because it decides whether the project path row is
    // created.
    _isWorkspaceScm = (_project == null && _projectName == null);

    _config = AlerPreferences.get().getConnectionConfiguration();

    Group artStoresContainer = new Group(parent, SWT.NONE);
    artStoresContainer.setText(_resourceLoader.resource("artifact-store-group-label"));
    GridLayout gridLayout = new GridLayout(2, false);
    artStoresContainer.setLayout(gridLayout);

    Label label = new Label(artStoresContainer, SWT.WRAP);
    label.setText(_resourceLoader.resource("scm-desc"));
    label.setToolTipText(_resourceLoader.resource("scm-tooltip"));

    GridData gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalSpan = 2;
    label.setLayoutData(gridData);

    label = new Label(artStoresContainer, SWT.NONE);
    label.setText(_resourceLoader.resource("artifact-name-label"));

    _artifactStores = new CCombo(artStoresContainer, SWT.BORDER | SWT.READ_ONLY | SWT.FLAT | SWT.DROP_DOWN);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = SWT.FILL;
    _artifactStores.setLayoutData(gridData);

    label = new Label(artStoresContainer, SWT.NONE);
    label.setText(_resourceLoader.resource("artifact-details-label"));

    _artifactStoreDetails = new Text(artStoresContainer, SWT.MULTI | SWT.WRAP | SWT.BORDER);
    _artifactStoreDetails.setEnabled(false);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.grabExcessVerticalSpace = true;
    gridData.heightHint = 70;
    gridData.horizontalAlignment = SWT.FILL;
    gridData.verticalAlignment = SWT.FILL;
    _artifactStoreDetails.setLayoutData(gridData);


    if(!_isWorkspaceScm)
    {
      Label ppLabel = new Label(artStoresContainer, SWT.NONE);
      ppLabel.setText(_resourceLoader.resource("project-path-prompt"));
      _projectPathText = new Text(artStoresContainer, SWT.BORDER);
      // Each edit copies the text into _projectPath and re-runs validate, but the message validate
      // returns is not used here.
      _projectPathText.addModifyListener(new ModifyListener()
      {
        public void modifyText(ModifyEvent e)
        {
          _projectPath=_projectPathText.getText();
          validate();
        }
      });
      gridData = new GridData();
      gridData.grabExcessHorizontalSpace = true;
      gridData.horizontalAlignment = SWT.FILL;
      _projectPathText.setLayoutData(gridData);
    }

    loadScmInfo();

    _artifactStores.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Picking the placeholder resolves to a null spec, which clears the details and disables
        // the path field.
        _selectedScm=_artifactStores.getItem(_artifactStores.getSelectionIndex());
        setDetailsInfo(getScmSpecForName(_selectedScm));
        validate();
      }
    });

    return artStoresContainer;
  }

  /**
   * A null spec clears the details and disables the path field. Otherwise it writes three labelled
   * lines (host, base path, download URI) and enables the path field, so a path can be edited only
   * while a real store is shown.
   */
  private void setDetailsInfo(SCMSpec spec)
  {
    if (spec == null)
    {
      _artifactStoreDetails.setText("");
      if(_projectPathText != null)
        _projectPathText.setEnabled(false);
    }
    else
    {
      StringBuffer buf = new StringBuffer();
      buf.append(_resourceLoader.resource("host-details-label")).append(" ").append(spec.getHost()).append("\n");
      buf.append(_resourceLoader.resource("root-path-details-label")).append(" ").append(spec.getBasePath()).append("\n");

      String dlUri = spec.getDownloadURI();
      // A missing download URI is shown as an empty value instead of the text "null".
      if(dlUri == null)
        dlUri = "";
      buf.append(_resourceLoader.resource("download-path-uri-label")).append(" ").append(dlUri).append("\n");

      _artifactStoreDetails.setText(buf.toString());

      if(_projectPathText != null)
        _projectPathText.setEnabled(true);
    }
  }

  /**
   * Rebuilds the combo on every configuration change, which clears the selected store. With no
   * configuration or no connection, only the placeholder remains and every control is disabled.
   */
  private void loadScmInfo()
  {
    // Resetting first means a failed or disconnected load leaves only the placeholder selected and
    // no stale details.
    _artifactStores.removeAll();
    _artifactStores.add(NO_SCM_INFO);
    _artifactStores.select(0);
    _selectedScm = null;
    setDetailsInfo(null);

    if (_config != null && _config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected)
    {
      // Only the combo is enabled; the path field stays disabled until setDetailsInfo shows a real
      // store.
      setEnabled(true);

      try
      {
        _scmSpecs = _config.getEndpoint().getRepositoryReadInterface().getExternalArtifactStores();
        for(SCMSpec spec : _scmSpecs)
          _artifactStores.add(spec.getName());

        // The default store from preferences is preselected only in workspace mode, and only when
        // it is among the loaded stores. Project mode waits for setArtifactStore().
        if(_isWorkspaceScm)
        {
          // set default scm
          selectScmInCombo(AlerPreferences.get().getScmSpecName());
        }
      }
      catch (ConnectionException ife)
      {
        // A lost connection is reported to the user, and the combo keeps any items added before
        // the failure.
        AlerUtil.showConnectionLostDialog(ife);
      }

      catch (Exception re)
      {
        // Repository errors are logged as their formatted message, anything else with its full
        // exception.
        if (re instanceof RepositoryException)
          LoggingService.logError(AlCommonPlugin.getDefault(), AlerPropertiesUtil.getMessage((RepositoryException) re));
        else
          LoggingService.logException(AlCommonPlugin.getDefault(), re);
      }

    }
    else
    {
      setAllEnabled(false);
    }
  }

  /**
   * A null or empty name is ignored. A name that is not among the combo items leaves the current
   * selection unchanged; a name that is becomes the selected store.
   */
  private void selectScmInCombo(String scm)
  {
    if(StringUtil.isEmpty(scm))
      return;

    String[] items = _artifactStores.getItems();
    for(int i=0;i<items.length;i++)
    {
      if(items[i].equals(scm))
      {
        _selectedScm = scm;
        _artifactStores.select(i);
        setDetailsInfo(getScmSpecForName(scm));
        break;
      }
    }
  }

  public void setConnectionConfiguration(AlerPreferences.AlerConnectionConfiguration config)
  {
    _config = config;
    loadScmInfo();
  }

  /**
   * Returns null for an empty name, for the placeholder, or when no stores have been loaded;
   * otherwise it returns the first spec with that name. A name that matches nothing trips the
   * assertion when assertions are on and returns null when they are off.
   */
  private SCMSpec getScmSpecForName(String name)
  {
    if(StringUtil.isEmpty(name) || _scmSpecs == null || name.equals(NO_SCM_INFO))
      return null;

    for(SCMSpec spec : _scmSpecs)
    {
      if(name.equals(spec.getName()))
        return spec;
    }

    assert false : "Unable to locate scm spec with name " + name;
    return null;
  }

  public String getSelectedScm()
  {
    return _selectedScm;
  }

  /**
   * Returns an error message, or null when the input is acceptable. For example, store "A"
   * selected in project mode with an empty path yields the project-path-required message.
   */
  public String validate()
  {
    // for workspace settings, nothing is required here
    if(_isWorkspaceScm)
      return null;

    // no SCM selected, so no project path is needed
    if(_selectedScm == null || _selectedScm.equals(NO_SCM_INFO))
      return null;

    if(StringUtil.isEmpty(_projectPath))
    {
      return  _resourceLoader.resource("project-path-required-msg");
    }
    return null;
  }

  /**
   * Returns an empty string whenever the selection does not resolve to a store. Otherwise it
   * returns the last text seen by the path field's listener, which is null if the field never
   * changed.
   */
  public String getProjetPath()
  {
    if (getScmSpec() == null)
      return "";
    return _projectPath;
  }

  /**
   * Toggles only the combo; setAllEnabled also covers the path field.
   */
  public void setEnabled(boolean enabled)
  {
    _artifactStores.setEnabled(enabled);
  }

  public void setAllEnabled(boolean enabled)
  {
    if(_projectPathText != null)
      _projectPathText.setEnabled(enabled);
    _artifactStores.setEnabled(enabled);
  }

  /**
   * Project mode only. Setting the text fires the modify listener, which updates _projectPath. The
   * field is then enabled only if the current selection resolves to a store.
   */
  public void setProjectPath(String path)
  {
    assert _projectPathText != null;
    assert path != null;

    _projectPathText.setText(path);
    _projectPathText.setEnabled(getScmSpec()!=null);
  }

  /**
   * The name is stored before the combo lookup, so getSelectedScm reports it even when no combo
   * item matches and the combo keeps its current item. The path field is disabled when the name
   * does not resolve to a loaded store.
   */
  public void setArtifactStore(String scmName)
  {
    assert scmName != null;
    _selectedScm = scmName;
    selectScmInCombo(_selectedScm);

    if(getScmSpec() == null && _projectPathText != null)
      _projectPathText.setEnabled(false);
  }

  public SCMSpec getScmSpec()
  {
    return getScmSpecForName(_selectedScm);
  }
}
