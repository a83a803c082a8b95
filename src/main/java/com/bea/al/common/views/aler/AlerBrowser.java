package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.actions.LaunchFieldChooserAction;
import com.bea.al.common.views.aler.browser.AlerBrowserResultsPane;
import com.bea.al.common.views.aler.browser.AlerBrowserSearchPane;
import com.bea.al.common.views.aler.browser.ISearchPaneContainer;
import com.bea.al.common.views.aler.browser.WebBrowserHandler;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * View with a bottom tab folder. The first tab stacks the search and results panes, and the second
 * holds the project asset list. The view also supplies the selection that the property sheet
 * shows.
 */
public class AlerBrowser extends ViewPart implements ISearchPaneContainer
{
    public enum ActiveBrowserPane
    {
        SearchPane, ResultsPane
    }

    private static final ResourceLoader _resourceLoader = new ResourceLoader(
            AlerBrowser.class);

    public static final String VIEW_ID = "com.bea.al.common.views.aler.AlerBrowser";

    // this view id is here because we will typically switch to it when
    // showing asset details
    public static final String PROPERTIES_VIEW_ID = "org.eclipse.ui.views.PropertySheet";

    public static final String RELATIONSHIPS_VIEW_ID = "com.bea.al.common.views.aler.AlerRelationshipsView";

    private static final String ASSET_DETAILS_BROWSER_ID = "asset.details.browser.id";

    private AlerBrowserSearchPane _searchPane = new AlerBrowserSearchPane(this);
    private AlerBrowserResultsPane _resultsPane = new AlerBrowserResultsPane(
            this);

    private Composite _searchPaneComposite;
    private Composite _resultsPaneComposite;

    private Composite _stackLayoutPane;
    /**
     * StackLayout paints only topControl. Every change of topControl must be followed by layout()
     * on _stackLayoutPane, or the old pane stays visible.
     */
    final StackLayout _stackLayout = new StackLayout();

    private AssetListView _assetListViewer;

    private FigureCanvas _labelFigureCanvas;

    private WebBrowserHandler _webBrowserHandler;

    // create a tab folder and add the browser and asset list view
    private CTabFolder _mainPane;

    private DisplayAssetPropViewsButton _displayPropViewsButton;

    /**
     * This holds the inverse of the toggle button's selection, so the initial true matches an
     * unselected button.
     */
    private boolean _launchDetailsPaneBrowser = true;

    private Button _toggleDisplayBrowserButton;

    private Button _chooseColumnButton;

    private UnderlineLabel _srchLabel;

    private UnderlineLabel _resultsLabel;

    private IWebBrowser _webBrowser;

    /**
     * init the view.
     */
    @Override
    public void init(IViewSite site) throws PartInitException
    {
        // super.init must run first so the site is set before the selection provider is registered
        // on it.
        super.init(site);

        // add the selection provider so that other views - Search, Results,
        // Containment
        // and Relationships can participate in the property sheet view
        site.setSelectionProvider(_selectionProvider);

        // create and init
        _assetListViewer = new AssetListView(this);
    }

    /**
     * dispose the browser.
     */
    @Override
    public void dispose()
    {
        super.dispose();

        // Each helper is null-checked. _webBrowserHandler, for one, is only created in
        // createPartControl, which may never have run.
        if (_resultsPane != null)
            _resultsPane.dispose();
        if (_webBrowserHandler != null)
            _webBrowserHandler.dispose();
        if (_searchPane != null)
            _searchPane.dispose();
        if (_assetListViewer != null)
            _assetListViewer.dispose();
        // Listeners are dropped so the disposed view no longer holds references to them.
        _selectionProvider._listeners.clear();
    }

