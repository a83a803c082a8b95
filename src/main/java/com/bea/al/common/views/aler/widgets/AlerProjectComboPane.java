/*
 * Lets the user choose a namespace and a default repository project from the projects of the
 * current connection. The constructor captures the preference connection. createControl builds a
 * namespace field, a read-only project combo and an optional connect button, then fills the combo.
 * updateAlerProjectCombo reloads the combo from the connection's user projects. When the
 * connection is not Connected, only the placeholder entry is shown; on a connection or repository
 * error, the connection is closed and the subclass is told. A project id passed to
 * setDefaultProject is remembered and reapplied after each fetch. createControl must run before
 * the other public methods that touch widgets.
 */
package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.actions.NewAlerConnectionAction;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionBusyException;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class AlerProjectComboPane {

    public static final ResourceLoader      _resourceLoader      = new ResourceLoader(AlerProjectComboPane.class);

    /**
     * The placeholder is always combo item 0. It is matched by string equality, so a project with
     * the same name would be read as no project.
     */
    private static final String             NO_ALER_DEFAULT_PROJECT = _resourceLoader.resource("no-project-text");

    private AlerConnectionConfiguration     _connectionConfiguration = null;

    private CCombo                          _alerProjectCombo;

    private Text                       _alerNamespaceText;

    /**
     * Null when the placeholder is selected or no project matched.
     */
    private ProjectEntity                   _defaultProject      = null;

    /**
     * The projects from the most recent successful fetch; null until the first one.
     */
    private ProjectEntity[]                 _alerProjects        = null;

    /**
     * Updated by the namespace field's modify listener.
     */
    private String                          _defaultNamespace    = "";

    private Button                          _newConnectionButton = null;

    private final boolean                   _requiresConnectButton;

    private boolean                         _isConnected         = false;

    /**
     * -1 means no default project id has been requested.
     */
    private long                            _defaultAlerProjectId = -1;

    public static final int FIELD_WIDTH = 210;

    /**
     * Also called with null after a fetch error has closed the connection.
     */
    protected abstract void newConnectionEstablished(AlerConnectionConfiguration connection);

    /**
     * A no-op hook. It runs on every namespace edit, including those made through
     * setDefaultNamespace.
     */
    protected void namespaceHasBeenModified(String namespace)
    {

    }

    /**
     * Receives null when the placeholder entry is chosen.
     */
    protected abstract void projectDefaultHasBeenUpdated(ProjectEntity defaultProject);


    public AlerProjectComboPane(boolean requiresConnectButton) {
        _connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
        assert _connectionConfiguration != null;

        // This is a snapshot; the value only changes in setConnectionConfiguration or after a
        // fetch error.
        _isConnected = _connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected;
        _requiresConnectButton = requiresConnectButton;
    }

    /**
     * Adds label and field pairs straight into the given composite, so that composite should have
     * two columns; the connect button spans both.
     */
    public void createControl(Composite mainComposite)
    {
        // namespace label
        Label l = new Label(mainComposite, SWT.NONE);
        l.setText(_resourceLoader.resource("namespace-prompt"));
        GridData gd = new GridData();
        l.setLayoutData(gd);

        // namespace text box
        _alerNamespaceText = new Text(mainComposite, SWT.FLAT | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        _alerNamespaceText.setLayoutData(gd);

        _alerNamespaceText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                _defaultNamespace = _alerNamespaceText.getText();
                namespaceHasBeenModified(_defaultNamespace);
            }
        });

        // Aler Rep Project
        l = new Label(mainComposite, SWT.NONE);
        l.setText(_resourceLoader.resource("rep-project-label"));

        l.setToolTipText(_resourceLoader.resource("rep-project-tooltip"));
        gd = new GridData();
        l.setLayoutData(gd);

        // READ_ONLY limits the combo to the listed entries.
        _alerProjectCombo = new CCombo(mainComposite, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.FLAT | SWT.BORDER);
        _alerProjectCombo.setToolTipText(_resourceLoader.resource("rep-project-tooltip"));

        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = FIELD_WIDTH;
        _alerProjectCombo.setLayoutData(gd);
        _alerProjectCombo.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                _defaultProject = null;
                // The displayed name is mapped back to a project by the first name match, so of
                // two projects with the same name the earlier one wins.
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
                projectDefaultHasBeenUpdated(_defaultProject);
            }
        });

        // Buttons
        if (_requiresConnectButton) {
            _newConnectionButton = new Button(mainComposite, SWT.PUSH);
            _newConnectionButton.setText(_resourceLoader.resource("connect-to-repository-text"));
            gd = new GridData();
            gd.horizontalSpan = 2;
            _newConnectionButton.setLayoutData(gd);
            _newConnectionButton.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected(SelectionEvent e) {
                    // If the action yields null, nothing changes, because
                    // setConnectionConfiguration returns early.
                    NewAlerConnectionAction naca = new NewAlerConnectionAction();
                    naca.run();
                    setConnectionConfiguration(naca.getNewConnectionConfiguration());
                }
            });
        }

        // The combo is filled before enabling, and both depend on the connection state read in the
        // constructor.
        updateAlerProjectCombo();
        setEnabled(_isConnected);

        // The connect button is offered only while disconnected.
        if (_requiresConnectButton)
            _newConnectionButton.setEnabled(!_isConnected);
    }

    public void setEnabled(boolean enabled)
    {
        _alerNamespaceText.setEnabled(enabled);
        _alerProjectCombo.setEnabled(enabled);
    }


    private void updateAlerProjectCombo()
    {
        // The combo is rebuilt from scratch, with the placeholder at index 0.
        _defaultProject = null;
        _alerProjectCombo.removeAll();
        _alerProjectCombo.add(NO_ALER_DEFAULT_PROJECT);

        if (_connectionConfiguration != null
                && _connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected) {
            try {
                // Confirm the connection is active by fetching user projects
                _alerProjects = _connectionConfiguration.getEndpoint().getRepositoryReadInterface().getUserProjects();
                for (ProjectEntity p : _alerProjects) {
                    _alerProjectCombo.add(p.getName());
                }
                if(_defaultAlerProjectId != -1){
                    // Returns early so that select(0) below does not override the requested
                    // project.
                    setDefaultProject(_defaultAlerProjectId);
                    return;
                }
            }
            catch (ConnectionException ife) {
                // Assume that the connection is closed
                AlerPreferences.get().closeAlerConnection();
                // The configuration is re-read from preferences after closing, so later status
                // checks see the closed state.
                _connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
                _isConnected = false;
                // The subclass learns that the connection is gone by receiving null.
                newConnectionEstablished(null);
            }
            catch (RepositoryException ife) {
                // Assume that the connection is closed
                AlerPreferences.get().closeAlerConnection();
                _connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
                _isConnected = false;
                newConnectionEstablished(null);
            }
            catch (ConnectionBusyException cbe) {
                // The user is told; the combo keeps only the placeholder.
                AlerUtil.showAlerConnectionBusyDialog();
            }
        }
        // The placeholder is selected when not connected, after an error, or when no project id is
        // pending. A programmatic select does not fire the selection listener, so
        // projectDefaultHasBeenUpdated is not called here.
        _alerProjectCombo.select(0);
    }

    public void setConnectionConfiguration(AlerConnectionConfiguration config) {
        if(config == null)
            return;
        
        _connectionConfiguration = config;

        // The subclass is notified before the reload, so if the fetch then fails it receives this
        // configuration first and null afterwards.
        _isConnected = _connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected;

        if (_isConnected) {
            newConnectionEstablished(_connectionConfiguration);
        }

        updateAlerProjectCombo();

        if (_newConnectionButton != null) {
            _newConnectionButton.setEnabled(!_isConnected);
        }
    }

    public ProjectEntity getDefaultProject() {
        return _defaultProject;
    }

    public String getDefaultNamespace() {
        return _defaultNamespace;
    }


    public void setDefaultProject(long projId) {
        // The id is stored even when nothing matches, so it is reapplied on the next reload. For
        // example, setDefaultProject(42) before connecting selects the placeholder; after
        // connecting, a project with id 42 is selected.
        _defaultAlerProjectId = projId;
        if (_alerProjects != null) {
            for (ProjectEntity pe : _alerProjects) {
                if (pe.getID() == _defaultAlerProjectId) {
                    // The combo is searched by name, which finds the first entry with that name.
                    int index = _alerProjectCombo.indexOf(pe.getName());
                    assert (index != -1);
                    _alerProjectCombo.select(index);
                    _defaultProject = pe;
                    return;
                }
            }
        }
        _alerProjectCombo.select(0);
        _defaultProject = null;
    }


    public void setDefaultNamespace(String namespace) {
        // SWT's setText fires the modify listener, which updates _defaultNamespace and calls
        // namespaceHasBeenModified.
        _alerNamespaceText.setText(namespace);
    }

}
