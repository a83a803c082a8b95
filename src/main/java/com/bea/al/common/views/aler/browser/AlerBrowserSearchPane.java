/*
 * Builds and drives the search form of a repository browser: a keyword box, asset-type and
 * registration-status drop-downs, a checkbox tree of categorizations and a filter table pane, plus
 * search, clear, connect and refresh-metadata buttons. Each change of the connection configuration
 * reaches setWidgetData, which refills the asset-type list and tree from the endpoint's repository
 * types and enables or disables the controls. Pressing search reads every widget into query terms
 * through getQueryCriteriaList, ANDs them into one group, runs the query in the container's
 * runnable context and passes the resulting assets to the container. buildSearchPane must run
 * before setFocus, setQueryCriteriaIsValid or connectionConfigurationChanged, because they use the
 * widgets it creates; it also registers this pane as a preference listener, which dispose removes.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.AlCommonPlugin.Images;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.RefreshAlerMetadataButton;
import com.bea.al.common.views.aler.actions.NewAlerConnectionAction;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.IAlerPreferenceChangeListener;
import com.bea.al.common.views.aler.widgets.CheckboxTreeViewerListener;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.plugin.aler30.query.ConsumableServicesCriteria;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.AssetTypeEntity;
import com.bea.sync.repmodel.entity.CategorizationEntity;
import com.bea.sync.repmodel.entity.CategorizationTypeEntity;
import com.bea.sync.repmodel.query.QueryCriteria;
import com.bea.sync.repmodel.query.QueryCriteriaCategorizationTerm;
import com.bea.sync.repmodel.query.QueryCriteriaGeneralTerm;
import com.bea.sync.repmodel.query.QueryCriteriaGroup;
import com.bea.sync.repmodel.query.QueryCriteriaGroup.Qualifier;
import com.bea.sync.repmodel.query.QueryCriteriaTerm;
import com.bea.sync.repmodel.query.QueryCriteriaTerm.Key;
import com.bea.sync.repmodel.query.QueryCriteriaTerm.Operator;
import com.bea.sync.repmodel.query.QueryCriteriaTerm.RegistrationStatus;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.sync.repmodel.rep.RepositoryTypes;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * This encapsulates the GUI elements and logic that make up the 
 * search query criteria of the ALER browser.
 */
public class AlerBrowserSearchPane implements IAlerPreferenceChangeListener {
    
    /**
     * Loads the localized strings for the labels, prompts and tooltips below; it is static, so all
     * instances share it.
     */
    private static final ResourceLoader _resourceLoader = 
        new ResourceLoader(AlerBrowserSearchPane.class);
    
    /**
     * Placeholder text for the keyword box. The focus listener and getKeywordCriteria both compare
     * against it, so the placeholder itself never becomes a search term.
     */
    private static final String DEFAULT_KEYWORD_MSG = 
        _resourceLoader.resource("keyword-prompt");
    
    /**
     * The four fixed asset-type entries are matched by text in getAssetTypeCriteria before any
     * other check. A repository asset type whose name equalled one of these prompts would
     * therefore be handled as the prompt, not as an asset type.
     */
    private static final String DEFAULT_ASSET_TYPE_ITEM = 
        _resourceLoader.resource("all-asset-types-prompt");
    
    private static final String SYNC_ASSETS_TYPE_ITEM = 
        _resourceLoader.resource("sync-asset-types-prompt");
    
    private static final String NON_SYNC_ASSETS_TYPE_ITEM = 
        _resourceLoader.resource("non-sync-asset-types-prompt");
    
    private static final String DEFAULT_REGISTRATION_STATUS_ITEM = 
        _resourceLoader.resource("any-reg-status-prompt");
    
    private static final String CONSUMABLE_ASSETS_TYPE_ITEM = 
        _resourceLoader.resource("consumable-assets-prompt");
    
    /**
     * Compared against the entity source info key: equal for the sync entry, not equal for the
     * non-sync entry.
     */
    private static final String SYNC_ASSET_TYPE_VALUE = "ALSync";
    
