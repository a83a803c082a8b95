/*
 * Turns the rows picked in the results table into a browser selection of asset property sources.
 * selectionChanged gathers the AssetEntity elements of a structured selection, and only when the
 * preferences report a Connected status does it wrap each in an AlerAssetPropertySource and hand
 * an AlerBrowserSelection to the browser's selection provider under a busy cursor.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.AlerBrowserSelection;
import com.bea.al.common.views.aler.AlerBrowserSelection.AlerAssetPropertySource;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.sync.repmodel.entity.AssetEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Listen for changes in the AlerBrowser view. And update the alerBrowser's selection provider 
 * with a AlerBrowserSelection object based on the new list of assets selected
 */
public class AlerBrowserSelectionChangedListener implements ISelectionChangedListener
{
	/**
	 * Set once in the constructor; never null after it.
	 */
	private AlerBrowser _alerBrowser = null;

	public AlerBrowserSelectionChangedListener( AlerBrowser alerBrowser )
	{
		if( alerBrowser == null ){
			// Failing here means every later selectionChanged call can use the browser without a
			// null check.
			throw new IllegalArgumentException( "The aler browser cannot be null" );
		}
		_alerBrowser = alerBrowser;
	}

	// updates the selection provider with the Asset Property Sources
	// associated with the list of assets in the current selection
	public void selectionChanged(SelectionChangedEvent event)
	{
		// update alerBrowser selection with list of assets selected
	    ISelection sel = event.getSelection();
	    // Any other selection type is ignored and the browser selection is left as it was.
	    if( sel instanceof StructuredSelection )
	    {
	    	StructuredSelection ss = (StructuredSelection) sel;
	    	// Collected into a set, so the order of property sources need not match the table
	    	// order.
	    	Set<AssetEntity> selAssets = getAssetsFromSelection( ss );
	    	AlerConnectionConfiguration connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
	    	assert( connectionConfiguration != null );
	    	// When not connected, the browser keeps its previous selection.
	    	if( connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected ){
			    final List<AlerAssetPropertySource> assetPropSources = new ArrayList<AlerAssetPropertySource>();
		    	for( AssetEntity ae: selAssets )
		    	{
		    		assetPropSources.add(
		    				new AlerAssetPropertySource( ae ));
		    	}
			    // An empty selection still produces an AlerBrowserSelection with no property
			    // sources.
			    final ISelection browserSel = new AlerBrowserSelection( connectionConfiguration, assetPropSources.toArray( new AlerAssetPropertySource[0] ));
	    		Display display = Display.getDefault();
	    		// Runs on the calling thread while the busy cursor shows on the default display.
	    		BusyIndicator.showWhile( display , new Runnable(){
		    		public void run(){
		    			_alerBrowser.getSelectionProvider().setSelection(browserSel);
		    		}
		    	} );
		    }
	    }
	}
	
	public static Set<AssetEntity> getAssetsFromSelection( StructuredSelection ss ){
    	Set<AssetEntity> assets = new HashSet<AssetEntity>();
    	for( Iterator it = ss.iterator(); it.hasNext(); ){
    		Object o = it.next();
    		// Non-asset elements are skipped, and equal assets are kept once by the HashSet.
    		if( o instanceof AssetEntity ){
    			assets.add( (AssetEntity) o );
    		}
    	}
    	return assets;
	}
}
