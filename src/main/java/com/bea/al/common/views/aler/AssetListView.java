/*
 * Shows the assets of one repository project in a sortable SWT table, below a row of controls for
 * picking a project, searching, connecting, refreshing metadata and toggling a details browser.
 * When the connection configuration reports Connected, setWidgetData loads the project names into
 * the combo. The search button then calls doInvokeQuery, which fetches project assets, prescribed
 * assets and endpoint asset entities, merges them in constructAssetEntities into _contentMap, and
 * hands the resulting AssetEntity array to the viewer as input. The label provider and the sorter
 * both read the per-row flags kept in _contentMap, so that map must be filled before the viewer
 * input is set. The view registers with AlerPreferences in createPartControl, rebuilds its widgets
 * on every configuration change, and stops listening in dispose.
 */
package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.actions.NewAlerConnectionAction;
import com.bea.al.common.views.aler.browser.AlerBrowserSelectionChangedListener;
import com.bea.al.common.views.aler.browser.ContextMenuHandler;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionBusyException;
import com.bea.al.common.views.aler.preferences.IAlerPreferenceChangeListener;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.openapi.base.OpenAPIException;
import com.renrevik.registry.openapi.entity.Asset;
import com.renrevik.registry.openapi.entity.Extraction;
import com.renrevik.registry.openapi.entity.ProjectAsset;
import com.renrevik.registry.openapi.entity.RegistryUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * This class is used to display the Asset List information
 */
public class AssetListView implements IAlerPreferenceChangeListener
{

	/**
	 * Created in createPartControl; getColumnNo and the tooltip listener read its cell bounds, and
	 * setConnectionConfig enables it only while connected.
	 */
	private Table           mTable;
	private TableViewer     mViewer;
	private Action          mRefreshAction;
	private Action          mFilterNone;
    private Action          mFilterMy;
    private Action          mFilterTeam;
    private Action          mFilterPrescribed;
	private Action          mSingleClickAction;
	private Action          mDoubleClickAction;
    /**
     * Set from the registry connection each time setWidgetData receives a connected configuration;
     * isExtractedByUser compares extraction user IDs against it, so it must be set before any
     * query result is built.
     */
    private RegistryUser      mUser = null;
	/**
	 * Written by the filter actions in makeActions, which also move the checked image onto the
	 * chosen action.
	 */
	private int				mCurrentFilter = ASSETLIST_FILTER_NONE;
	private ImageDescriptor mImageDescriptorRefresh = null;
	private ImageDescriptor mImageDescriptorChecked  = null;
	
    /** The table columns in the Aler results table */
    public static final int COL_ASSETNAME      = 4;
    /**
     * Like COL_ASSETNAME above, each index matches the order in which createPartControl creates
     * the TableColumns (prescribed, my extraction, project extraction, status, name, version), so
     * changing one side requires changing the other.
     */
    public static final int COL_ASSETVERSION   = 5;
    public static final int COL_STATUS         = 3;
    public static final int COL_PRESCRIBED     = 0;
    public static final int COL_MYEXTRACTION   = 1;
    public static final int COL_PROJECTEXTRACTION = 2;

	/** The ASSET LIST view filters */
	public static final int ASSETLIST_FILTER_NONE = 0;
	public static final int ASSETLIST_FILTER_MY   = 1;
	public static final int ASSETLIST_FILTER_TEAM = 2;
	public static final int ASSETLIST_FILTER_PRESCRIBED   = 3;

    /** Asset states */
	public static final String STATUS_PRESCRIBED  = "PRESCRIBED";
	/**
	 * isActiveProjectExtraction treats IN PROCESS, ACCEPT and DEPLOYED as active, and
	 * isExtractedByUser skips REJECTED extractions; all these comparisons ignore case.
	 */
	public static final String STATUS_IN_PROCESS  = "IN PROCESS";
	public static final String STATUS_ACCEPT      = "ACCEPT";
	public static final String STATUS_DEPLOYED    = "DEPLOYED";
	public static final String STATUS_REJECTED    = "REJECTED";
	
	/**
	 * Never null, because the constructor rejects null; it receives the details-pane toggle state,
	 * supplies the site for the property views button and backs the context menu.
	 */
	private final AlerBrowser _alerBrowser;
	private DisplayAssetPropViewsButton _displayPropViewsButton;
	
	private CCombo _projectCombo;
	private Button _srchButton;
	private Button _connectButton;
	private Button _toggleDisplayBrowserButton;
	private RefreshAlerMetadataButton _refreshMetadataButton;
	/**
	 * Full unsorted project array from the last connected setWidgetData; doInvokeQuery maps the
	 * combo's selected name back to an entity by scanning it.
	 */
	private ProjectEntity[] _projectEntities;
	private AlerBrowserSelectionChangedListener _selectionChangedListener;

	private enum SortDirection
	{
		Ascending,
		Descending
	};

	/**
	 * Per-row values computed from repository data in constructAssetEntities; the three image
	 * columns and the name icon come from these fields rather than from AssetEntity itself.
	 */
	private class AssetEntityAugmentation
	{
	    private boolean _isPrescribed = false;
	    private String _status;
	    private boolean _isExtractedByUser = false;
	    private boolean _isActiveProjectExtraction = false;
	    private String _iconName;
	}

	/**
	 * Cleared once a query's fetches succeed and refilled for every row placed in the viewer
	 * input, so lookups for rows outside the current input return null.
	 */
	private Map<AssetEntity, AssetEntityAugmentation> _contentMap = new HashMap<AssetEntity, AssetEntityAugmentation>();
	
	/**
	 * Shared sort state that each new AssetListSorter reads and updates in its constructor; null
	 * and -1 mean no sorter has been created yet.
	 */
	private SortDirection    _currentSortDirection = null;
	private int              _currentSortColumn = -1;
	
