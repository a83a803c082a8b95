package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.browser.AlerBrowserResultsPane;
import com.bea.al.common.views.aler.browser.AlerBrowserSearchPane;
import com.bea.al.common.views.aler.browser.ISearchPaneContainer;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.plugin.aler30.query.ConsumableServicesCriteria;
import com.bea.sync.plugin.aler30.service.ALERServiceFinder;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.query.QueryCriteria;
import com.bea.sync.repmodel.service.PublicService;
import com.bea.sync.repmodel.service.ServiceFinder;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.ui.dialogs.YesNoToggleValue;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * This class maintains the UI for the actual ALER metadata browser (the
 * search and results panes).
 * It's built as a contributed Composite so it can be re-used in other
 * contexts.
 */
public class AlerBrowserPane
{

	/**
	 * An indicator to determine which browser pane is currently active
	 * (the query pane or the results pane).
	 */
	public enum ActiveBrowserPane {
		SearchPane,
		ResultsPane
	};

	private final static String SHOW_ONLY_CONSUMABLE_SERVICES =
		"aler.show.only.consumable.services.message";

	/**
	 * The callbacks read _resultsPane, _stackLayout and the composites only when a search reports
	 * back, so these later fields are set by then; createComposite must have run before any query
	 * results arrive.
	 */
	private AlerBrowserSearchPane _searchPane =
		new AlerBrowserSearchPane(
			// an instance of our ISearchPaneContainer is required
			new ISearchPaneContainer() {
				//
				// __search pane container interface
				//
				public void newQueryResults(AssetEntity[] results) {
					_resultsPane.newQueryResults(results);

					// swap the contents of the client composite
					// by bringing the results composite to the top
					// of the contributed composite's StackLayout (_stackLayout)

					// 'link' label names

					_srchLabel.setUnderline(true);
					// The underlined label is the link to the inactive pane, so underlining the
					// search label and clearing the results label marks the results pane as
					// active.
					_resultsLabel.setUnderline(false);

					// new query results to display

					_stackLayout.topControl = _resultsPaneComposite;
					_stackLayoutPane.layout();
					repaintLabels(); // swap the 'link' label names
				}

				public IRunnableContext getRunnableContext() {
					// use the parent's shell to show progress
					return new ProgressMonitorDialog(_defaultShell);
				}

				public void clearQueryResults() {
					// clear the results table
					_resultsPane.newQueryResults(new AssetEntity[0]);
				}
			}
		) {
			// The suppressible notice is raised each time the criteria are built, until the user
			// turns it off under SHOW_ONLY_CONSUMABLE_SERVICES.
			@Override
			protected List<QueryCriteria> getQueryCriteriaList() {
				// notify the user that they are using a hard filter at this
				// point
				DialogService.showSuppressibleInfoDialog(_resourceLoader
						.resource("consumable_services_title"),
						_resourceLoader.resource("consumable_services_message"),
						AlCommonPlugin.getDefault().getPreferenceStore(),
						SHOW_ONLY_CONSUMABLE_SERVICES, YesNoToggleValue.NO);

				// restrict the query to consumable services
				List<QueryCriteria> criteria = super.getQueryCriteriaList();
				// super's list must be modifiable, since the consumable services filter is
				// appended to it on every query.
				criteria.add(ConsumableServicesCriteria.Factory.newInstance());
				return criteria;
			}
		};
	private AlerBrowserResultsPane _resultsPane =
		new AlerBrowserResultsPane(
			null /* no container */
		) {
			protected String getAssetLabel() {
				return _resourceLoader.resource("asset-column-label");
			}
		};

	private Composite _searchPaneComposite;
	private Composite _resultsPaneComposite;
	private Composite _stackLayoutPane;
	final StackLayout _stackLayout = new StackLayout();
	private FigureCanvas _labelFigureCanvas;
	private Shell _defaultShell;
	private UnderlineLabel _srchLabel;
	private UnderlineLabel _resultsLabel;
	private boolean _showPublicService;
	private ISelectionProvider _resultsSelectionProvider;
	private TableViewer _serviceViewer;
	private PublicServiceContentProvider _serviceContentProvider;
	private static final ResourceLoader _resourceLoader =
		new ResourceLoader(AlerBrowserPane.class);

	public AlerBrowserPane() {
		this(false);
	}

	public AlerBrowserPane(boolean showPublicService) {
        _showPublicService = showPublicService;
    }