    private Text _keywordText;
    /**
     * Rebuilt on each connection change by setWidgetData: the four fixed prompts first, then the
     * repository asset type names in name order.
     */
    private CCombo _assetTypeCombo; 
    private CCombo _registationStatusCombo;
    /**
     * Its input is the RepositoryTypes object while connected and an empty string otherwise; the
     * content provider returns no rows for anything that is not RepositoryTypes.
     */
    private CheckboxTreeViewer _catTreeViewer;
    private Button _srchButton, _clearButton, _connectButton;
    /**
     * Created in buildSearchPane after the viewer; clearAllQueryCriteria checks it for null
     * because it does not exist before the pane is built.
     */
    private CheckboxTreeViewerListener _treeViewerListener;
    
    private RefreshAlerMetadataButton _refreshMetadataButton;
    /**
     * Created together with this object and given this pane; its widgets are built only when
     * buildTableViewer is called in buildSearchPane.
     */
    private QueryFilterTablePane _queryFilterTablePane = new QueryFilterTablePane(this);
    
    /**
     * Supplies the runnable context for queries and receives new results or a request to clear
     * them; it is set once and never null.
     */
    private final ISearchPaneContainer _searchPaneContainer;
    
    /**
     * An IllegalArgumentException will be thrown if the <code>cont</code> is null.
     */
    public AlerBrowserSearchPane(ISearchPaneContainer cont) {
        // Fails at construction so later calls never need to check the container for null.
        if (cont == null) {
            throw new IllegalArgumentException("The search pane container cannot be null");
        }
        _searchPaneContainer = cont;
    }
    
    public void dispose() {
        // Unregisters first so later preference changes do not reach widgets that are being
        // disposed, then disposes the filter table pane.
        AlerPreferences.get().removePreferenceChangeListener(this);
        _queryFilterTablePane.dispose();
    }
    
    public void setFocus() {
        // Makes Enter in the shell press the search button; this needs buildSearchPane to have
        // created the button first.
        _srchButton.getShell().setDefaultButton(_srchButton);    
    }
    
    public void connectionConfigurationChanged(AlerPreferences.AlerConnectionConfiguration config) {
        assert config != null;
        // Refreshes every widget for the new configuration; it throws if buildSearchPane has not
        // run, since the widgets are still null.
        setWidgetData(config);
    }
    
