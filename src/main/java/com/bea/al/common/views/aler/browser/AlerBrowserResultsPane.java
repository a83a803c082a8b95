/*
 * Shows AssetEntity search results in a JFace TableViewer whose columns, cell text and sort keys
 * are all picked by the column labels currently listed in the suite preferences.
 * getResultsPaneComposite must run before rebuildResultTable, because it is what creates the
 * viewer. newQueryResults feeds an array in, and the content provider orders it by namespace,
 * model, display name, version and ID. Clicking a header installs an AssetListSorter, which flips
 * or resets the sort column and direction fields kept on the pane. Selection changes reach the
 * browser through the listener made in the constructor and through the exposed SelectionProvider.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.preferences.AquaLogicSuitePreferenceInitializer;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.sync.repmodel.entity.AssetConstants;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.AssetTypeEntity;
import com.bea.sync.repmodel.util.AssetEntityHelper;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class AlerBrowserResultsPane
{
    private enum SortDirection { Ascending, Descending }
    
    private TableViewer _viewer;
    /**
     * Stays null until the first sorter is built; sorter constructors flip or reset it, and
     * compare reads it on every comparison.
     */
    private SortDirection _currentSortDirection = null;
    /**
     * Index into the shown column labels of the column sorted last; -1 means none, so the next
     * header click always starts ascending.
     */
    private int _currentSortColumn = -1;
    /**
     * Kept even before the viewer exists so rebuildResultTable can feed the same results back in;
     * may be null.
     */
    private AssetEntity[] _results;

    private final AlerBrowser _alerBrowser;
    /**
     * Stays null when no browser is given, and then the viewer gets neither this listener nor a
     * context menu.
     */
    private AlerBrowserSelectionChangedListener _selectionChangedListener;

    public AlerBrowserResultsPane( AlerBrowser alerBrowser )
    {
        _alerBrowser = alerBrowser;
        if( _alerBrowser != null ) {
        	_selectionChangedListener = new AlerBrowserSelectionChangedListener( _alerBrowser );
        }
    }

    public void dispose()
    {
    }

    public ISelectionProvider createSelectionProvider()
    {
    	// Every provider made here delegates to the same _viewer field, so each sees the table
    	// once it is built.
    	return new SelectionProvider();
    }
    
    public Composite getResultsPaneComposite(Composite contentPane)
    {
    	Composite resultsPane = new Composite( contentPane, SWT.NONE );
        GridLayout gl = AlerBrowser.newZeroMarginGridLayout( 1, true );
        resultsPane.setLayout( gl );
        
        // Creates _viewer, which rebuildResultTable and the SelectionProvider rely on.
        buildResultsViewer( resultsPane );
        
        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp( resultsPane, "com.bea.al.common.aler_access_results_view_context" );
        return resultsPane;
    }
    
    public void newQueryResults( AssetEntity[] results )
    {
    	// Before the viewer is built only the field below is updated.
    	if( _viewer != null ){
	        this._viewer.setInput( results );
	        // Clears any row selection left over from the previous results.
	        this._viewer.setSelection( new StructuredSelection() );
    	}
        this._results = results;
    }

    private void buildResultsViewer( Composite contentPane )
    {
        // Without SWT.MULTI the table allows only one selected row at a time.
        this._viewer = new TableViewer( contentPane, 
                                        SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION );

        GridData gd = new GridData();
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;

        // Final so the anonymous mouse listener below can capture it.
        final Table table = this._viewer.getTable();
        table.setLayoutData( gd );
        createTableColumns(table);
              
        // Set table tool tip
        table.addMouseMoveListener( new MouseMoveListener() {
			public void mouseMove( MouseEvent e ) {
				Point p = new Point( e.x, e.y );
				// getItem returns the row under the pointer, or null below the last row.
				TableItem ti = table.getItem( p );
				if( ti == null ){
					table.setToolTipText( null );
				}
				else if( ti.getBounds( ASSET_NAME_COL ).contains( p ) ){
					Object o = ti.getData();
					if( o instanceof AssetEntity ) {
						table.setToolTipText( ((AssetEntity) o).getName() );
					}
				}
				else{
					table.setToolTipText( null );
				}
			}
		});
        // set the lines visible on the table
        table.setLinesVisible( true ); 
        // set the header visible so that tool-tips can be set on the 
        // header column for this table
        table.setHeaderVisible( true );
        // Replaces the GridData set above with one that has the same fill and grab settings.
        table.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        this._viewer.setContentProvider( new ResultsPaneContentProvider() );
        this._viewer.setLabelProvider( new ResultsPaneLabelProvider() );
        if( _selectionChangedListener != null ) {
        	this._viewer.addSelectionChangedListener( _selectionChangedListener );
        }
        
        // setup context menu
		if( _alerBrowser != null ){
			// The handler is built only for what its constructor wires up; no reference is kept.
			new ContextMenuHandler( _alerBrowser, _viewer );
		}
    }

    /**
     * Recreates the columns from the current preference list and redisplays the stored results;
     * _viewer must already exist.
     */
    public void rebuildResultTable()
    {
        final Table table = this._viewer.getTable();
        disposeExisitingColumns( table );        
        createTableColumns( table );
        
        // reset column sort: results table is re-sorted using the model/namespace/asset/version/id sort
        this._viewer.setSorter( null );
        this._currentSortColumn = -1;
        // The column is -1, so the next header click sets Ascending again whatever this value is.
        this._currentSortDirection = SortDirection.Ascending;
        // Setting the input again makes the content provider rebuild its sorted rows; null input
        // gives an empty table.
        this._viewer.setInput( this._results );
    }

    //
    //  Column Header Stuff
    //
    
    private int getColumnWidth( String colLabel )
    {
    	// A label not matched below gets a width of 0.
    	int colWidth = 0;
        if( colLabel.equals( AlerResultsColumns.ASSET_COLUMN ) ) {
        	colWidth = 120;
        }
        else if( colLabel.equals( AlerResultsColumns.MODEL_COLUMN ) ) {
        	colWidth = 100;
        }
        else if( colLabel.equals( AlerResultsColumns.NAMESPACE_COLUMN ) ) {
        	colWidth = 100;
        }
        else if( colLabel.equals( AlerResultsColumns.TYPE_COLUMN ) ) {
        	colWidth = 150;
        }
        else if( colLabel.equals( AlerResultsColumns.STATUS_COLUMN ) ) {
        	colWidth = 75;
        }
        else if( colLabel.equals( AlerResultsColumns.PRODUCT_COLUMN ) ) {
        	colWidth = 75;
        }
        else if( colLabel.equals( AlerResultsColumns.ARTIFACTS_COLUMN ) ) {
        	colWidth = 90;
        }
        return colWidth;
    }
    
    /**
     * This is a position, not a label: column 0 is whichever label the preferences list first.
     */
    private static final int ASSET_NAME_COL = 0;
    
    private void createTableColumns( Table table )
    {
        List<String> shownColumnLabels = AquaLogicSuitePreferenceInitializer.getInstance().getShownColumnLabels();
        int colIndex = 0;
        for( String colLabel : shownColumnLabels )
        {
            TableColumn tc = new TableColumn( table, SWT.NONE );
            tc.setText( colLabel );
            tc.setWidth( getColumnWidth( colLabel ) );
            // Each header captures the index it had when created, which is also the index
            // getColumnLabel resolves while sorting.
            final int sortColumn = colIndex++;
            tc.addSelectionListener( new SelectionAdapter()
	            {
	                public void widgetSelected( SelectionEvent e )
	                {
	                    // A new sorter is made per click; its constructor updates the shared sort
	                    // state before the viewer re-sorts with it.
	                    _viewer.setSorter( new AssetListSorter( sortColumn ) );
	                }
	            } );
            // Every column except the asset one may be dragged; dragging changes the display
            // order, not a column's index.
            if( !colLabel.equals( AlerResultsColumns.ASSET_COLUMN ) ) {
                tc.setMoveable( true );
            }
        }
    }
    
    private void disposeExisitingColumns( Table table )
    {
        TableColumn[] cols = table.getColumns();
        for( TableColumn col : cols )
            col.dispose();
    }
    
    //
    //  Sorter
    //
    
    class AssetListSorter extends ViewerSorter
    {
        /**
         * Index of the clicked column, turned back into a label on each comparison.
         */
        private int _column;
        
        public AssetListSorter( int pColumn )
        {
            _column = pColumn;
            // Example: clicks on column 2, then 2 again, then 3 give Ascending, Descending, then
            // Ascending on column 3.
            if( AlerBrowserResultsPane.this._currentSortColumn == _column ) {
            	AlerBrowserResultsPane.this._currentSortDirection = AlerBrowserResultsPane.this._currentSortDirection == SortDirection.Ascending? SortDirection.Descending : SortDirection.Ascending;
            }
            else {
                AlerBrowserResultsPane.this._currentSortColumn = _column;
                AlerBrowserResultsPane.this._currentSortDirection = SortDirection.Ascending;
            }
        }
        
        /*
         * @see ViewerSorter#compare(Viewer, Object, Object)
         */
        public int compare( Viewer viewer, Object o1, Object o2 )
        {
            // Reads the shared pane field, so an older sorter follows whatever direction the
            // latest one set.
            if( AlerBrowserResultsPane.this._currentSortDirection == SortDirection.Ascending )
                return sortAscending( o1, o2 );

            return sortDescending( o1, o2 );
        }

        /**
         * Null model, namespace, type, status and product names sort first.
         */
        private int sortAscending( Object o1, Object o2 )
        {
            AssetEntity a1 = (AssetEntity) o1;
            AssetEntity a2 = (AssetEntity) o2;

            // The label is looked up from the current preferences on every comparison, so the
            // index must still be within that list.
            String colLabel = getColumnLabel( _column );
		    if( colLabel.equals( AlerResultsColumns.ASSET_COLUMN ) ) {
                // Case-insensitive, so "alpha" and "Alpha" compare equal and keep their relative
                // order.
                return( AssetEntityHelper.getAssetDisplayName( a1 ).compareToIgnoreCase( AssetEntityHelper.getAssetDisplayName( a2 ) ) );
            }
	        else if( colLabel.equals( AlerResultsColumns.MODEL_COLUMN ) ) {
	        	String modelName1 = AssetEntityHelper.getModelName(a1);
	        	String modelName2 = AssetEntityHelper.getModelName(a2);
	        	// Example: a null model against "Core" returns -1, placing the null first; two
	        	// nulls tie.
	        	if( modelName1 == null ){
	        		return( modelName2 == null ? 0 : -1 );
	        	}
	        	if( modelName2 == null ){
	        		return 1;
	        	}
	            return( modelName1.compareToIgnoreCase( modelName2 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.NAMESPACE_COLUMN ) ) {
		        	String ns1 = AssetEntityHelper.getModelNamespace(a1);
		        	String ns2 = AssetEntityHelper.getModelNamespace(a2);
		        	if( ns1 == null ){
		        		return( ns2 == null ? 0 : -1 );
		        	}
		        	if( ns2 == null ){
		        		return 1;
		        	}
		            return( ns1.compareToIgnoreCase( ns2 ) );
		     }
	        else if( colLabel.equals( AlerResultsColumns.TYPE_COLUMN ) ) {
	            // A missing type counts as a null name, which nullsFirst places before any name.
	            String type1 = a1.getType() == null ? null : a1.getType().getName();
	            String type2 = a2.getType() == null ? null : a2.getType().getName();
	            return( Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ).compare( type1, type2 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.STATUS_COLUMN ) ) {
	            String status1 = a1.getRegistrationStatus() == null ? null : a1.getRegistrationStatus().getDisplayName();
	            String status2 = a2.getRegistrationStatus() == null ? null : a2.getRegistrationStatus().getDisplayName();
	            return( Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ).compare( status1, status2 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.PRODUCT_COLUMN ) ) {
	        	  String assetProd1 = AssetEntityHelper.getProductDisplayName( a1 ); 
	        	  String assetProd2 = AssetEntityHelper.getProductDisplayName( a2 ); 
		            if( assetProd1 == null ){ 
		            	return( assetProd2 == null ? 0 : -1 ); 
		            } 
		            if( assetProd2 == null ){ 
		            	return 1; 
		            } 
		            return( assetProd1.compareToIgnoreCase( assetProd2 ) ); 
	        }
	        else if( colLabel.equals( AlerResultsColumns.ARTIFACTS_COLUMN ) ) {
	            // Smaller minimum download counts come first.
	            return( AssetEntityHelper.getMinDownloadCount( a1 ) - AssetEntityHelper.getMinDownloadCount( a2 ) );
	        } else {
	            // Labels without a sort rule treat all rows as equal.
	            return 0;
	        }
        
        }

        /**
         * Mirrors sortAscending with the operands swapped and the null cases inverted, so nulls
         * land after all names.
         */
        private int sortDescending( Object o1, Object o2 )
        {
            AssetEntity a1 = (AssetEntity) o1;
            AssetEntity a2 = (AssetEntity) o2;

            String colLabel = getColumnLabel( _column );
		    if( colLabel.equals( AlerResultsColumns.ASSET_COLUMN ) ) {
                return( AssetEntityHelper.getAssetDisplayName( a2 ).compareToIgnoreCase( AssetEntityHelper.getAssetDisplayName( a1 ) ) );
            }
	        else if( colLabel.equals( AlerResultsColumns.MODEL_COLUMN ) ) {
	        	String modelName1 = AssetEntityHelper.getModelName(a1);
	        	String modelName2 = AssetEntityHelper.getModelName(a2);
	        	// Example: a1 "Core" against a null a2 returns -1, putting the non-null value
	        	// first.
	        	if( modelName2 == null ){
	        		return( modelName1 == null ? 0 : -1 );
	        	}
	        	if( modelName1 == null ){
	        		return 1;
	        	}
	            return( modelName2.compareToIgnoreCase( modelName1 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.NAMESPACE_COLUMN ) ) {
		        	String ns1 = AssetEntityHelper.getModelNamespace(a1);
		        	String ns2 = AssetEntityHelper.getModelNamespace(a2);
		        	if( ns2 == null ){
		        		return( ns1 == null ? 0 : -1 );
		        	}
		        	if( ns1 == null ){
		        		return 1;
		        	}
		            return( ns2.compareToIgnoreCase( ns1 ) );
		     }
	        else if( colLabel.equals( AlerResultsColumns.TYPE_COLUMN ) ) {
	            String type1 = a1.getType() == null ? null : a1.getType().getName();
	            String type2 = a2.getType() == null ? null : a2.getType().getName();
	            // Swapping the arguments reverses nullsFirst too, so rows with no type go last.
	            return( Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ).compare( type2, type1 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.STATUS_COLUMN ) ) {
	            String status1 = a1.getRegistrationStatus() == null ? null : a1.getRegistrationStatus().getDisplayName();
	            String status2 = a2.getRegistrationStatus() == null ? null : a2.getRegistrationStatus().getDisplayName();
	            return( Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER ).compare( status2, status1 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.PRODUCT_COLUMN ) ) {
	        	  String assetProd1 = AssetEntityHelper.getProductDisplayName( a1 ); 
	        	  String assetProd2 = AssetEntityHelper.getProductDisplayName( a2 ); 
		            if( assetProd2 == null ){ 
		            	return( assetProd1 == null ? 0 : -1 ); 
		            } 
		            if( assetProd1 == null ){ 
		            	return 1; 
		            } 
		            return( assetProd2.compareToIgnoreCase( assetProd1 ) );
	        }
	        else if( colLabel.equals( AlerResultsColumns.ARTIFACTS_COLUMN ) ) {
	            // Larger minimum download counts come first.
	            return( AssetEntityHelper.getMinDownloadCount( a2 ) - AssetEntityHelper.getMinDownloadCount( a1 ) );
	        } else {
	            return 0;
	        }
        }
    }   // end class AssetListSorter 
 
    private String getColumnLabel( int columnIndex )
    {
        List<String> shownColumnLabels = AquaLogicSuitePreferenceInitializer.getInstance().getShownColumnLabels();
        // Shared by the sorter and label provider; List.get throws IndexOutOfBoundsException if
        // the index is past the list's end.
        return shownColumnLabels.get( columnIndex ); 
    }
    
    //
    //  Label Provider
    //
    
    private class ResultsPaneLabelProvider implements ITableLabelProvider
    {

        /*
         * @see ITableLabelProvider#getColumnImage(Object, int)
         */
        public Image getColumnImage( Object element, int columnIndex )
        {
            // No column shows an image.
            return null;
        }

        /*
         * @see ITableLabelProvider#getColumnText(Object, int)
         */
        public String getColumnText( Object element, int columnIndex )
        {
            // A null type or status shows an empty cell.
            if( element instanceof AssetEntity ) { 
            	String colLabel = getColumnLabel( columnIndex );
                AssetEntity asset = (AssetEntity) element;
                
            	if( colLabel.equals( AlerResultsColumns.ASSET_COLUMN ) ) {
                    return AssetEntityHelper.getAssetDisplayName( asset );
                }
            	else if( colLabel.equals( AlerResultsColumns.MODEL_COLUMN ) ) {
                    return AssetEntityHelper.getModelName( asset );
                }
            	else if( colLabel.equals( AlerResultsColumns.NAMESPACE_COLUMN ) ) {
                    return AssetEntityHelper.getModelNamespace( asset );
                }
                else if( colLabel.equals( AlerResultsColumns.TYPE_COLUMN ) ) {
                    AssetTypeEntity ate = asset.getType();
                    return( ate != null ? ate.getName() : null );
                }
                else if( colLabel.equals( AlerResultsColumns.STATUS_COLUMN ) ) {
                    AssetConstants.RegistrationStatus rs = asset.getRegistrationStatus();
                    return( rs != null ? rs.getDisplayName() : null );
                }
                else if( colLabel.equals( AlerResultsColumns.PRODUCT_COLUMN ) ) {
                    return  AssetEntityHelper.getProductDisplayName( asset );
                }
                else if( colLabel.equals( AlerResultsColumns.ARTIFACTS_COLUMN ) ) {
                    return Integer.toString( AssetEntityHelper.getMinDownloadCount( asset ) );
                }
                else{
                	// With assertions disabled the cell shows the message text instead of failing.
                	assert( false ) : "Unsupported Column: " + columnIndex;
                	return "Unsupported Column: " + columnIndex;
                }
            }
            else if( element != null ){
            	// A non-asset element shows its class name so it stays visible in the table.
            	return "unknown type = " + element.getClass().getName();
            }

            return null;
        }

        /*
         * @see IBaseLabelProvider#addListener(ILabelProviderListener)
         */
        public void addListener( ILabelProviderListener listener )
        {
        }

        /*
         * @see IBaseLabelProvider#dispose()
         */
        public void dispose()
        {
        }

        /*
         * @see IBaseLabelProvider#isLabelProperty(Object, String)
         */
        public boolean isLabelProperty( Object element, String property )
        {
            // Returning false means no property change asks the viewer to refresh labels.
            return false;
        }

        /*
         * @see IBaseLabelProvider#removeListener(ILabelProviderListener)
         */
        public void removeListener( ILabelProviderListener listener )
        {
        }

        public Image getImage( Object element ){
            return null;
        }

        /**
         * Used where a single label is asked for; gives the raw entity name, not the display name.
         */
        public String getText( Object element ){
            if( element instanceof AssetEntity ) {
                return ((AssetEntity) element).getName();
            }
            if( element != null ){
                return element.getClass().getName();
            }
            return null;
        }
    }   // end class ResultsPaneLabelProvider
    
    //
    //  Content Provider
    //
    
    private class ResultsPaneContentProvider implements IStructuredContentProvider
    {
        /*
         * @see IContentProvider#dispose()
         */
        public void dispose()
        {
        }

        /*
         * @see IContentProvider#inputChanged(Viewer, Object, Object)
         */
        public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
        {
        }

        /*
         * @see IStructuredContentProvider#getElements(Object)
         */
        public Object[] getElements( Object inputElement )
        {
            // Null or any other input type yields an empty table.
            if( inputElement instanceof AssetEntity[] )
            {
                AssetEntity[] assets = (AssetEntity[]) inputElement;
                // Orders rows by namespace, then model name, then display name, then version, then
                // ID; null namespaces, model names and versions sort first.
                TreeSet<AssetEntity> sortedSet = new TreeSet<AssetEntity>( new Comparator<AssetEntity>() {

                    public int compare( AssetEntity a1, AssetEntity a2 ){
                    	// These checks run only when assertions are enabled.
                    	assert( a1 != null );
                    	assert( a2 != null );
                    	String ns1 = AssetEntityHelper.getModelNamespace(a1);
                    	String ns2 = AssetEntityHelper.getModelNamespace(a2);
                    	int compVal;
                    	if( ns1 == null ){
                    		if( ns2 == null ){
                    			compVal = 0;
                    		}
                    		else{
                    			return -1;
                    		}
                    	}
                    	else if( ns2 == null ){
                    		return 1;
                    	}
                    	else{
                    		compVal = ns1.compareToIgnoreCase(ns2);
                    	}
                    	if( compVal != 0 ){
                    		return compVal;
                    	}
                    	
                    	String modelName1 = AssetEntityHelper.getModelName(a1);
                    	String modelName2 = AssetEntityHelper.getModelName(a2);
                    	if( modelName1 == null ){
                    		if( modelName2 == null ){
                    			compVal = 0;
                    		}
                    		else{
                    			return -1;
                    		}
                    	}
                    	else if( modelName2 == null ){
                    		return 1;
                    	}
                    	else{
                    		compVal = modelName1.compareToIgnoreCase(modelName2);
                    	}
                    	if( compVal != 0 ){
                    		return compVal;
                    	}
                    	
                    	// Display names compare case-insensitively, like the asset column sort.
                    	compVal =  AssetEntityHelper.getAssetDisplayName( a1 ).compareToIgnoreCase( AssetEntityHelper.getAssetDisplayName(a2) );
                    	if( compVal != 0  ){
                    		return compVal;
                    	}
                    	
                    	String v1 = a1.getVersion();
                    	String v2 = a2.getVersion();
                    	// When both versions are null the IDs decide.
                    	if( v1 == null ){
                    		return v2 == null ? (int)(a1.getID() - a2.getID()) : -1;
                    	}
                    	else if( v2 == null ){
                    		return 1;
                    	}
                    	else{
                    		// A plain case-sensitive string comparison: "1.10" sorts before "1.9"
                    		// because '1' precedes '9'.
                    		int verComp = v1.compareTo( v2 );
                    		if( verComp != 0 ){
                    			return verComp;
                    		}
                    	}
                    	return( (int)(a1.getID() - a2.getID()) );
                    }                            		

                } );
                // A TreeSet keeps one entry for elements its comparator rates as 0.
                for( AssetEntity ate : assets )
                {
                    sortedSet.add( ate );
                }
                // The array follows the comparator's order, which the viewer shows while no sorter
                // is set.
                return sortedSet.toArray();
            }
            else
            {
                return new Object[ 0 ];
            }
        }

    }   // end class ResultsPaneContentProvider
    
    /**
     * Exposes the table's selection to outside listeners without the caller holding the viewer.
     */
    public class SelectionProvider implements ISelectionProvider
    {
        public void addSelectionChangedListener( ISelectionChangedListener listener )
        {
        	// Before the table is built, listeners are dropped rather than queued.
        	if( _viewer != null ){
        		_viewer.addSelectionChangedListener( listener );
        	}
        }

        /**
         * Events reach listeners straight from the viewer, so this does nothing.
         */
        public void fireSelectionChanged( SelectionChangedEvent event )
        {
        }

        public ISelection getSelection()
        {
        	// Returns null before the table is built.
        	if( _viewer == null ){
        		return null;
        	}
            return _viewer.getSelection();
        }

        public void removeSelectionChangedListener( ISelectionChangedListener listener )
        {
        	if( _viewer != null ){
        		_viewer.removeSelectionChangedListener( listener );
        	}
        }

        public void setSelection( ISelection selection )
        {
        	// With assertions enabled this throws AssertionError; otherwise the call does nothing.
        	assert( false );
        }
    }   // end class SelectionProvider
}   // end class AlerBrowserResultsPane