	public Composite createComposite(Composite parent) {

		// the parent's shell is used for the progress dialog
		_defaultShell = parent.getShell();

		Composite contentPane = new Composite(parent, SWT.BORDER);
		GridLayout gl = new GridLayout(3, false);
		gl.marginLeft = 0;
		gl.marginRight = 0;
		contentPane.setLayout(gl);

		buildMainToolbar(contentPane);

		// stack layout holds the query and result panes
		_stackLayoutPane = new Composite(contentPane, SWT.BORDER);
		_stackLayoutPane.setBackground(ColorConstants.white);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.horizontalSpan = 3;
		_stackLayoutPane.setLayoutData(gd);
		_stackLayoutPane.setLayout(_stackLayout);

		// set up the query (search) pane composite first &
		// make it active
		_searchPaneComposite = _searchPane.buildSearchPane(_stackLayoutPane);
		// The search pane starts on top of the stack.
		_stackLayout.topControl = _searchPaneComposite;

		if (_showPublicService) {
			Composite servicesPane = new Composite(_stackLayoutPane, SWT.NONE );
			gl = new GridLayout( 1, false );
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			servicesPane.setLayout( gl );
			
			// the results pane is placed in a bordered container
			Composite resultsContainer = new Composite( servicesPane, SWT.BORDER );
			gl = new GridLayout(1, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			resultsContainer.setLayout( gl );
			gd = new GridData( GridData.FILL, GridData.FILL, true, true );
			resultsContainer.setLayoutData( gd );
			
			Composite resultsComposite =
				_resultsPane.getResultsPaneComposite(resultsContainer);			
			gd = new GridData( GridData.FILL, GridData.FILL, true, true );
			resultsComposite.setLayoutData( gd );
			
			Label text = new Label( servicesPane, SWT.NONE );
			text.setText( _resourceLoader.resource("service_viewer_label" ));
			gd = new GridData( GridData.FILL, SWT.NONE, true, false );
			gd.horizontalIndent = 20;
			text.setLayoutData(gd);
			
			// Columns are created in the order check, name, description, relative URI,
			// implementation URI, matching indexes 0 to 4 in PublicServiceLabelProvider.
			_serviceViewer = new TableViewer( servicesPane,
					SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
			
			_serviceContentProvider = new PublicServiceContentProvider();
			_serviceViewer.setContentProvider( _serviceContentProvider );
			_serviceViewer.setLabelProvider( new PublicServiceLabelProvider() );
			
			Table table = _serviceViewer.getTable();
			table.setLinesVisible( true );
			table.setHeaderVisible( true );
		
			TableLayout layout = new TableLayout();
			table.setLayout( layout );
			gd = new GridData( GridData.FILL, SWT.NONE, true, false );
			// The table shows the header plus two rows, for example a 20 pixel header and 18 pixel
			// rows give a hint of 56.
			gd.heightHint = table.getHeaderHeight() + (2 * table.getItemHeight());
			gd.horizontalIndent = 16;
			table.setLayoutData( gd );
			
			// create the check column -- it does not have a header or
			// tool tip
			TableColumn checkColumn = new TableColumn( table, SWT.NONE );
			layout.addColumnData( new ColumnPixelData( 20 ));
			checkColumn.setMoveable( false );
			checkColumn.setResizable( false );
			
			// create the name column
			TableColumn nameColumn = new TableColumn( table, SWT.NONE );
			nameColumn.setText(_resourceLoader.resource("service-name"));
			nameColumn.setToolTipText(_resourceLoader.resource("service-name"));
			layout.addColumnData( new ColumnWeightData( 100 ));
			
			// create the description column
			TableColumn descriptionColumn = new TableColumn( table, SWT.NONE );
			descriptionColumn.setText(_resourceLoader.resource("description"));
			descriptionColumn.setToolTipText(_resourceLoader.resource("description"));
			layout.addColumnData( new ColumnWeightData( 100 ));
			
			// create the relative URI column
			TableColumn relativeUriColumn = new TableColumn( table, SWT.NONE );
			relativeUriColumn.setText(_resourceLoader.resource("relative-uri"));
			relativeUriColumn.setToolTipText(_resourceLoader.resource("relative-uri"));
			layout.addColumnData( new ColumnWeightData( 100 ));
			
			// create the implementation relative URI column
			TableColumn implUriColumn = new TableColumn( table, SWT.NONE );
			implUriColumn.setText(_resourceLoader.resource("impl-relative-uri"));
			implUriColumn.setToolTipText(_resourceLoader.resource("impl-relative-uri"));
			layout.addColumnData( new ColumnWeightData( 100 ));
			
			// Now, let's watch for selection changes in the table of results
			// and go lookup any related services
			_resultsSelectionProvider = createSelectionProvider();
			_resultsSelectionProvider
				.addSelectionChangedListener( new ISelectionChangedListener()
			{
				public void selectionChanged( SelectionChangedEvent event )
				{
					updateServices();
				}
			});
			
			// We need to listen to our own service events so we
			// can update the viewer
			ISelectionProvider _servicesSelectionProvider =
				createServiceSelectionProvider();
			// Refreshing on selection change lets getColumnImage move the checked image to the
			// newly selected service.
			_servicesSelectionProvider
				.addSelectionChangedListener( new ISelectionChangedListener() {
					public void selectionChanged( SelectionChangedEvent event )
					{
						_serviceViewer.refresh();
					}
				});
			// that's all we do here -- query results will populate it...
			
			// set up the results pane composite
			_resultsPaneComposite = servicesPane;
		}
		else {
			_resultsPaneComposite =
				_resultsPane.getResultsPaneComposite(_stackLayoutPane);
			_resultsSelectionProvider = createSelectionProvider();
		}
		
		// Disposing the content pane also disposes the search and results panes.
		contentPane.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});

		return contentPane;
	}