    /**
     * Sets up all of the GUI controls in a new search pane inside
     * <code>contentPane</code> so that they are displayed in the container.
     * 
     * @param contentPane the pane that the search pane will be added to.
     * @return returns the search pane composite.
     */
    public Composite buildSearchPane(final Composite contentPane) {
        
        // Two equal columns filled in creation order: topPane spans both, then the categorization
        // label and the additional-criteria composite share a row, and the tree created later
        // takes the next cell.
        final Composite srchPane = new Composite(contentPane, SWT.NONE); 
        GridLayout gl = new GridLayout(2, true);
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.horizontalSpacing = 15;
        srchPane.setLayout(gl);
        srchPane.setBackground(ColorConstants.white);
        
        Composite topPane = new Composite(srchPane, SWT.NONE);
        topPane.setBackground(ColorConstants.white);
        // Nine columns so the top row's controls sit on a single line, left to right in creation
        // order.
        gl = new GridLayout(9, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        topPane.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.horizontalSpan = 2;
        topPane.setLayoutData(gd);
        
        Label queryTermsLabel = new Label(topPane, SWT.NONE);
        queryTermsLabel.setBackground(ColorConstants.white);
        queryTermsLabel.setText(_resourceLoader.resource("query-terms-label"));
        gd = new GridData();
        queryTermsLabel.setLayoutData(gd);

        _keywordText = new Text(topPane, SWT.BORDER);
        _keywordText.setText(DEFAULT_KEYWORD_MSG);
        gd = new GridData();
        gd.widthHint = 120;
        _keywordText.setLayoutData(gd);
        // Clears the placeholder on first focus so typing does not append to it. Nothing restores
        // it when focus is lost; only clearAllQueryCriteria puts it back.
        _keywordText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent fe) {
                if (_keywordText.getText().equals(DEFAULT_KEYWORD_MSG)) {
                    _keywordText.setText("");
                }
            }
            public void focusLost(FocusEvent fe) {}
        });

        // Left empty here; setWidgetData adds its entries below, after the tree exists.
        _assetTypeCombo = new CCombo(topPane, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.FLAT | SWT.BORDER); 
        _registationStatusCombo = new CCombo(topPane, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.FLAT | SWT.BORDER);
        // Index 0 is the any-status prompt, which produces no term. getRegistrationStatusCritreia
        // matches these exact three texts.
        _registationStatusCombo.add(DEFAULT_REGISTRATION_STATUS_ITEM);
        _registationStatusCombo.add(RegistrationStatus.REGISTERED.getDisplayName());
        _registationStatusCombo.add(RegistrationStatus.UNREGISTERED.getDisplayName());
        _registationStatusCombo.select(0);
        
        _srchButton = new Button(topPane, SWT.PUSH);
        _srchButton.setImage(Images.ALER_SEARCH_IMAGE.getImage());
        _srchButton.setToolTipText(_resourceLoader.resource("perform-query-tool-tip"));
        // The search runs only when the stored configuration is connected; in any other state the
        // press does nothing. A busy connection shows a dialog instead of a query.
        _srchButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                final AlerPreferences.AlerConnectionConfiguration connectionConfiguration = 
                    AlerPreferences.get().getConnectionConfiguration();
                assert connectionConfiguration != null;
                
                if (connectionConfiguration.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected) {
                    try {
                        assert connectionConfiguration.getEndpoint() != null;
                    
                        doInvokeQuery(connectionConfiguration.getEndpoint());
                    }
                    catch (AlerPreferences.ConnectionBusyException cbe) {
                        AlerUtil.showAlerConnectionBusyDialog();
                    }
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) { }
        });
        
        _clearButton = new Button(topPane, SWT.PUSH);
        _clearButton.setImage(Images.ALER_CLEAR_SEARCH_IMAGE.getImage());
        _clearButton.setToolTipText(_resourceLoader.resource("clear-query-criteria-tool-tip-text"));
        _clearButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                clearAllQueryCriteria();
            }
            public void widgetDefaultSelected(SelectionEvent e) { }
        });
        
        // Add a label so that _connectButton is right justified.
        Label label = new Label(topPane, SWT.NONE);
        label.setBackground(ColorConstants.white);
        // Grabs the spare horizontal space so the buttons created after it are pushed to the right
        // edge.
        label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        _connectButton = new Button(topPane, SWT.PUSH);
        _connectButton.setImage(Images.ALER_CONNECT_ICON.getImage());
        _connectButton.setToolTipText(_resourceLoader.resource("connect-to-aler-tool-tip"));
        _connectButton.addSelectionListener(new SelectionListener() {
            // Opens the new-connection action only when not connected. setConnectionConfig also
            // disables this button while connected, so the check covers presses that arrive
            // anyway.
            public void widgetSelected(SelectionEvent e) {
                final AlerPreferences.AlerConnectionConfiguration connectionConfiguration = 
                    AlerPreferences.get().getConnectionConfiguration();
                assert connectionConfiguration != null;
                
                if (connectionConfiguration.getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected) {
                    NewAlerConnectionAction action = new NewAlerConnectionAction();
                    action.run();
                }
            }

            public void widgetDefaultSelected(SelectionEvent e) { }
        });
        
        _refreshMetadataButton = new RefreshAlerMetadataButton() {

            // Re-reads the current configuration and reruns setWidgetData, which rebuilds the
            // asset types and the tree from the endpoint. The assertion holds because
            // setConnectionConfig enables this button only while connected.
            protected void refreshMetadata() {
                final AlerPreferences.AlerConnectionConfiguration connectionConfiguration = 
                    AlerPreferences.get().getConnectionConfiguration();
                
                assert connectionConfiguration != null;
                assert connectionConfiguration.getConnectionStatus() == 
                    AlerPreferences.ConnectionStatus.Connected;
                
                setWidgetData(connectionConfiguration);
            }
        };
        _refreshMetadataButton.createControl(topPane);

        Composite catComp = new Composite(srchPane, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        catComp.setLayout(gl);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.horizontalIndent = 6;
        catComp.setLayoutData(gd);
        final Label categorizationsLabel = new Label(catComp, SWT.NONE);
        categorizationsLabel.setText(_resourceLoader.resource("categorizations-label"));
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = SWT.CENTER;
        gd.horizontalIndent = 10;
        categorizationsLabel.setLayoutData(gd);
        // Show the label text as a tooltip when the label is cut off.
        categorizationsLabel.addListener(SWT.MouseEnter, new Listener() {
            public void handleEvent(Event event) {
                // Passing SWT.DEFAULT for both sizes asks for the preferred size. For example, a label at
                // x=10 that wants 150 pixels in a parent 140 pixels wide ends at 160, which is not
                // less than 140, so the tooltip is shown.
                Point desiredSize = categorizationsLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                int desiredRightX = categorizationsLabel.getBounds().x + desiredSize.x;
                int availableRightX = categorizationsLabel.getParent().getClientArea().width;
                boolean fullyVisible = desiredRightX < availableRightX;
                categorizationsLabel.setToolTipText(fullyVisible ? null : categorizationsLabel.getText());
            }
        });
        
        // Holds the additional-criteria label and is passed to the filter table pane below as one
        // of its two parent composites.
        Composite addCritComp = new Composite(srchPane, SWT.NONE);
        gl = new GridLayout(3, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        addCritComp.setLayout(gl);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        addCritComp.setLayoutData(gd);

        Label criteriaLabel = new Label(addCritComp, SWT.NONE);
        criteriaLabel.setText(_resourceLoader.resource("additional-criteria-label"));
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.horizontalIndent = 10;
        criteriaLabel.setLayoutData(gd);

        // The tree is a direct child of srchPane, so its grid cell follows catComp and addCritComp
        // in the layout order.
        _catTreeViewer = getCategorizationTreeViewer(srchPane);
        
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = SWT.FILL;
        gd.horizontalIndent = 5;
        _catTreeViewer.getTree().setLayoutData(gd);
        
        // One listener receives both expand/collapse and check events. getCategorizationCriteria
        // reads the expanded and grayed states it maintains, and clearAllQueryCriteria hands
        // unchecking to it.
        _treeViewerListener = new CheckboxTreeViewerListener(_catTreeViewer);
        _catTreeViewer.addTreeListener(_treeViewerListener);
        _catTreeViewer.addCheckStateListener(_treeViewerListener);
       
        // Runs after the tree is created, so whatever it adds to srchPane lands in the grid cells
        // that follow the tree.
        _queryFilterTablePane.buildTableViewer(addCritComp, srchPane);
                    
        // Fills the widgets from the current configuration before registering, so the first state
        // shown matches the preferences; later changes arrive through
        // connectionConfigurationChanged.
        setWidgetData(AlerPreferences.get().getConnectionConfiguration());
        AlerPreferences.get().addPreferenceChangeListener(this);
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp(srchPane, "com.bea.al.common.aler_access_search_view_context");   
        
        return srchPane;
    }
    
    /**
     * The filter table calls this after each change of its rows and after each connection
     * change, once setConnectionConfig has run.
     */
    public void setQueryCriteriaIsValid(final boolean isValid) {
        _srchButton.setEnabled(isValid);
    }
    
    /**
     * The combo is emptied first, so a failed fetch leaves only the four prompts. Control states
     * and the filter table are always updated at the end, even after a caught failure. When not
     * connected the combo stays empty, and setConnectionConfig then disables both the combo and
     * the search button.
     */
    private void setWidgetData(AlerPreferences.AlerConnectionConfiguration config) {
        assert config != null;
        
        _assetTypeCombo.removeAll();

        if (config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected) {
            addStandardAssetTypeEntries();
            
            try {
                ALER30Endpoint alerEndpoint = config.getEndpoint();
                assert alerEndpoint != null;

                RepositoryTypes types = alerEndpoint.getRepositoryTypes();
                assert types != null;

                // Sort the asset types how we want them.
                TreeSet<AssetTypeEntity> sortedSet = new TreeSet<AssetTypeEntity>(new Comparator<AssetTypeEntity>() {
                    public int compare(AssetTypeEntity o1, AssetTypeEntity o2) {
                        assert o1 != null;
                        assert o2 != null;

                        return o1.getName().compareTo(o2.getName());
                    }
                });

                for (AssetTypeEntity ate :  types.getAllAssetTypes()) {
                    sortedSet.add(ate);
                }

                // Populate the asset type list with the sorted ATEs.
                for (AssetTypeEntity ate :  sortedSet) {
                    _assetTypeCombo.add(ate.getName());
                }

                // Setting the input makes the content provider's getElements read the
                // categorization types from the same RepositoryTypes object.
                _catTreeViewer.setInput(types);
            }
            catch (InternalFailureException ife) {
                // Internal failures are only logged, connection loss shows a lost-connection
                // dialog, and a busy connection shows a busy dialog; in each case the method
                // continues to setConnectionConfig.
                LoggingService.logException(AlCommonPlugin.getDefault(), ife);
            }
            catch (ConnectionException ife) {
                AlerUtil.showConnectionLostDialog(ife);
            }
            catch (AlerPreferences.ConnectionBusyException cbe) {
                AlerUtil.showAlerConnectionBusyDialog();
            }
        }
        else { // Not connected.
            // An empty-string input makes getElements return no rows, so the tree is cleared. Old
            // results are also cleared, so none remain from a closed connection.
            _catTreeViewer.setInput("");
            _searchPaneContainer.clearQueryResults();
        }
        
        setConnectionConfig(config);
        _queryFilterTablePane.setWidgetData(config);
    }

    private void addStandardAssetTypeEntries() {
        _assetTypeCombo.add(DEFAULT_ASSET_TYPE_ITEM);
        _assetTypeCombo.add(SYNC_ASSETS_TYPE_ITEM);
        _assetTypeCombo.add(NON_SYNC_ASSETS_TYPE_ITEM);
        _assetTypeCombo.add(CONSUMABLE_ASSETS_TYPE_ITEM);

        // Selects the all-types prompt, which getAssetTypeCriteria turns into no term at all.
        _assetTypeCombo.select(0);
    }

    /**
     * Filter table terms come first, followed by keyword, asset type, registration status and
     * categorization terms; null or empty results are skipped. For example, keyword order with
     * Registered selected and nothing else gives two terms. An empty list means no criteria were
     * given.
     */
    protected List<QueryCriteria> getQueryCriteriaList() {
        // All of the different criteria are ANDed together.

        QueryCriteriaTerm keywordCriteria = getKeywordCriteria();
        QueryCriteria assetTypeCriteria = getAssetTypeCriteria();
        QueryCriteriaTerm registrationStatusCriteria = getRegistrationStatusCritreia();
        List<QueryCriteriaTerm> categorizationCriteria = getCategorizationCriteria();

        List<QueryCriteria> subCriteria = new ArrayList<QueryCriteria>();
        subCriteria.addAll(_queryFilterTablePane.getQueryCriteriaTerms());

        if (keywordCriteria != null) {
            subCriteria.add(keywordCriteria);
        }
        if (assetTypeCriteria != null) {
            subCriteria.add(assetTypeCriteria);
        }
        if (registrationStatusCriteria != null) {
            subCriteria.add(registrationStatusCriteria);
        }
        if (categorizationCriteria != null && categorizationCriteria.size() > 0) {
            subCriteria.addAll(categorizationCriteria);
        }

        return subCriteria;
    }
    
    /**
     * @param alerEndpoint The ALER endpoint to use when invoking the query.
     */
    private void doInvokeQuery(final ALER30Endpoint alerEndpoint) {
        // The runnable runs on the calling UI thread, which lets it open dialogs and read widgets
        // directly.
        assert alerEndpoint != null;
        final IRunnableContext rc = _searchPaneContainer.getRunnableContext();
        assert rc != null;
        
        final IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                // UNKNOWN total work gives an indeterminate progress indicator, because the query
                // reports no steps.
                monitor.beginTask(_resourceLoader.resource("querying-aler-msg"), IProgressMonitor.UNKNOWN);

                List<QueryCriteria> subCriteria = getQueryCriteriaList();

                try {
                    // With no criteria, the user must confirm a query for all assets. On No it
                    // returns with no query. On Yes a single name term built from an empty string
                    // is added, so the AND group has one member.
                    if (subCriteria.size() == 0) {
                        if (!DialogService.showYesNoDialog(_resourceLoader.resource("query-status-dlg-title"), 
                                _resourceLoader.resource("query-for-all-assets-prompt"))) {
                            return;
                        }
                        subCriteria.add(QueryCriteriaTerm.Factory.newInstance(Key.NAME, 
                                Operator.LIKE, ""));
                    }

                    // Every criterion must match, since all sub-criteria are joined with AND.
                    QueryCriteriaGroup group = 
                        QueryCriteriaGroup.Factory.newInstance(subCriteria, Qualifier.AND);
                    AssetEntity[] qr = alerEndpoint.queryAssets(group);
                    _searchPaneContainer.newQueryResults(qr);
                }
                catch (ConnectionException ce) {
                    // Connection loss shows its own dialog. Any other failure shows an error
                    // dialog with the exception and is logged. The finally block closes the
                    // monitor on every path, including the early return after No.
                    AlerUtil.showConnectionLostDialog(ce);
                    return;
                }
                catch (Exception x) {
                    DialogService.showErrorDialog(_resourceLoader.resource("query-error-msg", x));
                    LoggingService.logException(AlCommonPlugin.getDefault(), x);
                    return;
                }
                finally {
                    monitor.done();
                }
            }
        };

        try {
            // fork false runs the query in this thread and cancelable true allows cancelling. A
            // cancel that ends in InterruptedException is ignored; other failures are wrapped in
            // InvocationTargetException and logged.
            rc.run(false, true, runnable);            
        }
        catch (InvocationTargetException ite) {
            LoggingService.logException(AlCommonPlugin.getDefault(), ite);
        }
        catch (InterruptedException ie) {
        }
    }
    
    private void setConnectionConfig(AlerPreferences.AlerConnectionConfiguration config) {
        // Inputs and the search, clear and refresh buttons follow the connected state; the connect
        // button takes the opposite state, so exactly one of connect and search starts enabled.
        boolean isConnected = 
            config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected;

        _keywordText.setEnabled(isConnected);
        _assetTypeCombo.setEnabled(isConnected);
        _registationStatusCombo.setEnabled(isConnected);
        _clearButton.setEnabled(isConnected);
        _srchButton.setEnabled(isConnected);
        _connectButton.setEnabled(!isConnected);
        _refreshMetadataButton.setEnabled(isConnected);
    }
    
    private void clearAllQueryCriteria() {
        // Restores every widget to the value that yields no term: index 0 in both combos and the
        // placeholder in the keyword box. The tree and filter table clear their own state.
        _assetTypeCombo.select(0);
        _keywordText.setText(DEFAULT_KEYWORD_MSG);
        _registationStatusCombo.select(0);
        
        if (_treeViewerListener != null) {
            _treeViewerListener.clearAllQueryCriteria();
        }
        
        _queryFilterTablePane.clearAllQueryCriteria();
    }

    /**
     * A checked type node stands for all of its categorizations only while it is collapsed and not
     * grayed. Otherwise only the children that are checked one by one count.
     */
    private List<QueryCriteriaTerm> getCategorizationCriteria() {
        // Example: a collapsed, ungrayed, checked type Region with categorizations East and West
        // yields two EQ terms, one per categorization. If Region is expanded, only the children
        // checked one by one add terms.
        List<QueryCriteriaTerm> allTerms = new ArrayList<QueryCriteriaTerm>();

        // If any of the top-level nodes are selected and are collapsed
        // then they are considered to be selected so that all the children
        // are included.
        for (Object selection : _catTreeViewer.getCheckedElements()) {
            if (selection instanceof CategorizationTypeEntity) {
                // Only add the query terms if the element is collapsed.
                if (!_catTreeViewer.getExpandedState(selection) && !_catTreeViewer.getGrayed(selection)) {
                    CategorizationTypeEntity cte = (CategorizationTypeEntity)selection;
                    for (CategorizationEntity ce : cte.getCategorizations()) {
                        allTerms.add(newQueryCriteriaCategorizationTerm(ce));
                    }
                }
            }
            else if (selection instanceof CategorizationEntity) {
                CategorizationEntity ce = (CategorizationEntity)selection;
                allTerms.add(newQueryCriteriaCategorizationTerm(ce));
            }
            else {
                // Only types and categorizations are expected, matching the two kinds the content
                // provider returns.
                assert false: "Unknown type of item for categorization viewer";
            }
        }

        return allTerms;
    }
    
    private QueryCriteriaTerm newQueryCriteriaCategorizationTerm(CategorizationEntity ce) {
        // Builds the term from the internal names of the type and the categorization, not from the
        // display names shown in the tree.
        return QueryCriteriaCategorizationTerm.Factory.newInstance(
                                                                ce.getType().getName(), 
                                                                Operator.EQ,
                                                                ce.getName());
    }
    
    private QueryCriteriaTerm getKeywordCriteria() {
        // Only create a keyword term if the text is not the default keyword
        // message and not empty (whitespace).
        String keywordText = _keywordText.getText().trim();
        // Trimming means text of only whitespace gives no term, and surrounding spaces are
        // removed, so "  order  " searches for order.
        if (!StringUtil.isEmpty(keywordText) && 
                !keywordText.equals(DEFAULT_KEYWORD_MSG)) {
            return QueryCriteriaGeneralTerm.Factory.newInstance(keywordText);
        }
        else {
            return null;
        }
    }
    
    private QueryCriteria getAssetTypeCriteria() {
        // Reads the text of the selected entry. The combo is read-only, so that text is always one
        // of the entries added in setWidgetData.
        String atItem = _assetTypeCombo.getItem(_assetTypeCombo.getSelectionIndex());

        if (atItem.equals(DEFAULT_ASSET_TYPE_ITEM)) {
            return null;
        }
        else if (atItem.equals(SYNC_ASSETS_TYPE_ITEM)) {
            return QueryCriteriaTerm.Factory.newInstance(Key.ENTITY_SOURCE_INFO,
                    Operator.EQ, SYNC_ASSET_TYPE_VALUE);
        }
        else if (atItem.equals(NON_SYNC_ASSETS_TYPE_ITEM)) {
            return QueryCriteriaTerm.Factory.newInstance(Key.ENTITY_SOURCE_INFO,
                    Operator.NEQ, SYNC_ASSET_TYPE_VALUE);
        }
        else if (atItem.equals(CONSUMABLE_ASSETS_TYPE_ITEM)) {
            return ConsumableServicesCriteria.Factory.newInstance();
        }
        else {
            // Any other entry came from the repository's asset type names, so it is matched
            // exactly against the asset type key.
            return QueryCriteriaTerm.Factory.newInstance(Key.ASSET_TYPE, 
                Operator.EQ, atItem);
        }
    }
    
    private QueryCriteriaTerm getRegistrationStatusCritreia() {
        // Compares display names. Any entry that is neither the prompt nor Registered is treated
        // as Unregistered, which covers the third and last entry.
        String rsItem = _registationStatusCombo.getItem(_registationStatusCombo.getSelectionIndex());
        if (rsItem.equals(DEFAULT_REGISTRATION_STATUS_ITEM)) {
            return null;
        }
        else if (rsItem.equals(RegistrationStatus.REGISTERED.getDisplayName())) {
            return QueryCriteriaTerm.Factory.newInstance(RegistrationStatus.REGISTERED);
        }
        else {
            return QueryCriteriaTerm.Factory.newInstance(RegistrationStatus.UNREGISTERED);
        }
    }

    
    private CheckboxTreeViewer getCategorizationTreeViewer(Composite srchPane) {
        // SWT.CHECK gives every row a checkbox. ViewerSorter orders rows by their label text, so
        // the tree is shown sorted by display name whatever order getElements returns.
        Tree tree = new Tree(srchPane, SWT.BORDER | SWT.CHECK);
        CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(tree);
        treeViewer.setContentProvider(new CategorizationContentProvider());
        treeViewer.setLabelProvider(new CategorizationLabelProvider());
        treeViewer.setSorter(new ViewerSorter());    
        
        return treeViewer;
    }
    
    /**
     * Content provider for categorizations.
     */
    private class CategorizationContentProvider implements ITreeContentProvider {
        
        public CategorizationContentProvider() { }

        public Object[] getChildren(Object element) {
            // Only types have children, so the tree is two levels deep: types, and their
            // categorizations as leaves.
            if (element instanceof CategorizationTypeEntity) {
                CategorizationTypeEntity cte = (CategorizationTypeEntity)element;
                return cte.getCategorizations().toArray();
            }
            else {
                return new Object[0];
            }
        }

        public Object getParent(Object element) {
            if (element instanceof CategorizationEntity) {
                CategorizationEntity entity = (CategorizationEntity)element;
                // A categorization's parent is its super categorization when it has one, otherwise
                // its type; all other elements have no parent.
                CategorizationEntity entityPar = entity.getSuper();
                if (entityPar != null) {
                    return entityPar;
                }
                return entity.getType();
            }
            else {
                return null;
            }
        }

        public boolean hasChildren(Object element) {
            // Agrees with getChildren, so no expand arrow appears for a node that would show
            // nothing.
            if (element instanceof CategorizationTypeEntity) {
                return ((CategorizationTypeEntity)element).getCategorizations().size() > 0;
            }
            else {
                return false;
            }
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Object[] getElements(Object inputElement) {
            // Only a RepositoryTypes input yields rows; any other input, such as the empty string
            // used when disconnected, falls through to an empty array.
            if (inputElement instanceof RepositoryTypes) {
                RepositoryTypes rt = (RepositoryTypes)inputElement;

                CategorizationTypeEntity[] catTypes;
                try {
                    catTypes = rt.getAllCategorizationTypes();
                    // Sort the categorization types.
                    TreeSet<CategorizationTypeEntity> sortedSet = 
                        new TreeSet<CategorizationTypeEntity>(new Comparator<CategorizationTypeEntity>() {
                            public int compare(CategorizationTypeEntity o1, CategorizationTypeEntity o2) {
                                assert o1 != null;
                                assert o2 != null;

                                return o1.getName().compareTo(o2.getName());
                            }
                        });
                    for (CategorizationTypeEntity cte : catTypes) {
                        // Only put in CategorizationTypeEntities that have 
                        // categorizations.
                        if (cte.getCategorizations().size() > 0) {
                            sortedSet.add(cte);
                        }
                    }
                    return sortedSet.toArray();
                }
                catch (RepositoryException rx) {
                    // On a repository failure it shows an error dialog, logs the exception and
                    // returns an empty array, so the tree shows nothing.
                    DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(rx));
                    LoggingService.logException(AlCommonPlugin.getDefault(), rx);
                } 
            }
            return new Object[0];            
        }
    }
    
    /**
     * Labels categorization types and categorizations.
     */
    private class CategorizationLabelProvider implements ILabelProvider {
        
        public CategorizationLabelProvider() { }

        public Image getImage(Object element) {
            return null;
        }

        public String getText(Object element) {
            // Shows display names, while query terms use the internal names.
            if (element instanceof CategorizationTypeEntity) {
                return ((CategorizationTypeEntity)element).getDisplayName();
            }
            else if (element instanceof CategorizationEntity) {
                return ((CategorizationEntity)element).getDisplayName();
            }
            else if (element != null) {
                return element.toString();
            }
            else {
                return "";
            }
        }

        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            // Returning false means no property change ever forces labels to be refreshed.
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }
    }
    
}