    /**
     * as part of integrating with the property sheet view, abtain the selection
     * provider and return it as the PropertySheetPage class.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class clazz)
    {
        // A new PropertySheetPage is returned on every request for this adapter.
        if (clazz == IPropertySheetPage.class)
            return new PropertySheetPage();
        return super.getAdapter(clazz);
    }

    // the selection provider for this view
    protected SelectionProvider _selectionProvider = new SelectionProvider();

    public ISelectionProvider getSelectionProvider()
    {
        return _selectionProvider;
    }

    public IWebBrowser getWebBrowser() throws PartInitException
    {
        IWorkbenchBrowserSupport bs = PlatformUI.getWorkbench()
                .getBrowserSupport();
        // The details browser is created lazily on first use and then reused.
        if (_webBrowser == null)
        {
            String assetDetailsText = _resourceLoader
                    .resource("asset-details-text");
            _webBrowser = bs
                    .createBrowser(0, ASSET_DETAILS_BROWSER_ID,
                            assetDetailsText, assetDetailsText);
        }
        return _webBrowser;
    }

    public void createPartControl(Composite parent)
    {
        // Tab order matters: the search/results tab comes first and the asset list second. The
        // search tab is selected at the end.
        _mainPane = new CTabFolder(parent, SWT.BOTTOM | SWT.BORDER | SWT.FLAT);

        // build the first default tab folder (i.e., SearchPane)
        CTabItem cti = new CTabItem(_mainPane, SWT.NONE);
        cti.setControl(buildNewBrowser(_mainPane));
        cti.setText(_resourceLoader.resource("search-tab-label"));

        // create main asset display tree view
        CTabItem cti1 = new CTabItem(_mainPane, SWT.NONE);
        Control mainControl = _assetListViewer.createPartControl(_mainPane,
                getViewSite());
        cti1.setControl(mainControl);
        cti1.setText(_resourceLoader.resource("project-assets-label"));
        _mainPane.setSelection(cti);
        // The handler is created last, after both tabs and their panes exist.
        _webBrowserHandler = new WebBrowserHandler(this);
    }

    public Composite getMainPane()
    {
        return _mainPane;
    }

    private Composite buildNewBrowser(CTabFolder ctp)
    {
        Composite contentPane = new Composite(ctp, SWT.NONE);

        // create the label line and add the links
        // add the new query for building the query, and ALER results if there
        // are any
        GridLayout gl = new GridLayout(4, false);
        // Four columns: the toolbar controls share the first row, and the stack pane spans all
        // four to sit on its own row below them.
        gl.marginLeft = 0;
        gl.marginRight = 0;

        contentPane.setLayout(gl);

        buildMainToolbar(contentPane);

        // add a composite to use for containing the 2 panes used to
        // build a query and display results and the default details pane.
        // use the stack layout to layer the panes one in front of the other
        // so that I can toggle the view into each depending on which label
        // is clicked (query-link or results-link)
        _stackLayoutPane = new Composite(contentPane, SWT.BORDER);
        _stackLayoutPane.setBackground(ColorConstants.white);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = GridData.FILL;
        gd.horizontalSpan = 4;
        _stackLayoutPane.setLayoutData(gd);

        // show the search pane layout as default
        _stackLayoutPane.setLayout(_stackLayout);
        _searchPaneComposite = _searchPane.buildSearchPane(_stackLayoutPane);
        // The search pane starts on top. This matches the label state below, where only the
        // results link is underlined.
        _stackLayout.topControl = _searchPaneComposite;

        // The results composite is built now but stays hidden until topControl is switched to it.
        _resultsPaneComposite = _resultsPane
                .getResultsPaneComposite(_stackLayoutPane);

        return contentPane;
    }

    /**
     * crreate ad toolbar. it contains: search result labels, and a toggle for
     * asset display (properties side panel or browser one).
     * @param contentPane
     */
    private void buildMainToolbar(Composite contentPane)
    {
        // add the label figure canvas used when working with the
        // ALER searching and results pages...
        // this is the label with the underline
        // consisting of labels: [new query] and [results] the as underline_label
        _labelFigureCanvas = new FigureCanvas(contentPane, SWT.NONE);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.horizontalIndent = 4;
        _labelFigureCanvas.setLayoutData(gd);

        Figure labelContents = new Figure();
        _labelFigureCanvas.setContents(labelContents);
        ToolbarLayout tl = new ToolbarLayout(true);
        tl.setSpacing(5);
        labelContents.setLayoutManager(tl);

        _srchLabel = new UnderlineLabel(_resourceLoader
                .resource("query-link-label"));
        // An underline marks the link to the pane that is not currently shown, that is, the one
        // the user can switch to.
        _srchLabel.setUnderline(false); // initially default is to show the
        // search pane
        labelContents.add(_srchLabel);
        _srchLabel.addMouseListener(new MouseListener.Stub()
        {
            public void mouseReleased(final MouseEvent me)
            {
                _srchLabel.setUnderline(false);
                _resultsLabel.setUnderline(true);
                // The search link shows the search pane; the underline flips to the results link.
                _stackLayout.topControl = _searchPaneComposite;
                _stackLayoutPane.layout();
                repaintLabels();
            }

        });

        _resultsLabel = new UnderlineLabel(_resourceLoader
                .resource("results-link-label"));
        _resultsLabel.setUnderline(true); // initially show the search
        // pane..
        labelContents.add(_resultsLabel);

        _resultsLabel.addMouseListener(new MouseListener.Stub()
        {
            public void mouseReleased(final MouseEvent me)
            {
                _srchLabel.setUnderline(true);
                _resultsLabel.setUnderline(false);
                // The results link shows the results pane; the underline flips to the search link.
                _stackLayout.topControl = _resultsPaneComposite;
                _stackLayoutPane.layout();
                repaintLabels();
            }
        });

        // add a tool button to display the
        // asset details view or a URL in a browser each time a selection is
        // made in a results pane
        _toggleDisplayBrowserButton = new Button(contentPane, SWT.TOGGLE);
        _toggleDisplayBrowserButton
                .setImage(AlCommonPlugin.Images.ALER_TOGGLE_BROWSER_DISPLAY_IMAGE
                        .getImage());
        _toggleDisplayBrowserButton
                .addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // The raw selection is passed on, and the stored flag is inverted inside
                        // setLaunchDetailsPaneBrowser.
                        setLaunchDetailsPaneBrowser(_toggleDisplayBrowserButton
                                .getSelection());
                    }
                });
        gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;
        _toggleDisplayBrowserButton.setLayoutData(gd);
        _toggleDisplayBrowserButton
                .setToolTipText(_resourceLoader
                        .resource("toggle-details-view-tool-tip"));

        // add a button for displaying the results - properties-overview,
        // properties-details, relationships and containment
        // views
        _displayPropViewsButton = new DisplayAssetPropViewsButton(getSite());
        // container of the details buttons
        _displayPropViewsButton.createControl(contentPane);

        // add the tool button that will permit the choice of a column
        // to display in the results pane
        _chooseColumnButton = new Button(contentPane, SWT.PUSH);
        _chooseColumnButton.setImage(AlCommonPlugin.Images.CHOOSE_COLUMN_IMAGE
                .getImage());
        gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;
        _chooseColumnButton.setLayoutData(gd);
        _chooseColumnButton.setToolTipText(_resourceLoader
                .resource("choose-column-tip"));
        _chooseColumnButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                LaunchFieldChooserAction fieldChooserAction = new LaunchFieldChooserAction(
                        _resultsPane);
                fieldChooserAction.run();
            }
        });
        // default to not visible
        _displayPropViewsButton.setVisible(false);
        _toggleDisplayBrowserButton.setVisible(false);
        _chooseColumnButton.setVisible(false);

    }

    /**
     * display results for the search. note that this will happen asynchronously.
     * @param results
     */
    public void newQueryResults(AssetEntity[] results)
    {
        // results must not be null, because results.length is read below. An empty array shows a
        // count of 0.
        _resultsPane.newQueryResults(results);

        // switch the browser layout to the results view
        _srchLabel.setUnderline(true);
        _resultsLabel.setUnderline(false);
        _stackLayout.topControl = _resultsPaneComposite;
        _stackLayoutPane.layout();
        repaintLabels();

        //display the number of returned results after the fact.
        Integer length = new Integer(results.length);
        displayResults(length);
    }

    private void displayResults(final Integer length)
    {
        Display display = Display.getDefault();
        if (display == null)
            return;

        // The status line is updated on the UI thread, at some later point after this call
        // returns.
        display.asyncExec(new Runnable()
        {
            public void run()
            {
                String results;
                // A null length writes an empty status message, which is how clearQueryResults
                // clears the count.
                if (length == null)
                {
                    results = "";
                }
                else 
                    results = _resourceLoader.resource("results", new Object[]
                            { length });
                    
                IActionBars bars = AlerBrowser.this.getViewSite().getActionBars();
                bars.getStatusLineManager().setMessage(results);
               
            }
        });
    }

    /**
     * reset the results pane to display an empty result set.
     */
    public void clearQueryResults()
    {
        // An empty array is passed rather than null, so the results pane always receives an array.
        _resultsPane.newQueryResults(new AssetEntity[0]);
        displayResults(null);
    }

    /* save the properties for the results display */

    public void setLaunchDetailsPaneBrowser(boolean buttonSelected)
    {
        // The stored flag is the inverse of the button. The asset list viewer, however, receives
        // the raw button state.
        _launchDetailsPaneBrowser = !buttonSelected; // invert the selection
        // this toggle button

        // set the toggle button into the assetListViewer and the browser
        // buttons.
        _assetListViewer.setLaunchDetailsPaneBrowser(buttonSelected);
        // The button is set explicitly so programmatic callers keep it in sync. When selected, it
        // shows the OFF image.
        _toggleDisplayBrowserButton.setSelection(buttonSelected);
        _toggleDisplayBrowserButton
                .setImage(!buttonSelected ? AlCommonPlugin.Images.ALER_TOGGLE_BROWSER_DISPLAY_IMAGE
                        .getImage()
                        : AlCommonPlugin.Images.ALER_TOGGLE_BROWSER_DISPLAY_OFF_IMAGE
                                .getImage());

    }

    // return to the caller if the browser of details pane should be launched by
    // the details buttons
    public boolean getLaunchDetailsPaneBrowser()
    {
        return _launchDetailsPaneBrowser;
    }

    private void repaintLabels()
    {
        Display display = Display.getDefault();
        if (display == null)
            return;

        display.asyncExec(new Runnable()
        {
            public void run()
            {
                // The runnable runs later, so the canvas may already be disposed by then.
                if (!_labelFigureCanvas.isDisposed())
                {
                    _labelFigureCanvas.redraw();
                    // if in results view, displays the display/properties
                    // buttons
                    boolean displayDetailButtons = (_stackLayout.topControl == _resultsPaneComposite);
                    _displayPropViewsButton.setVisible(displayDetailButtons);
                    if (_toggleDisplayBrowserButton != null
                            && !_toggleDisplayBrowserButton.isDisposed())
                        _toggleDisplayBrowserButton
                                .setVisible(displayDetailButtons);

                    _chooseColumnButton.setVisible(displayDetailButtons);

                }
            }
        });
    }

    public void setFocus()
    {
        // This is null until createPartControl has run.
        if (_mainPane != null)
            _mainPane.forceFocus();

        // update the property sheet to be one for this view.
        updatePropSheet(_selectionProvider.getSelection());
        // Focus is passed to the search pane only while it is the pane shown.
        if (_searchPaneComposite.isVisible())
            _searchPane.setFocus();

    }

    // updates the property view to whatever is passed in.
    public void updatePropSheet(final ISelection selection)
    {
        // Only a property sheet that is a PageBookView is updated, and the update is deferred to
        // the UI thread.
        IViewPart vp = getSite().getPage().findView(
                "org.eclipse.ui.views.PropertySheet");
        if (vp instanceof PageBookView)
        {
            final PageBookView ps = (PageBookView) vp;
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    // Select the selection in the overview
                    IPropertySheetPage psp = ps.getCurrentPage() instanceof IPropertySheetPage ? (IPropertySheetPage) ps
                            .getCurrentPage() : null;
                    // The property sheet may have no property sheet page (e.g. its message page
                    // while hidden); in that case there is nothing to update.
                    if (psp != null)
                        psp.selectionChanged(getSite().getPart(), selection);
                }
            });
        }
    }

    public IRunnableContext getRunnableContext()
    {
        return getSite().getWorkbenchWindow();
    }

    public class SelectionProvider implements ISelectionProvider
    {
        /**
         * IDENTITY compares listeners by reference, so adding the same instance twice registers it
         * once.
         */
        protected ListenerList _listeners = new ListenerList(
                ListenerList.IDENTITY);
        private ISelection _currentSelection = new StructuredSelection();

        public SelectionProvider()
        {

        }

        /**
         * A null listener is ignored rather than stored.
         */
        public void addSelectionChangedListener(ISelectionChangedListener listener)
        {
            if (listener != null)
            {
                _listeners.add(listener);
            }
        }

        /**
         * @return the _currentSelection
         */
        public ISelection getSelection()
        {
            return _currentSelection;
        }

        public void removeSelectionChangedListener(
                ISelectionChangedListener listener)
        {
            if (listener != null)
            {
                _listeners.remove(listener);
            }
        }

        /**
         * @param selection the _currentSelection to set
         */
        public void setSelection(ISelection selection)
        {
            // With no active workbench window, the selection is neither stored nor fired, so the
            // call has no effect at all.
            IWorkbenchWindow wbWin = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();
            if (wbWin != null)
            {
                this._currentSelection = selection;
                SelectionChangedEvent event = new SelectionChangedEvent(this,
                        selection);
                fireSelectionChanged(event);
            }
        }

        /*
         * notify each registered listener of the selection change.
         */
        public void fireSelectionChanged(final SelectionChangedEvent event)
        {
            // This is a snapshot, so listeners may add or remove listeners while being notified.
            Object[] listeners = _listeners.getListeners();
            for (Object listener : listeners)
            {
                final ISelectionChangedListener l = (ISelectionChangedListener) listener;
                // SafeRunnable handles an exception from one listener, so the remaining listeners
                // are still notified.
                SafeRunnable.run(new SafeRunnable()
                {
                    public void run()
                    {
                        l.selectionChanged(event);
                    }
                });
            }
        }

    }

    /**
     * return a grid layout containing zero widths, heights and margins
     * 
     * @return the zero height/width margined GridLayout
     */
    public static GridLayout newZeroMarginGridLayout(int numCols,
            boolean makeColumnsEqualWidth)
    {
        // Every spacing and margin is zeroed so that nested composites sit flush against their
        // parent.
        GridLayout gl = new GridLayout(numCols, makeColumnsEqualWidth);

        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.marginBottom = 0;
        gl.marginLeft = 0;
        gl.marginRight = 0;
        gl.marginTop = 0;

        return gl;
    }
}