	public void dispose() {
		if (_resultsPane != null) {
			_resultsPane.dispose();
		}
		if (_searchPane != null) {
			_searchPane.dispose();
		}
	}

	/**
	 * Each call asks the results pane for a provider, so listeners are attached to the one
	 * returned here.
	 */
	public ISelectionProvider createSelectionProvider() {
		return _resultsPane.createSelectionProvider();
	}
	
	public ISelectionProvider createServiceSelectionProvider()
	{
		// Adding or removing listeners needs _serviceViewer, so this provider only works after
		// createComposite has built the services table; getSelection alone returns null before
		// that.
		return new ISelectionProvider() {
			public void addSelectionChangedListener(ISelectionChangedListener listener)
			{
				_serviceViewer.addSelectionChangedListener( listener );
			}

			public ISelection getSelection()
			{
				if ( _serviceViewer == null )
					return null;
				return _serviceViewer.getSelection();
			}

			public void removeSelectionChangedListener(
				ISelectionChangedListener listener)
			{ _serviceViewer.removeSelectionChangedListener( listener ); }

			// Selection is set only through setPublicServices; with assertions enabled a call here
			// throws AssertionError.
			public void setSelection(ISelection selection) { assert (false); }
		};
	}

	private void buildMainToolbar(Composite contentPane) {

		// the 'link' labels are draw2d figures hosted in a canvas
		_labelFigureCanvas = new FigureCanvas(contentPane, SWT.NONE);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalIndent = 4;
		_labelFigureCanvas.setLayoutData(gd);
		Figure labelContents = new Figure();
		_labelFigureCanvas.setContents(labelContents);
		ToolbarLayout tl = new ToolbarLayout(true); // horizontal
		tl.setSpacing(5);
		labelContents.setLayoutManager(tl);

		_srchLabel =
			new UnderlineLabel(_resourceLoader.resource("query-link-label"));
		// The search pane starts on top, so only the results label is underlined as a link.
		_srchLabel.setUnderline(false); // search is active at this point
		labelContents.add(_srchLabel);

		// mouse listener for when search link label is clicked on
		_srchLabel.addMouseListener(new MouseListener.Stub() {
			public void mouseReleased(MouseEvent me) {
				// active pane is search pane

				// swap label names
				_srchLabel.setUnderline(false);
				_resultsLabel.setUnderline(true);

				// show the search pane
				_stackLayout.topControl = _searchPaneComposite;
				_stackLayoutPane.layout();

				// active label line is for the search pane
				repaintLabels(); // swap the 'link' label names
			}
		});

		_resultsLabel =
			new UnderlineLabel(_resourceLoader.resource("results-link-label"));
		_resultsLabel.setUnderline(true); // search is active at this point
		labelContents.add(_resultsLabel);

		// mouse listener for when results link label is clicked on
		_resultsLabel.addMouseListener(new MouseListener.Stub() {
			public void mouseReleased(MouseEvent me) {

				// swap label names
				_srchLabel.setUnderline(true);
				_resultsLabel.setUnderline(false);

				// show the query results
				_stackLayout.topControl = _resultsPaneComposite;
				_stackLayoutPane.layout();

				// active label line is for the results pane
				repaintLabels(); // swap the 'link' label names
			}
		});
	}