    /**
     * Extractions for a given asset.
     */
    private Extraction[] _extractions;

    /**
     * Implementing the abstract method of the interface 
     * "IStructuredContentProvider" to provide the "AssetEntity[]"
     */
    class ViewContentProvider implements IStructuredContentProvider
    {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		
		public void dispose() {
		}
		
		/**
		 * Only an AssetEntity[] input yields rows; the view site set as input in
		 * createPartControl, or any other object, gives an empty table.
		 */
		public Object[] getElements(Object parent)
		{
		    if (parent instanceof AssetEntity[]) {
                return (AssetEntity[]) parent;
            }
			return new Object[0];
		}

	}


	/**
	 * Inner class to display the labels of the Asset List view 
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{

		/**
         * Get the column label for the specified AssetEntity.
         * @param obj The AssetEntity which is associated with the row.
		 * @param index The column number
		 * @return String displayed for specified column of specified object
		 */
		public String getColumnText(Object obj, int index)
		{
			if (!(obj instanceof AssetEntity))
			{
				return "";
			}
			
			AssetEntity lProjectAsset = (AssetEntity)obj;
            // Every row comes from constructAssetEntities, which stores an augmentation for each
            // AssetEntity it returns, so this lookup is expected to succeed.
            AssetEntityAugmentation aea = _contentMap.get(lProjectAsset);
            assert(aea != null);

			if (index == COL_ASSETNAME)
			{
				return lProjectAsset.getName();
			}
			if (index == COL_ASSETVERSION)
			{
				return lProjectAsset.getVersion();
			}
			if (index == COL_STATUS)
			{
				return lProjectAsset.getRegistrationStatus().getDisplayName();
			}
            // The three flag columns show only the image from getColumnImage, so their text is
            // empty.
            if (index == COL_PRESCRIBED) {
                return "";
            }
			if (index == COL_MYEXTRACTION)
			{
	        	return "";
			}
			if (index == COL_PROJECTEXTRACTION)
			{
	        	return "";
			}

			// An index outside the six known columns falls back to the asset name.
			return lProjectAsset.getName();
		}
	    
	    /**
	     * Get the image for a row, subject to the column which is selected.
         * @param obj The AssetEntity which is associated with the row.
         * @param index The column number
         * @return Image displayed for specified column of specified object
         */
        public Image getColumnImage(Object obj, int index)
        {
            if (!(obj instanceof AssetEntity)) {
                return null;
            }
            AssetEntity lProjectAsset = (AssetEntity)obj;
            AssetEntityAugmentation aea = _contentMap.get(lProjectAsset);
            assert(aea != null);

			if (index == COL_PRESCRIBED)
			{
				return aea._isPrescribed ?
	                   AlCommonPlugin.Images.ALER_PRECRIBED_RX_IMAGE.getImage() : null;
			}
			// The name column carries the asset type icon; version and status get no image.
			if (index == COL_ASSETNAME)
			{
				return getImage(aea);
			}
			if (index == COL_MYEXTRACTION)
			{
				return aea._isExtractedByUser ?
			               AlCommonPlugin.Images.ALER_PRECRIBED_INUSE_IMAGE.getImage() : null;
			}
			if (index == COL_PROJECTEXTRACTION)
			{
				return aea._isActiveProjectExtraction ?
				       AlCommonPlugin.Images.ALER_PRECRIBED_GRUSE_IMAGE.getImage() : null;
			}
	    	
		    return null;
	    }
		
