/*
 * Dialog that gathers settings for downloading repository artifacts: a workspace destination
 * folder, an overwrite flag, a repository project, a subscribe flag and an artifact-type filter.
 * It also lists the artifacts of the first asset coupling in a checkbox table. The constructor
 * seeds the folder, subscribe flag and desired types from the stored download metadata, and
 * createDialogArea builds the widgets. Widget listeners write straight into the fields and call
 * validate, which sets the dialog status. Callers read the results through the getters once the
 * dialog closes. The repository connection must already be connected when the area is built,
 * because the project combo is filled from the user's projects on the server.
 */
package com.bea.al.common.views.aler.dialog;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.ui.dialog.StatusDialog;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerDownloadMetadata;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionBusyException;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.AlerProjectComboPane;
import com.bea.al.common.views.aler.widgets.AssetArtifactCoupling;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.repmodel.artifact.Artifact;
import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class DownloadArtifactsDialog extends StatusDialog {
  /**
   * Supplies every localized string and tooltip text the dialog shows; the placeholder below
   * becomes combo item 0, so repository projects sit at combo indexes 1 to n.
   */
  private static final ResourceLoader _resourceLoader = new ResourceLoader(DownloadArtifactsDialog.class);
  private static final String NO_ALER_DEFAULT_PROJECT = _resourceLoader.resource("no-rep-project-item");

  /**
   * Width hint in pixels for the repository project combo.
   */
  public static final int FIELD_WIDTH = 210;

  private String _downloadFolder;
  private String[] _desiredTypes;

  /**
   * Stays false until the folder text changes or a filter is applied, so an empty folder on first
   * open gives an empty info status instead of the required-folder error.
   */
  private boolean _hasBeenEdited = false;
  /**
   * Always starts unchecked on each dialog, unlike the subscribe flag, which comes from the stored
   * metadata.
   */
  private boolean _overwriteExistingFiles = false;
  private boolean _subscribeToAssets = false;

  private Text _containerNameField;
  private Button _containerBrowseButton; 
  private CCombo _alerProjectCombo;
  /**
   * Project chosen in the combo; null means the placeholder item is selected, and validate then
   * reports that a project is required.
   */
  private ProjectEntity _defaultProject = null;
  /**
   * Projects returned by the repository, added to the combo in this order after the placeholder;
   * stays null if the query never returns.
   */
  private ProjectEntity[] _alerProjects = null;

  private CheckboxTableViewer _tableViewer;
  private List<AssetArtifactCoupling> _assetArtifactCouplingList;  

  /**
   * Current artifact-type filter; it is handed to the type selection dialog and replaced by that
   * dialog's result when the user presses OK.
   */
  private List<String> _filteredArtifacts = new ArrayList<String>();

  /**
   * The coupling list must be non-empty (asserted); only its first element is ever shown or
   * filtered.
   */
  public DownloadArtifactsDialog(List<AssetArtifactCoupling> assetArtifactCouplingList) {
    super(_resourceLoader.resource("title"));
    _assetArtifactCouplingList = assetArtifactCouplingList;
    assert _assetArtifactCouplingList != null && _assetArtifactCouplingList.size() > 0;
    AlerDownloadMetadata downloadMetadata = AlerPreferences.get().getDownloadMetadata();
    assert downloadMetadata != null;
    _downloadFolder = downloadMetadata.getDownloadFolder();
    _subscribeToAssets = downloadMetadata.isSubscribeToAssets();
    _desiredTypes = downloadMetadata.getDesiredTypes();
  }

  public String getDownloadFolder() {
    return _downloadFolder;
  }

  public boolean shouldOverwriteExistingFiles() {
    return _overwriteExistingFiles;
  }

  public boolean shouldSubscribeToAssets() {
    return _subscribeToAssets;
  }
  
  public String[] getDesiredTypes() {
    return _desiredTypes;
  }

  /**
   * Returns the field's list itself, so it reflects whatever the last filter dialog produced.
   */
  public List<String> getFilteredArtifacts() {
    return _filteredArtifacts;
  }

  /**
   * The table viewer must exist before setInput is called, so the groups, label, table and button
   * pane are created in this order, and the input is set last.
   */
  protected Control createDialogArea(Composite parent) {
    IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
    help.setHelp(parent, "com.bea.al.common.aler_download_assets_dialog_context");//$NON-NLS-1$

    AlerConnectionConfiguration connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
    // The repository project group below queries the server through this same configuration, so a
    // connected state is required here.
    assert connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected;

    Composite mainComposite = new Composite(parent, SWT.NONE);
    {
      GridLayout gl = new GridLayout(1, false);
      gl.marginHeight = 15;
      gl.marginWidth = 15;
      gl.verticalSpacing = 12;
      mainComposite.setLayout(gl);
      GridData gd = new GridData();
      gd.grabExcessHorizontalSpace = true;
      gd.minimumWidth = 250;
      gd.horizontalAlignment = GridData.FILL;
      gd.grabExcessVerticalSpace = true;
      gd.verticalAlignment = GridData.FILL;
      mainComposite.setLayoutData(gd);
    }

    // The destination group comes first because its text field is read by getSpecifiedContainer
    // during validation.
    createDestinationGroup(mainComposite);
    createRepositoryProjectGroup(mainComposite);

    {
      Label prompt = new Label(mainComposite, SWT.NONE);
      prompt.setText(_resourceLoader.resource("download-artifacts-table-label"));
      GridData gd = new GridData();
      gd.horizontalSpan = 3;
      prompt.setLayoutData(gd);
    }

    createArtifactListTable(mainComposite);
    createArtifactListButtonPane(mainComposite);
    
    // With no couplings the table never gets input and stays empty, which validate reports as
    // nothing to download.
    if (_assetArtifactCouplingList.size() > 0) {
      _tableViewer.setInput(_assetArtifactCouplingList.get(0));
    }

    return mainComposite;
  }

  /**
   * The filter button opens the type dialog with the current filter. On OK it applies the new
   * filter to the first coupling and resets the viewer input so the table is rebuilt. It then
   * marks the dialog edited and revalidates, so a filter that removes every row produces the
   * no-artifacts error.
   */
  private void createArtifactListButtonPane(Composite parent) {
    Button filterButton = new Button(parent, SWT.PUSH);
    filterButton.setText(_resourceLoader.resource("select-artifacts-type-text"));
    filterButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ArtifactTypeSelectionDialog dialog = new ArtifactTypeSelectionDialog(_filteredArtifacts);        
        if (dialog.open() == Window.OK) {
          _filteredArtifacts = dialog.getFilteredArtifacts();
          AssetArtifactCoupling aac = _assetArtifactCouplingList.get(0) ;
          aac.filterDownloadSpec(_filteredArtifacts);
          _tableViewer.setInput(aac);
          _hasBeenEdited = true;
          validate();
        }
      }
    });
    GridData gd = new GridData();
    gd.horizontalSpan = 3;
    filterButton.setLayoutData(gd);
  }

  /**
   * Checks run in a fixed order and the first failure sets the status. For example, a folder
   * "proj/dl" that does not exist yields the invalid-folder error even when no project is
   * selected. A null status means every check passed.
   */
  @Override
  protected void validate() {
    if (StringUtil.isEmpty(_downloadFolder)) {
      if (!_hasBeenEdited) {
        this.setStatus(makeInfoStatus(""));
      }
      else {
        this.setStatus(makeErrorStatus(_resourceLoader.resource("download-required-error-msg")));
      }
    }
    else if (getSpecifiedContainer() == null) {
      this.setStatus(makeErrorStatus(_resourceLoader.resource("download-folder-invalid-error-msg")));
    }
    else if (_defaultProject == null) {
      this.setStatus(makeErrorStatus(_resourceLoader.resource("rep-project-required-error-msg")));
    }
    else if (_tableViewer.getTable().getItems().length < 1) {
      this.setStatus(makeErrorStatus(_resourceLoader.resource("no-artifacts-to-download-error-msg")));
    }
    else {
      this.setStatus(null);
    }
  }

  /**
   * Lays out a label, the read-only folder field and a browse button in three columns, with the
   * overwrite checkbox spanning the full row beneath them.
   */
  private final void createDestinationGroup(Composite parent) {
    {
      Group destGroup = new Group(parent, SWT.NONE);

      GridLayout gl = new GridLayout(3, false);
      destGroup.setLayout(gl);
      destGroup.setText(_resourceLoader.resource("download-location-group-text"));
      GridData gd = new GridData();
      gd.grabExcessHorizontalSpace = true;
      gd.horizontalAlignment = GridData.FILL;
      destGroup.setLayoutData(gd);

      Label resourcesLabel = new Label(destGroup, SWT.NONE);
      resourcesLabel.setText(_resourceLoader.resource("download-folder-text"));
      resourcesLabel.setFont(parent.getFont());

      // resource name entry field
      _containerNameField = new Text(destGroup, SWT.SINGLE | SWT.BORDER);
      // The initial text is set before the modify listener is attached, so seeding the field does
      // not count as an edit.
      _containerNameField.setText(_downloadFolder);
      // Every text change copies the field into _downloadFolder and revalidates, so the stored
      // folder always matches what is displayed.
      _containerNameField.addModifyListener(new ModifyListener() {
        public void modifyText(ModifyEvent e) {
          _hasBeenEdited = true;
          _downloadFolder = _containerNameField.getText();            
          validate();
        }
      });
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = 250;
      _containerNameField.setLayoutData(data);
      _containerNameField.setFont(parent.getFont());
      // The field is not editable, so it only changes through the browse button, whose setText
      // call fires the modify listener above.
      _containerNameField.setEditable(false);

      // container browse button
      _containerBrowseButton = new Button(destGroup, SWT.PUSH);
      _containerBrowseButton.setText(IDEWorkbenchMessages.WizardImportPage_browse2);
      _containerBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      _containerBrowseButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // The currently valid container, if any, is offered as the initial selection. The chosen
          // path is stored relative, so "/proj/dl" becomes "proj/dl".
          // getDownloadFolderAbsolutePath adds the leading slash back when validating.
          IPath containerPath = queryForContainer(
              getSpecifiedContainer(),
              IDEWorkbenchMessages.WizardImportPage_selectFolderLabel,
              IDEWorkbenchMessages.WizardImportPage_selectFolderTitle);
          if (containerPath != null) {
            _containerNameField.setText(containerPath.makeRelative().toString());
          }
        }
      });
      
      _containerBrowseButton.setFont(parent.getFont());
      setButtonLayoutData(_containerBrowseButton);
      
      
      //button
      final Button overwriteExisting = new Button(destGroup, SWT.CHECK);
      overwriteExisting.setText(_resourceLoader.resource("overwrite-existing-files-text"));
      overwriteExisting.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // Only stored here; this flag never affects validation.
          _overwriteExistingFiles = overwriteExisting.getSelection();
        }
      });
      
      gd = new GridData();
      gd.horizontalSpan = 3;
      overwriteExisting.setLayoutData(gd);
    }
  }

  /**
   * Two-column group with the project label and combo on one row and the subscribe checkbox
   * spanning both columns below.
   */
  private void createRepositoryProjectGroup(Composite parent) {
    {
      Group repGroup = new Group(parent, SWT.NONE);

      GridLayout gl = new GridLayout(2, false);
      repGroup.setLayout(gl);
      repGroup.setText(_resourceLoader.resource("rep-governance-group-text"));
      GridData gd = new GridData();
      gd.grabExcessHorizontalSpace = true;
      gd.horizontalAlignment = GridData.FILL;
      repGroup.setLayoutData(gd);

      {
        Label projectLabel = new Label(repGroup, SWT.NONE);
        projectLabel.setText(AlerProjectComboPane._resourceLoader.resource("rep-project-label"));
        projectLabel.setToolTipText(AlerProjectComboPane._resourceLoader.resource("rep-project-tooltip"));
      }

      _alerProjectCombo = new CCombo(repGroup, SWT.DROP_DOWN | SWT.BORDER | SWT.FLAT | SWT.READ_ONLY);
      _alerProjectCombo.setToolTipText(AlerProjectComboPane._resourceLoader.resource("rep-project-tooltip"));
      {
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        _alerProjectCombo.setLayoutData(gd);
      }
      // Added before the real projects so it always occupies index 0, which setDefaultProject
      // relies on.
      _alerProjectCombo.add(NO_ALER_DEFAULT_PROJECT);

      {
        AlerConnectionConfiguration connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
        assert connectionConfiguration != null;
        assert connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected;

        try {
          // A connection failure shows the lost-connection dialog and a repository failure is
          // logged, and both are rethrown unchecked, which aborts building the dialog area. A busy
          // connection only trips an assertion, so with assertions off the dialog continues with
          // whatever projects were added.
          _alerProjects = connectionConfiguration.getEndpoint().getRepositoryReadInterface().getUserProjects();
          for (ProjectEntity p : _alerProjects) {
            _alerProjectCombo.add(p.getName());
          }
        }
        catch (ConnectionException connectionException) {
          AlerUtil.showConnectionLostDialog(connectionException);
          throw new RuntimeException(connectionException);
        }
        catch (InternalFailureException internalFailure) {
          LoggingService.logException(AlCommonPlugin.getDefault(), internalFailure);
          throw new RuntimeException(internalFailure);
        }
        catch (ConnectionBusyException busyException) {
          assert false : "Unexpected busy state for the aler connection";
        }
      }

      // Runs before the selection listener is attached, so this preselection does not trigger
      // validate.
      setDefaultProject(AlerPreferences.get().getWorkspaceDefaultAlerProject());

      _alerProjectCombo.addSelectionListener(new SelectionAdapter() {
        @Override public void widgetSelected(SelectionEvent e) {
          // The selection is reset first so the placeholder maps to null. Otherwise the first
          // project whose name equals the item text is taken, so duplicate names resolve to the
          // earliest one in the array.
          _defaultProject = null;
          String selectedItem = _alerProjectCombo.getItem(_alerProjectCombo.getSelectionIndex());
          if (!selectedItem.equals(NO_ALER_DEFAULT_PROJECT)) {
            assert _alerProjects != null;
            for (ProjectEntity p : _alerProjects) {
              if (p.getName().equals(selectedItem)) {
                _defaultProject = p;
                break;
              }
            }
            assert _defaultProject != null : "Expected to find an aler project named: " + selectedItem;
          }
          validate();
        }
      });
      
      final Button subscribeButton = new Button(repGroup, SWT.CHECK);
      subscribeButton.setText(_resourceLoader.resource("subscribe-to-assets-text"));
      subscribeButton.setSelection(_subscribeToAssets);
      subscribeButton.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // Like the overwrite flag, only stored here and never validated.
          _subscribeToAssets = subscribeButton.getSelection();
        }
      });
      gd = new GridData();
      gd.horizontalSpan = 2;
      subscribeButton.setLayoutData(gd);
    }
  }


  /**
   * Builds a two-column table of name and URI that shows a downloadability tooltip while the
   * pointer is over a name cell, and then wraps it in a checkbox viewer fed by the inner
   * providers.
   */
  private void createArtifactListTable(Composite parent) {
    final Table table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
    table.addMouseMoveListener(new MouseMoveListener() {
      public void mouseMove(MouseEvent e) {
        Point p = new Point(e.x, e.y);
        TableItem ti = table.getItem(p);
        // The tooltip is cleared when the pointer is over no row or outside the first column. Over
        // a name cell it combines the artifact name with its downloadable state; for other row
        // data it is left as it was.
        if (ti == null) {
          table.setToolTipText(null);
        }
        else if (ti.getBounds(0).contains(p)) {
          Object o = ti.getData();
          if (o instanceof RepositoryArtifact) {
            RepositoryArtifact ra = (RepositoryArtifact) o;
            String tt = _resourceLoader.resource("artifact-downloadable-tool-tip-prefix", ra.getName()) + " ";
            tt += _resourceLoader.resource(ra.getDownloadableState() != Artifact.DownloadableState.DOWNLOADABLE ? "artifact-not-downloadable-text" : "artifact-downloadable-text");
            table.setToolTipText(tt);
          }
        }
        else {
          table.setToolTipText(null);
        }
      }
    });
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    TableColumn column1 = new TableColumn(table, SWT.NONE);
    column1.setText(_resourceLoader.resource("artifact-name-column-text"));
    column1.setWidth(200);

    TableColumn column2 = new TableColumn(table, SWT.NONE);
    column2.setText(_resourceLoader.resource("artifact-url-column-text"));
    column2.setWidth(225);
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    gd.grabExcessVerticalSpace = true;
    gd.verticalAlignment = GridData.FILL;
    gd.widthHint = 350;
    gd.minimumWidth = 350;
    gd.horizontalSpan = 3;
    table.setLayoutData(gd);

    // The viewer takes over the table. The label provider supplies cell text and icons, and the
    // content provider turns the coupling into rows.
    _tableViewer = new CheckboxTableViewer(table);
    _tableViewer.setLabelProvider(new DownloadArtifactsLabelProvider());
    _tableViewer.setContentProvider(new DownloadArtifactsContentProvider());
    // Check changes are not recorded anywhere, so which rows are checked has no effect on any
    // getter.
    _tableViewer.addCheckStateListener(new ICheckStateListener() {
      public void checkStateChanged(CheckStateChangedEvent event) {
      }
    });

  }

  // ----------------------------------------------------------------------------------------------
  private IContainer getSpecifiedContainer() {
    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();

    IPath path = getContainerFullPath();

    if (workspace.getRoot().exists(path)) {
      IResource resource = workspace.getRoot().findMember(path);
      if (resource.getType() == IResource.FILE)
        return null;
      return (IContainer) resource;
    }

    return null;
  }

  /**
   * The container dialog hides closed projects. Cancelling, or any result that is not exactly one
   * entry, gives null, and the browse button then leaves the field unchanged.
   */
  private IPath queryForContainer(IContainer initialSelection, String msg, String title) {
    ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), initialSelection, true, msg);
    if (title != null) {
      dialog.setTitle(title);
    }
    dialog.showClosedProjects(false);
    dialog.open();
    Object[] result = dialog.getResult();
    if (result == null || result.length != 1) {
      return null;
    }
    return (IPath) result[0];
  }

  /**
   * The workspace root path is accepted directly. Any other path must pass workspace validation as
   * a folder, project or root path, and if it fails the method returns null.
   */
  private IPath getContainerFullPath() {
    IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();

    IPath testPath = getDownloadFolderAbsolutePath();

    if (testPath.equals(workspace.getRoot().getFullPath())) {
      return testPath;
    }

    IStatus result = workspace.validatePath(testPath.toString(), IResource.FOLDER | IResource.PROJECT | IResource.ROOT);
    if (result.isOK()) {
      return testPath;
    }

    return null;
  }

  /**
   * Empty text gives an empty path. Otherwise the text is made absolute, so "proj/dl" becomes
   * "/proj/dl" for the workspace lookups.
   */
  private IPath getDownloadFolderAbsolutePath() {
    String path = _containerNameField.getText();
    if (StringUtil.isEmpty(path)) {
      return new Path("");
    }
    return new Path(path).makeAbsolute();
  }

  // ----------------------------------------------------------------------------------------------

  public void setDefaultProject(long projId) {
    // Selects the project whose ID matches. When nothing matches and there is exactly one project,
    // that project is chosen anyway at combo index 1. In every other case the placeholder is
    // selected. For example, with projects [A with ID 7] and projId 3 there is no match, so A is
    // still selected.
    if (_alerProjects != null) {
      for (ProjectEntity pe : _alerProjects) {
        if (pe.getID() == projId) {
          int index = _alerProjectCombo.indexOf(pe.getName());
          // Combo items were added from the same array, so a matching project's name should always
          // be present.
          assert index != -1;
          _alerProjectCombo.select(index);
          _defaultProject = pe;
          return;
        }
      }

      if (_alerProjects.length == 1) {
        _alerProjectCombo.select(1);
        _defaultProject = _alerProjects[0];
        return;
      }
    }
    // This is reached when the project query produced no array, or when several projects exist and
    // none matched.
    _alerProjectCombo.select(0);
    _defaultProject = null;
  }

  public ProjectEntity getRepositoryProject() {
    return _defaultProject;
  }
  
  // ----------------------------------------------------------------------------------------------
  private class DownloadArtifactsLabelProvider extends LabelProvider implements ITableLabelProvider {
    /**
     * Only name cells of repository artifacts get an icon, chosen by whether the artifact is
     * downloadable; every other cell has none.
     */
    public Image getColumnImage(Object element, int columnIndex) {
      if (columnIndex == 0 && element instanceof RepositoryArtifact) {
        RepositoryArtifact ra = (RepositoryArtifact) element;
        return ra.getDownloadableState() == Artifact.DownloadableState.DOWNLOADABLE ? AlCommonPlugin.Images.DOWNLOADABLE_ARTIFACT_ICON.getImage() : AlCommonPlugin.Images.NON_DOWNLOADABLE_ARTIFACT_ICON.getImage();
      }
      return null;
    }

    public String getColumnText(Object element, int columnIndex) {
      if (element == null) {
        return "null element";
      }
      if (element instanceof RepositoryArtifact) {
        RepositoryArtifact ra = (RepositoryArtifact) element;
        switch(columnIndex) {
        case 0: return ra.getName();
        case 1: 
          // The URI column prefers the relative URI and falls back to the download URI when the
          // relative one is empty.
          String uri = ra.getRelativeURI();
          return StringUtil.isEmpty(uri) ? ra.getDownloadURI() : uri;
        default: return "";
        }
      }
      
      // Elements that are not repository artifacts show their toString in every column.
      return element.toString();
    }
  }

  // ----------------------------------------------------------------------------------------------
  private class DownloadArtifactsContentProvider implements IStructuredContentProvider  {
    /**
     * Accepts either a plain list or a coupling. A coupling whose artifact set is null or empty
     * yields no rows, and so does any other input.
     */
    public Object[] getElements(Object input) {
      if (input instanceof List) {
        return ((List<?>) input).toArray();
      }

      if (input instanceof AssetArtifactCoupling) {
        AssetArtifactCoupling aac = (AssetArtifactCoupling) input; 
        Set<RepositoryArtifact> artifacts = aac.getArtifacts();
        if (artifacts != null && artifacts.size() > 0) {
          return artifacts.toArray();
        }
      }

      return new Object[0];
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public void dispose() {
    }
  }
}