	/**
	 * The redraw is queued on the UI thread to run after the current event, and the canvas may be
	 * disposed by the time it runs.
	 */
	private void repaintLabels() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (_labelFigureCanvas.isDisposed() == false) {
					_labelFigureCanvas.redraw();
				}
			}
		});
	}

	/**
	 * Only AssetEntity elements are kept and duplicates collapse in the set; an empty selection
	 * gives an empty set.
	 */
	public Set<AssetEntity> getSelectedAssets() {
		
		StructuredSelection ss = (StructuredSelection) _resultsSelectionProvider.getSelection();
		Set<AssetEntity> assets = new HashSet<AssetEntity>();
		// should be only assets in here, but who knows.
		Iterator it = ss.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof AssetEntity) {
				assets.add((AssetEntity) o);
			}
		}
		
		return assets;
	}

	/**
	 * With no asset selected the services table is emptied without contacting the repository.
	 */
	private void updateServices() {
	
		final Set<AssetEntity> entities = getSelectedAssets();
		
		if (entities.size() == 0) {
			setPublicServices( null );
			return;
		}
		
		Display display = Display.getDefault();
		// The lookup runs synchronously on the UI thread while the busy cursor is shown.
		BusyIndicator.showWhile(display, new Runnable() {
			public void run() {
				AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
				assert config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected;
				ALER30Endpoint endpoint = null;
				try {
					endpoint = config.getEndpoint();
				} catch( AlerPreferences.ConnectionBusyException cbe ) {
					// The services of the earlier selection are cleared, as no lookup runs.
					AlerUtil.showAlerConnectionBusyDialog();
					setPublicServices( null );
					return;
				}
				ServiceFinder finder = new ALERServiceFinder(endpoint, entities);
				List<PublicService> services=null;
					
				// If the lookup fails the error is logged and services stays null, so the table is
				// cleared.
				try {
					services = finder.getPublicServices();
				} catch( InternalFailureException e ) {
					LoggingService.logException( AlCommonPlugin.getDefault(), e);
				}
			
				setPublicServices( services );
			}
		});
	}
	
	/**
	 * A null list becomes an empty table through the content provider; otherwise the first service
	 * is selected, so it is checked by default.
	 */
	private void setPublicServices( List<PublicService> services ) {
		_serviceViewer.setInput( services==null? null: services.toArray() );
		if ( services != null && services.size() > 0 )
			_serviceViewer.setSelection(
				new StructuredSelection( services.get(0)));
		else
			_serviceViewer.setSelection(
				new StructuredSelection());
	}
	
	/**
	 * Returns the first PublicService in the selection, or null if none is selected.
	 */
	public PublicService getSelectedPublicService()
	{
		StructuredSelection ss = (StructuredSelection) _serviceViewer.getSelection();
		Iterator it = ss.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof PublicService) {
				return (PublicService) o;
			}
		}
		return null;
	}
	
	/**
	 * The viewer input must be an Object array or null, where null is shown as no rows.
	 */
	private class PublicServiceContentProvider
		implements IStructuredContentProvider
	{
		Object[] _objects;
		
		public Object[] getElements(Object inputElement) { return _objects; }

		public void dispose() { }

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			if ( newInput == null )
				_objects = new Object[0];
			else
				_objects = (Object[]) newInput;
		}
	}
	
	private class PublicServiceLabelProvider implements ITableLabelProvider
	{
		public void addListener(ILabelProviderListener listener) { ; }

		public void dispose() { ; }

		public boolean isLabelProperty(Object element, String property) { return false;}

		public void removeListener(ILabelProviderListener listener) { ; }

		/**
		 * Only the check column shows an image, and only for the service that is currently
		 * selected.
		 */
		public Image getColumnImage(Object element, int columnIndex)
		{
			if ( columnIndex == 0 &&
				 element.equals( getSelectedPublicService() )) 
				return AlCommonPlugin.Images.ALER_MISC_CHECKED_IMAGE.getImage();
			return null;
		}

		/**
		 * Column 0 has no text because it holds only the check image.
		 */
		public String getColumnText(Object element, int columnIndex)
		{
			if ( element instanceof PublicService == false )
				return null;
				
			PublicService service = (PublicService) element;
			switch ( columnIndex ) {
				case 0: return null;
				case 1: return service.getServiceName();
				case 2: return service.getServiceDescription();
				case 3: return service.getDescriptorRelativeURI();
				case 4: return service.getImplRelativeURI();
				// An index past 4 fails the assertion when assertions are on and otherwise yields
				// no text.
				default:
					assert ( false );
			}
			return null;
		}
		
	}
}