	    /**
	     * Get the asset type icon of an entry, falling back to a shared workbench image.
	     * @param aea The augmentation object of the entry.
	     * @return Image for the asset type of the entry
	     */
	    public Image getImage(AssetEntityAugmentation aea)
		{
            String lImageName  = null;
			Image lRet = null;
            lImageName = aea._iconName;

            try {
                // Looks up the icon name in the plugin image registry; on a miss it asks the
                // plugin to add that image and reads the registry again. If adding fails or any
                // step throws, the generic workbench element image is used instead of an exception
                // reaching the table.
                lRet = AlCommonPlugin.getDefault().getImageRegistry().get(lImageName);
                if (lRet == null) {
	                    if (AlCommonPlugin.getDefault().addImage(lImageName)) {
	                        lRet = AlCommonPlugin.getDefault().getImageRegistry().get(lImageName);
	                    }
	                    else {
	                        lRet  = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
	                    }
	                }
	            }
	            catch (Exception e) {
	                lRet = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
	            }
	            return lRet;
	        }

	}

	/**
	 * AssetListSorter class used to sort the contents of the AssetListView.
	 */
	class AssetListSorter extends ViewerSorter
	{
		/**
		 * One of the COL_ indices; it picks the comparison branch in sortAscending and
		 * sortDescending.
		 */
		private int mColumn;

		/**
		 * Constructor for AssetListSorter. Selecting the current sort column again
		 * toggles the sort direction.
		 */
		public AssetListSorter(int pColumn)
		{
			super();
			mColumn = pColumn;
			// Example: createPartControl creates a sorter for COL_ASSETNAME (4), making column 4
			// ascending; clicking the name header builds another sorter for 4, which flips it to
			// descending, while clicking version (5) switches the column to 5 and resets it to
			// ascending.
			if (_currentSortColumn == mColumn) {
					_currentSortDirection = (_currentSortDirection == SortDirection.Ascending) ?
										    SortDirection.Descending : SortDirection.Ascending;
			}
			else {
				_currentSortColumn = mColumn;
				_currentSortDirection = SortDirection.Ascending;				
			}
		}

		public int compare(Viewer viewer, Object o1, Object o2)
		{
			// Reads the shared direction at compare time; since each header click installs a new
			// sorter, the direction set by the latest constructor applies.
			if (_currentSortDirection == SortDirection.Ascending) {
				return sortAscending(o1, o2);
			}
			else {
				// sort descending
				return sortDescending(o1, o2);
			}
		}

		private int sortAscending(Object o1, Object o2) {
			switch (mColumn) {
			case COL_ASSETNAME:
				return ((AssetEntity)o1).getName().compareToIgnoreCase(((AssetEntity)o2).getName());
			case COL_PRESCRIBED:
				// The prescribed column reports every pair as equal, so sorting by it imposes no
				// order of its own.
				return 0;
			case COL_MYEXTRACTION:
				// Arguments are swapped so rows with the flag set come first: if o1 is extracted
				// and o2 is not, Boolean.compare(false, true) is -1 and o1 sorts first.
				return Boolean.compare(_contentMap.get(o2)._isExtractedByUser, _contentMap.get(o1)._isExtractedByUser);
			case COL_PROJECTEXTRACTION:
				return Boolean.compare(_contentMap.get(o2)._isActiveProjectExtraction, _contentMap.get(o1)._isActiveProjectExtraction);
			case COL_STATUS:
				return ((AssetEntity)o1).getRegistrationStatus().getDisplayName().compareToIgnoreCase(((AssetEntity)o2).getRegistrationStatus().getDisplayName());
			case COL_ASSETVERSION: {
				String v1 = ((AssetEntity)o1).getVersion();
				String v2 = ((AssetEntity)o2).getVersion();
			        // A null version sorts before any non-null one, two nulls are equal, and other
			        // versions compare as plain strings, so "10" sorts before "9".
			        if (v1 == null) {
			        	return (v2 == null) ? 0 : -1;
			        }
			        else if (v2 == null) {
			        	return 1;
			        }
			        else {
			        	return (v1.compareTo(v2));
			        }
			}
			}
			return 0;
		}
		
		private int sortDescending(Object o1, Object o2) {
			switch (mColumn) {
			case COL_ASSETNAME:
				return ((AssetEntity)o2).getName().compareToIgnoreCase(((AssetEntity)o1).getName());
			case COL_PRESCRIBED:
				return 0;
			case COL_MYEXTRACTION:
				// Reverse of sortAscending: rows without the flag come first.
				return Boolean.compare(_contentMap.get(o1)._isExtractedByUser, _contentMap.get(o2)._isExtractedByUser);
			case COL_PROJECTEXTRACTION:
				return Boolean.compare(_contentMap.get(o1)._isActiveProjectExtraction, _contentMap.get(o2)._isActiveProjectExtraction);
			case COL_STATUS:
				return ((AssetEntity)o2).getRegistrationStatus().getDisplayName().compareToIgnoreCase(((AssetEntity)o1).getRegistrationStatus().getDisplayName());
			case COL_ASSETVERSION: {
				String v1 = ((AssetEntity)o1).getVersion();
				String v2 = ((AssetEntity)o2).getVersion();
			        // Non-null versions come before null ones here: v2 null with v1 set gives -1,
			        // placing o1 first.
			        if (v2 == null) {
			        	return (v1 == null) ? 0 : -1;
			        }
			        else if (v1 == null) {
			        	return 1;
			        }
			        else {
			        	return (v2.compareTo(v1));
			        }
			}
			}
			return 0;
		}
	}

	/**
	 * The constructor.
	 */
	public AssetListView(AlerBrowser alerBrowser)
	{
		// Null is rejected because the selection listener, the header controls and the context
		// menu all depend on the browser.
		if (alerBrowser == null) {
			throw new IllegalArgumentException("The ALER Browser canot be null");
		}
		
		_alerBrowser = alerBrowser;
		_selectionChangedListener = new AlerBrowserSelectionChangedListener(_alerBrowser);
	}

	/**
	 * Return the AssetListView viewer
	 */
	public TableViewer getViewer()
	{
		return mViewer;
	}
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 * @param parent
	 * @param viewSite 
	 */
	public Control createPartControl(Composite parent, IViewSite viewSite)
	{
	    // Grid columns for the header row; the table later spans all of them through
	    // horizontalSpan, so it takes a full row beneath.
	    int numCols = 8;
	    Composite contentPane = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(numCols, false);
        contentPane.setLayout(gl);
            
	    Label l = new Label(contentPane, SWT.NONE);
        l.setText(Messages.getString("aler-project-label"));
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.END;
        l.setLayoutData(gd);
        
        // Read-only, so only names loaded by setWidgetData can be selected.
        _projectCombo = new CCombo(contentPane, SWT.BORDER | SWT.READ_ONLY | SWT.FLAT | SWT.DROP_DOWN);
        gd = new GridData();
        gd.widthHint = 200;
        _projectCombo.setLayoutData(gd);
        
        _srchButton = new Button(contentPane, SWT.PUSH);
        _srchButton.setImage(AlCommonPlugin.Images.ALER_SEARCH_IMAGE.getImage());
        _srchButton.setToolTipText(Messages.getString("search-tool-tip"));
        
        _srchButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Queries only when the current configuration is Connected; getEndpoint may throw
                // ConnectionBusyException, which is reported with a dialog instead of running the
                // query.
                AlerConnectionConfiguration connectionConfiguration = 
                    AlerPreferences.get().getConnectionConfiguration();
                assert(connectionConfiguration != null);
                
                if (connectionConfiguration.getConnectionStatus() == 
                	AlerPreferences.ConnectionStatus.Connected) {
                	try{
                		assert(connectionConfiguration.getEndpoint() != null);
                		doInvokeQuery(connectionConfiguration.getEndpoint());
                	}catch (ConnectionBusyException cbe) {
                        AlerUtil.showAlerConnectionBusyDialog();
                	}
                }                
            }
            
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        gd = new GridData();
        gd.horizontalAlignment = SWT.LEFT;
        _srchButton.setLayoutData(gd);
              
        // Empty label that grabs spare horizontal space, pushing the following controls to the
        // right.
        Label label = new Label(contentPane, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        _toggleDisplayBrowserButton = new Button(contentPane, SWT.TOGGLE);
        _toggleDisplayBrowserButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// The toggle state is passed straight to the browser, which can report back
        		// through setLaunchDetailsPaneBrowser.
        		_alerBrowser.setLaunchDetailsPaneBrowser(_toggleDisplayBrowserButton.getSelection());
        	}
        });
        
        _toggleDisplayBrowserButton.setImage(AlCommonPlugin.Images.ALER_TOGGLE_BROWSER_DISPLAY_IMAGE.getImage());
        gd = new GridData();
        gd.horizontalAlignment = SWT.RIGHT;        
        _toggleDisplayBrowserButton.setLayoutData(gd);
        _toggleDisplayBrowserButton.setToolTipText(Messages.getString("toggle-details-view-tool-tip"));
        
        _displayPropViewsButton = new DisplayAssetPropViewsButton(_alerBrowser.getSite());
        _displayPropViewsButton.createControl(contentPane);
        
        _connectButton = new Button(contentPane, SWT.PUSH);
        _connectButton.setImage(AlCommonPlugin.Images.ALER_CONNECT_ICON.getImage());
        _connectButton.setToolTipText(Messages.getString("connect-to-aler-tool-tip"));
        _connectButton.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                AlerConnectionConfiguration connectionConfiguration = 
                    AlerPreferences.get().getConnectionConfiguration();
                assert(connectionConfiguration != null);

                // Opens the new-connection action only when not connected; setConnectionConfig
                // also disables this button while connected.
                if (connectionConfiguration.getConnectionStatus() != 
                    AlerPreferences.ConnectionStatus.Connected) {
                    
                    NewAlerConnectionAction action = new NewAlerConnectionAction();
                    action.run();
                }
            }
            
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        
        // Rebuilds the project combo from the current configuration, asserting it is connected;
        // setConnectionConfig enables this button only in that state.
        _refreshMetadataButton = new RefreshAlerMetadataButton() {
            @Override
            protected void refreshMetadata() {
                AlerConnectionConfiguration connectionConfiguration = 
                    AlerPreferences.get().getConnectionConfiguration();
                assert(connectionConfiguration != null);
                assert(connectionConfiguration.getConnectionStatus() == 
                    AlerPreferences.ConnectionStatus.Connected);

                setWidgetData(connectionConfiguration);
            }
        };
        _refreshMetadataButton.createControl(contentPane);

        // SWT.SINGLE keeps at most one selected row, which the tooltip label's click handler
        // relies on when it sets a one-item selection.
        int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.HIDE_SELECTION | SWT.FULL_SELECTION;
		mTable = new Table(contentPane, style);

		// The native tooltip is left empty; hover tips come from the shells built in
		// addToolTipListeners.
		mTable.setToolTipText("");
		addToolTipListeners(parent, mTable);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = numCols;
		mTable.setLayoutData(gridData);

		mTable.setLinesVisible(true);
		mTable.setHeaderVisible(true);
		mTable.setBackground(ColorConstants.white);		

		// Created in the order prescribed, my extraction, project extraction, status, name,
		// version so their indices 0 to 5 match the COL_ constants; the variables are configured
		// below out of creation order.
		TableColumn lCol2 = new TableColumn(mTable, SWT.LEFT);
        TableColumn lCol3 = new TableColumn(mTable, SWT.LEFT);
        TableColumn lCol4 = new TableColumn(mTable, SWT.LEFT);
        TableColumn lCol1 = new TableColumn(mTable, SWT.LEFT);

		TableColumn lCol0 = new TableColumn(mTable, SWT.LEFT);		   
		lCol0.setText(Messages.getString("AssetListView.7"));
		lCol0.setWidth(400);
		// Each header click creates a new sorter, whose constructor updates the shared sort column
		// and direction.
		lCol0.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mViewer.setSorter(new AssetListSorter(COL_ASSETNAME));
			}
		});
		TableColumn tc = new TableColumn(mTable, SWT.NONE);
		tc.setText(Messages.getString("version-label"));  
		tc.setWidth(60);
		tc.addSelectionListener(new SelectionAdapter()
		{
		         public void widgetSelected(SelectionEvent e)
		         {
		                  mViewer.setSorter(new AssetListSorter(COL_ASSETVERSION));
		         }
		});

		lCol1.setText(Messages.getString("AssetListView.8"));
		lCol1.setWidth(100);
		lCol1.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mViewer.setSorter(new AssetListSorter(COL_STATUS));
			}
		});

		lCol2.setText(Messages.getString("prescribed-column-label"));
		lCol2.setWidth(68);
		lCol2.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mViewer.setSorter(new AssetListSorter(COL_PRESCRIBED));
			}
		});

		lCol3.setText(Messages.getString("AssetListView.17"));
		lCol3.setWidth(60);
		lCol3.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mViewer.setSorter(new AssetListSorter(COL_MYEXTRACTION));
			}
		});

		lCol4.setText(Messages.getString("project-usage-column-label"));
		lCol4.setWidth(84);
		lCol4.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mViewer.setSorter(new AssetListSorter(COL_PROJECTEXTRACTION));
			}
		});

        mViewer = new TableViewer(mTable);
        // Hash lookup maps elements to table items through equals and hashCode, the same keys
        // _contentMap uses.
        mViewer.setUseHashlookup(true);
        
		mViewer.setContentProvider(new ViewContentProvider());
		mViewer.setLabelProvider(new ViewLabelProvider());
		// This first sorter sets the shared state to name ascending, so the first click on the
		// name header toggles to descending.
		mViewer.setSorter(new AssetListSorter(COL_ASSETNAME));

		mViewer.addSelectionChangedListener(_selectionChangedListener);
		// The view site is not an AssetEntity[], so the content provider returns no rows until a
		// query sets a real input.
		mViewer.setInput(viewSite);

		// Fill the combo and set widget enablement from the current configuration before
		// registering, so later changes arrive through connectionConfigurationChanged.
		setWidgetData(AlerPreferences.get().getConnectionConfiguration());

		AlerPreferences.get().addPreferenceChangeListener(this);
		     
		// Set the help context id for the view's content
		IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
		help.setHelp(contentPane, "com.bea.al.common.aler_project_team_view_context");
		
		if (_alerBrowser != null) {
			new ContextMenuHandler(_alerBrowser, mViewer);
		}
		
		return contentPane;
	}

	/**
	 * Called by AlerPreferences for each configuration change after createPartControl registers
	 * this view; it rebuilds the combo and widget enablement.
	 */
	public void connectionConfigurationChanged(AlerPreferences.AlerConnectionConfiguration config) {
		assert(config != null);

		setWidgetData(config);
	}
	
	/**
	 * Undoes the registration made in createPartControl; without it, later configuration changes
	 * would still reach this view.
	 */
	public void dispose() {
		AlerPreferences.get().removePreferenceChangeListener(this);
	}
	
	/**
	 * Keeps the toggle button in step with the browser's state; the image shows the off variant
	 * while launching is on.
	 */
	public void setLaunchDetailsPaneBrowser(boolean launch) {
		_toggleDisplayBrowserButton.setSelection(launch);
		_toggleDisplayBrowserButton.setImage(!launch ? 
			AlCommonPlugin.Images.ALER_TOGGLE_BROWSER_DISPLAY_IMAGE.getImage() :
			AlCommonPlugin.Images.ALER_TOGGLE_BROWSER_DISPLAY_OFF_IMAGE.getImage());
	}
	
	/**
	 * Empties the combo first, so a disconnected configuration leaves it empty and
	 * setConnectionConfig then disables search.
	 */
	private void setWidgetData(AlerPreferences.AlerConnectionConfiguration config) {
		assert(config != null);

        _projectCombo.removeAll();

		if (config.getConnectionStatus() == 
            AlerPreferences.ConnectionStatus.Connected) {
			try {
                OriginalAlerConnection origConnect = config.getOriginalAlerConnection();
                assert(origConnect != null);

                this.mUser = origConnect.getRegistryUser();

                ALER30Endpoint alerEndpoint = config.getEndpoint();
                assert(alerEndpoint != null);

                // Sorts by name with String.compareTo, which is case-sensitive; two projects with
                // the same name compare equal, so only the first one added appears in the combo.
                TreeSet<ProjectEntity> sortedSet = new TreeSet<ProjectEntity>(new Comparator<ProjectEntity>() {                    
                    public int compare(ProjectEntity o1, ProjectEntity o2) {
                        assert(o1 != null);
                        assert(o2 != null);

                        return o1.getName().compareTo(o2.getName());
                    }
                });
                
                // _projectEntities keeps the unsorted array, including any same-named entries the
                // TreeSet drops.
                _projectEntities = alerEndpoint.getRepositoryReadInterface().getAllProjects();
                for (ProjectEntity pe : _projectEntities) {
                    sortedSet.add(pe);
                }

                for (ProjectEntity pe : sortedSet) {
                    _projectCombo.add(pe.getName());
                }
                
                // setConnectionConfig below sets the search button again from the same item count
                // and connection state.
                if (_projectCombo.getItemCount() == 0) {
			    _srchButton.setEnabled(false);
        }
                else {
        			_srchButton.setEnabled(true);
        			
        			// select the first project in the project combo box
        			_projectCombo.select(0);
                }
            }
			catch (ConnectionException ife) {
				// A lost connection gets its own dialog; any other failure is shown and logged,
				// and setConnectionConfig still runs with the configuration as given.
				AlerUtil.showConnectionLostDialog(ife);
            }
            catch (Exception ife) {
                DialogService.showErrorDialog(ife);
                LoggingService.logException(AlCommonPlugin.getDefault(), ife);
            }
		}
		
		setConnectionConfig(config);
	}
	
	private void setConnectionConfig(AlerPreferences.AlerConnectionConfiguration config) {
		// Search needs both a connection and at least one project, and connect is enabled only
		// while disconnected; for example, connected with zero projects leaves table, combo and
		// refresh enabled but search disabled.
		boolean isConnected= config.getConnectionStatus() == 
			AlerPreferences.ConnectionStatus.Connected;
		mTable.setEnabled(isConnected);
		_refreshMetadataButton.setEnabled(isConnected);
		_projectCombo.setEnabled(isConnected);

		int numProjs = _projectCombo.getItemCount();
		_srchButton.setEnabled(isConnected && numProjs > 0);
		_connectButton.setEnabled(!isConnected);
	}
	
	/**
	 * Invoke Query for the project selected in the project combo box
	 * @param endpoint The ALER endpoint to read the project assets from
	 */
	private void doInvokeQuery(final ALER30Endpoint endpoint)
	{
		assert(endpoint != null);
		assert(_projectCombo.getItemCount() > 0);

		// setWidgetData selects index 0 whenever projects exist, so a valid index is expected. The
		// first entity whose name equals the selected text is used; if none matches, the method
		// returns without querying.
		final String selProject = _projectCombo.getItem(_projectCombo.getSelectionIndex());
		assert(selProject != null);
		ProjectEntity found = null;
		for (ProjectEntity pe : _projectEntities) {
			if (selProject.equals(pe.getName())) {
				found = pe;
				break;
			}
		}
		
		if (found == null) {
			return;
		}
		final ProjectEntity thePe = found;

		// Load the project's assets while showing the busy cursor
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			
			public void run() {
				try {
					// All three fetches use the same project and must succeed before any existing
					// content is replaced.
					ProjectAsset[] projectAssets = getController().getProjectAssets(thePe.getID());
					Asset[] prescribedAssets = getController().getPrescribedAssets(thePe.getID());
					
					// Get the endpoint asset entities for this registry
					AssetEntity[] endpointAssets = endpoint.getRepositoryReadInterface().getProjectAssets(thePe);

					// The map is cleared only after every fetch succeeds, so a failed query leaves
					// the previous rows and their flags in place.
					_contentMap.clear();
					AssetEntity[] assets = constructAssetEntities(projectAssets, prescribedAssets, endpointAssets);
					// Setting the input after the map is filled lets the label provider and sorter
					// find an augmentation for every new row.
					mViewer.setInput(assets);
				}
				catch (ConnectionException ife) {
					AlerUtil.showConnectionLostDialog(ife);
				}
				catch (OpenAPIException oai) {
                    // Shows the message AlerPropertiesUtil derives from the exception plus a note
                    // to check the log, then logs the exception.
                    DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(oai) + "\n" + AlerPropertiesUtil.getCheckTheLogMsg());
					LoggingService.logException(AlCommonPlugin.getDefault(), oai);
				}
				catch (Exception re) {
					DialogService.showErrorDialog(Messages.getString("query-exception-msg"));
					LoggingService.logException(AlCommonPlugin.getDefault(), re);
				}
			}
		});
	}

	/**
	 * Builds the rows in two passes: prescribed assets first, then project assets, each matched to
	 * an endpoint entity by ID. A project asset that is also prescribed only gains its extraction
	 * flags, keeping _isPrescribed true and status PRESCRIBED; others are added with the project
	 * asset's own status and icon. IDs without an endpoint match are logged as warnings and left
	 * out.
	 */
	private AssetEntity[] constructAssetEntities(ProjectAsset[] projectAssets, 
		Asset[] prescribedAssets, AssetEntity[] endpointAssets) {
	    AlerPreferences.AlerConnectionConfiguration config = 
	        AlerPreferences.get().getConnectionConfiguration();
        assert(config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);

        ALER30Endpoint endpoint = null;
        try {
            endpoint = config.getEndpoint();
        }
        catch (ConnectionBusyException cbe) {
            assert(false) : "Unexpected busy state for the aler connection";
        }
        assert(endpoint != null);

        List<AssetEntity> assetList = new ArrayList<AssetEntity>();
        for (Asset a : prescribedAssets) {
	        AssetEntity theAsset = findEndpointAsset(a.getID(), endpointAssets);
	        if (theAsset != null) {
	            assetList.add(theAsset);
	            AssetEntityAugmentation aea = new AssetEntityAugmentation();
	            aea._isPrescribed = true;
	            aea._status = STATUS_PRESCRIBED;
	            aea._iconName = a.getTypeIcon();
	            _contentMap.put(theAsset, aea);
	        }
	        else {
	            LoggingService.logWarning(AlCommonPlugin.getDefault(), "Unable to locate endpoint asset for id: " + a.getID());
	        }
	    }
        
        for (ProjectAsset pa : projectAssets) {
            AssetEntity theAsset = findEndpointAsset(pa.getID(), endpointAssets);
            if (theAsset != null) {
                // Example: asset 7, prescribed and in the project, ends as one row with
                // _isPrescribed true plus its extraction flags; asset 8, only in the project, gets
                // a new row with _isPrescribed false. A repeated project asset ID also lands here
                // and only overwrites the flags, so no duplicate row is added.
                AssetEntityAugmentation aea = _contentMap.get(theAsset);
                if (aea != null) {
                    aea._isActiveProjectExtraction = isActiveProjectExtraction(pa);
                    aea._isExtractedByUser = isExtractedByUser(pa);
                }
                else {
                    assetList.add(theAsset);
                    aea = new AssetEntityAugmentation();
                    aea._isPrescribed = false;
                    aea._status = pa.getStatus();
                    aea._isActiveProjectExtraction = isActiveProjectExtraction(pa);
                    aea._isExtractedByUser = isExtractedByUser(pa);
                    aea._iconName = pa.getTypeIcon();
                }
                // For an existing key this stores the same augmentation object again.
                _contentMap.put(theAsset, aea);
            }
            else {
                LoggingService.logWarning(AlCommonPlugin.getDefault(), "Unable to locate endpoint asset for id: " + pa.getID());
            }
        }

        return assetList.toArray(new AssetEntity[0]);
	}

	/**
	 * Linear scan returning the first entity with a matching ID, or null; it runs once per
	 * prescribed and project asset, so cost grows with the product of the array sizes.
	 */
	private AssetEntity findEndpointAsset(long assetId, AssetEntity[] endpointAssets) {
	    for (AssetEntity ae : endpointAssets) {
	        if (ae.getID() == assetId) {
	            return ae;
	        }
	    }
	    
	    return null;
	}

	/**
	 * Add the listeners for the tooltip.
	 * @param parent The parent composite
	 * @param table The table to use for tooltips.
	 */
	private void addToolTipListeners(final Composite parent, final Table table)
	{
		// Create a listener to see if the label is clicked
		Listener labelListener = new Listener()
		{
			public void handleEvent(Event event)
			{
				// This listener is added only to tooltip labels, so the widget is a Label whose
				// shell is the tip.
				Label label = (Label) event.widget;
				Shell shell = label.getShell();

				switch (event.type) {
				case SWT.MouseDown:
					Event e = new Event();
					// The row was stored on the label under _TABLEITEM when the tip was built.
					e.item = (TableItem) label.getData("_TABLEITEM");
					// Create a selection event by
					// selecting the item. Assuming
					// multi-select is not enabled.
					table.setSelection(new TableItem[] { (TableItem) e.item });

					// Send this event to any listeners
					// interested in selection.
					table.notifyListeners(SWT.Selection, e);

					// Fall through so the tip is closed as well.
				case SWT.MouseExit:
					shell.dispose();
					break;
				}
			}
		};

		// we need to get rid of the old ToolTip as we move off the
		// TableItem
		Listener tableListener = new Listener()
		{
			// Current tip shell and its label, kept across events so the next move, key press or
			// hover can close it.
			Shell tip = null;

			Label label = null;

			public void handleEvent(Event event)
			{
				switch (event.type) {
				// Disposing the table, pressing a key or moving the mouse closes any open tip.
				case SWT.Dispose:
				case SWT.KeyDown:
				case SWT.MouseMove:
					if (tip == null)
						break;
					tip.dispose();
					tip = null;
					label = null;
					break;
				case SWT.MouseHover:
					TableItem item = table.getItem(new Point(event.x, event.y));

					// getColumnNo returns -1 when the pointer is outside every cell, which matches
					// none of the flag columns below.
					int lColumn = getColumnNo(event.x);

					if (item != null)
					{
						// Close the old tip
						if ((tip != null) && (!tip.isDisposed()))
							tip.dispose();

						// A new shell is created for each hover over a row, before the column
						// check below.
						tip = new Shell(parent.getShell(), SWT.ON_TOP);

						tip.setLayout(new FillLayout());

						// Tips appear only over the three flag columns and only when the cell
						// shows its image, that is, when the flag is set.
						if (lColumn == COL_PRESCRIBED || lColumn == COL_MYEXTRACTION || lColumn == COL_PROJECTEXTRACTION) {
                            if (item.getImage(lColumn) == null) {
                                break;
                            }
                            label = new Label(tip, SWT.NONE);
							label.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
							label.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
							label.setData("_TABLEITEM", item);

							// set the message to
							// some text
							switch(lColumn) {
	                    	case AssetListView.COL_PRESCRIBED:
	                    		if (item.getImage(lColumn) != null) {
	                    			label.setText(Messages.getString("AssetListView.24"));
	                    		}
	                    		break;
	                    	case AssetListView.COL_MYEXTRACTION:
	                    		if (item.getImage(lColumn) != null) {
	                    			label.setText(Messages.getString("AssetListView.18"));
	                    		}
	                    		break;
	                    	case AssetListView.COL_PROJECTEXTRACTION:
	                    		if (item.getImage(lColumn) != null) {
	                    			label.setText(Messages.getString("AssetListView.21"));
	                    		}
	                    		break;
	                    	}

							label.addListener(SWT.MouseExit, labelListener);
							label.addListener(SWT.MouseDown, labelListener);

							// compute the size of
							// the tooltip
							Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
							// Places the tip at the top-left corner of the hovered cell in display
							// coordinates, one pixel wider and taller than its computed size.
							Rectangle rect = item.getBounds(lColumn);
							Point pt = table.toDisplay(rect.x, rect.y);

							tip.setBounds(pt.x, pt.y, size.x + 1, size.y + 1);
							tip.setVisible(true);
						}
					}
				}
			}
		};

		table.addListener(SWT.Dispose, tableListener);
		table.addListener(SWT.KeyDown, tableListener);
		table.addListener(SWT.MouseMove, tableListener);
		table.addListener(SWT.MouseHover, tableListener);
	}

	/**
	 * Gets the column number based on the mouse x-coordinate.
	 * @param iMouseX The mouse x-coordinate
	 * @return The column number or -1 if no column found
	 */
	private int getColumnNo(int iMouseX)
	{
		int iColumn = -1;
		// With no rows there are no cell bounds to test, so -1 is returned.
		if (mTable.getItemCount() > 0)
		{
			// Get the boundaries of the first item
			TableItem ti = mTable.getItem(mTable.getTopIndex());
			for (int i = 0; i < mTable.getColumnCount(); i++)
			{
				Rectangle cellBounds = ti.getBounds(i);
				// The x range is half-open and zero-width columns are skipped; all rows share
				// column geometry, so the top visible row stands in for the one under the pointer.
				// Example: if column 0 spans x 0 to 67 and column 1 starts at 68, x = 68 maps to
				// column 1.
				if (iMouseX >= cellBounds.x && iMouseX < cellBounds.x + cellBounds.width && cellBounds.width > 0)
				{
					iColumn = i;
					break;
				}
			}
		}
		return iColumn;
	}

	private void hookContextMenu()
	{
		MenuManager menuMgr = new MenuManager(Messages.getString("AssetListView.0"));
		// The menu is emptied before each showing, so fillContextMenu rebuilds it every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				AssetListView.this.fillContextMenu(manager);
			}

		});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
	}
	private void contributeToActionBars()
	{
	}

	private void fillContextMenu(IMenuManager manager)
	{
		// makeActions must have run first, or there is no refresh action to add.
		manager.add(mRefreshAction);
	}

	private void makeActions()
	{

		mRefreshAction = new Action()
		{
			public void run()
			{
				refresh();
			}
		};
		mRefreshAction.setText(Messages.getString("AssetListView.12"));
		mRefreshAction.setToolTipText(Messages.getString("AssetListView.13"));
		mRefreshAction.setImageDescriptor(mImageDescriptorRefresh);


		// Each filter action records its filter and moves the checked image onto itself while
		// clearing it from the other three, so the four behave as a radio group.
		mFilterNone = new Action()
		{
			public void run()
			{
				mCurrentFilter = ASSETLIST_FILTER_NONE;
				mViewer.getContentProvider().inputChanged(mViewer, null, null);
				mFilterNone.setImageDescriptor(mImageDescriptorChecked);
				mFilterMy.setImageDescriptor(null);
				mFilterTeam.setImageDescriptor(null);
				mFilterPrescribed.setImageDescriptor(null);
			}
		};
		mFilterNone.setText(Messages.getString("AssetListView.14"));
		mFilterNone.setToolTipText(Messages.getString("AssetListView.15"));
		mFilterNone.setImageDescriptor(mImageDescriptorChecked);


		mFilterMy = new Action()
		{
			public void run()
			{
				mCurrentFilter = ASSETLIST_FILTER_MY;
				mViewer.getContentProvider().inputChanged(mViewer, null, null);
				mFilterMy.setImageDescriptor(mImageDescriptorChecked);
				mFilterNone.setImageDescriptor(null);
				mFilterTeam.setImageDescriptor(null);
				mFilterPrescribed.setImageDescriptor(null);
			}
		};
		mFilterMy.setText(Messages.getString("AssetListView.17"));
		mFilterMy.setToolTipText(Messages.getString("AssetListView.18"));

		mFilterTeam = new Action()
		{
			public void run()
			{
				mCurrentFilter = ASSETLIST_FILTER_TEAM;
				mViewer.getContentProvider().inputChanged(mViewer, null, null);
				mFilterTeam.setImageDescriptor(mImageDescriptorChecked);
				mFilterNone.setImageDescriptor(null);
				mFilterMy.setImageDescriptor(null);
				mFilterPrescribed.setImageDescriptor(null);
			}
		};
		mFilterTeam.setText(Messages.getString("AssetListView.20"));
		mFilterTeam.setToolTipText(Messages.getString("AssetListView.21"));

		mFilterPrescribed = new Action()
		{
			public void run()
			{
				mCurrentFilter = ASSETLIST_FILTER_PRESCRIBED;
				mViewer.getContentProvider().inputChanged(mViewer, null, null);
				mFilterPrescribed.setImageDescriptor(mImageDescriptorChecked);
				mFilterNone.setImageDescriptor(null);
				mFilterMy.setImageDescriptor(null);
				mFilterTeam.setImageDescriptor(null);
			}
		};
		mFilterPrescribed.setText(Messages.getString("AssetListView.23"));
		mFilterPrescribed.setToolTipText(Messages.getString("AssetListView.24"));


		mSingleClickAction = new Action()
		{
			public void run()
			{
			}
		};

		mDoubleClickAction = new Action()
		{
			public void run()
			{
			}
		};
	}

	private void hookSingleClickAction()
	{
		mViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Runs on every selection change; makeActions must already have created the
				// action.
				mSingleClickAction.run();
			}
		});
	}

	private void hookDoubleClickAction()
	{
		mViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				mDoubleClickAction.run();
			}
		});
	}

	protected OriginalAlerConnection getController()
	{
	    // Returns null when AlerPreferences holds no configuration; doInvokeQuery calls this
	    // inside its try block.
	    AlerConnectionConfiguration acc = AlerPreferences.get().getConnectionConfiguration();
	    if (acc == null) {
	        return null;
	    }
	    return acc.getOriginalAlerConnection();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus()
	{
		mViewer.getControl().setFocus();
	}

	/**
	 * Refresh the table viewer.
	 */
	private void refresh()
	{
		// Does nothing before createPartControl has built the viewer; otherwise it only notifies
		// the content provider with null inputs and does not query the repository again.
		if (mViewer != null)
		{
			mViewer.getContentProvider().inputChanged(mViewer, null, null);
		}
	}

	/**
	 * Determine if the Project Asset represented a Resource is being previously or currently "Extracted" by the
	 * team
     * @param pProjectAsset The Project Asset
     * @return boolean true if the an extraction is active.
     */
    public boolean isActiveProjectExtraction(ProjectAsset pProjectAsset)
	{
		// A null asset or null status counts as not active. Example: status "deployed" matches
		// DEPLOYED ignoring case and gives true, while "REJECTED" gives false.
		if (pProjectAsset == null
		        || pProjectAsset.getStatus() == null)
		{
			return false;
		}

		if (pProjectAsset.getStatus().equalsIgnoreCase(STATUS_IN_PROCESS))
			return true;
		if (pProjectAsset.getStatus().equalsIgnoreCase(STATUS_ACCEPT))
			return true;
		if (pProjectAsset.getStatus().equalsIgnoreCase(STATUS_DEPLOYED))
			return true;

		return false;
	}

	/**
	 * Determine if the Project Asset represented a Resource is being previously or currently "Extracted" by the
	 * user
	 * @param pProjectAsset The Project Asset
	 * @return boolean True if the Project Asset represents an Asset that was previously or currently extracted.
	 */
	public boolean isExtractedByUser(ProjectAsset pProjectAsset)
	{
	    // mUser must already be set by a connected setWidgetData; it is read before the null check
	    // below.
	    assert(mUser != null);
	    
	    long pUserID = mUser.getID();

		if (pProjectAsset == null)
		{
			return false;
		}

		Extraction[] lExtractions = pProjectAsset.getExtractions();

		if (lExtractions == null)
		{
			return false;
		}

		for (int i = 0; i < lExtractions.length; i++)
		{
			Extraction lExtraction = lExtractions[i];

			// The first extraction by this user whose status is not REJECTED, in any case, gives
			// true; one rejected and one in-process extraction by the user therefore still gives
			// true.
			if (lExtraction.getUserID() == pUserID
			        && !lExtraction.getStatus().equalsIgnoreCase(STATUS_REJECTED))
			{
				return true;
			}
		}

		return false;
	}
}
