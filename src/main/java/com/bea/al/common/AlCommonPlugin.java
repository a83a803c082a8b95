/*
 * An Eclipse UI plug-in activator that keeps a static handle on its running instance and serves
 * the plug-in's icons. On start it registers a workspace resource-change listener, and on stop it
 * removes that same listener. Icon path constants are built up from one root directory, and the
 * Images enum wraps each path. When the image registry is first built, each path is loaded into it
 * under the path itself as the key. addImage loads extra paths into the same registry on demand.
 * The two convertImageToDimmed methods make gray, translucent copies of images and cache them in
 * that registry under keys that start with a fixed prefix.
 */
package com.bea.al.common;

import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.monitoring.builder.ProjectCreationListener;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class AlCommonPlugin extends AbstractUIPlugin {
	/**
	 * Starts every cache key made for a dimmed copy, so those keys stay apart from the icon path
	 * keys, which all begin with ICON_DIR.
	 */
	private static final String			DIMMED_IMAGE_KEY_PREFIX							= "dimmed";
	
	/**
	 * Root of every icon path, relative to the plug-in bundle; each directory constant below nests
	 * under it, so ALER_PRESCRIBED_ICON_DIR becomes "icons/aler/prescribed/".
	 */
	public static final String ICON_DIR = "icons/";
	public static final String ALER_ICON_DIR = ICON_DIR + "aler/";
    public static final String TOOL_BAR_ICON_DIR = ICON_DIR + "toolbar/";
	public static final String ALER_PRESCRIBED_ICON_DIR = ALER_ICON_DIR + "prescribed/";
	public static final String ALER_DIALOG_ICON_DIR = ALER_ICON_DIR + "dialog/";
	public static final String ALER_PERCENTAGES_ICON_DIR = ALER_ICON_DIR + "percentages/";
	public static final String REL_VIEW_ICON_DIR = ALER_ICON_DIR + "relview/";
	public static final String ALER_MISC_ICON_DIR = ALER_ICON_DIR + "misc/";
	public static final String WIZARD_ICON_DIR = ALER_ICON_DIR + "wizard/";
		
	
	/**
	 * Each full path serves as both the file location inside the bundle and the image registry
	 * key, once an Images constant wraps it.
	 */
	public static final String SERVICE_IMAGE_16_NAME 				= ICON_DIR + "web-service-wiz-16.png";
	
	public static final String ALER_PRECRIBED_GRUSE_NAME			= ALER_PRESCRIBED_ICON_DIR + "gruse.gif";
	public static final String ALER_PRECRIBED_INUSE_NAME			= ALER_PRESCRIBED_ICON_DIR + "inuse.gif";
	public static final String ALER_PRECRIBED_RX_NAME   			= ALER_PRESCRIBED_ICON_DIR + "rx.gif";
	public static final String ALER_REFRESH_NAV_NAME				= ALER_PRESCRIBED_ICON_DIR + "refresh_nav.gif";

	public static final String ALER_MISC_CHECKED_NAME				= ALER_MISC_ICON_DIR + "checked.gif";
	public static final String ALER_MISC_PROJECT_CLOSED_NAME 		= ALER_MISC_ICON_DIR + "project_closed.gif";
	public static final String ALER_MISC_PROJECT_OPEN_NAME   		= ALER_MISC_ICON_DIR + "project_open.gif";
	public static final String ALER_MISC_FDEC_NAME   				= ALER_MISC_ICON_DIR + "fdec.gif";
	
	public static final String ALER_SEARCH_ICON_NAME		    	= ALER_ICON_DIR + "e_search_results_view.gif";
	public static final String ALER_DISPLAY_PROPS_ICON_NAME	  		= ALER_ICON_DIR + "asset-detail-on-16.gif";
    public static final String ALER_CLEAR_SEARCH_ICON_NAME	  		= ALER_ICON_DIR + "clear-form-16.gif";
    public static final String ALER_QUERY_CRITERION_ICON_NAME	  		= ALER_ICON_DIR + "valid-search-16.gif";
    public static final String ALER_QUERY_CRITERION_ERRROR_ICON_NAME	  		= ALER_ICON_DIR + "invalid-search-16.gif";
	public static final String ALER_DISPLAY_REPOS_MGR_ICON_NAME	  	= ALER_ICON_DIR + "search_sortmatch.gif";
	public static final String ALER_TOGGLE_BROWSER_DISPLAY_NAME	  	= ALER_ICON_DIR + "display-aler-views-on-16.gif";
	public static final String ALER_TOGGLE_BROWSER_DISPLAY_OFF_NAME	= ALER_ICON_DIR + "display-aler-views-off-16.gif";
	public static final String ALER_REFRESH_METADATA_NAME	  		= ALER_ICON_DIR + "synchsrc_misc.gif";
	public static final String ALER_ADD_ROW_NAME	  		          = ALER_ICON_DIR + "add-criterion-row-16.gif";
	public static final String ALER_REMOVE_ROW_NAME	  		          = ALER_ICON_DIR + "remove-criterion-row-16.gif";
    public static final String ALER_CONNECT_NAME	  		          = ALER_ICON_DIR + "launch-aler-16.gif";
    public static final String SELECTED_ASSET_ICON_NAME         = ALER_ICON_DIR + "asset-in-focus-16.gif";
    public static final String RELATED_ASSET_ICON_NAME     = ALER_ICON_DIR + "asset-out-focus-16.gif";
    public static final String CHOOSE_COLUMNS_ICON_NAME     = ALER_ICON_DIR + "choose-columns-16.png";
	
    public static final String ALER_ASSET_NAME						  = ALER_ICON_DIR + "external-url-24.gif";
    public static final String ALER_SATISFIES_ASSET_NAME			  = ALER_ICON_DIR + "global-action-24.gif";
    public static final String ALER_DEPENDENT_ASSET_NAME			  = ALER_ICON_DIR + "html-page-24.gif";
	
    public static final String GRAPH_TRACING_ICON_NAME     = TOOL_BAR_ICON_DIR + "node-selection-16.png";
    public static final String GRAPH_TRACING_ON_ICON_NAME     = TOOL_BAR_ICON_DIR + "node-selection-on-16.png";
    public static final String GRAPH_TRACING_HOVER_ICON_NAME     = TOOL_BAR_ICON_DIR + "node-selection-hover-16.png";
    public static final String LINK_LABEL_ICON_NAME     = TOOL_BAR_ICON_DIR + "edge-name-16.png";
    public static final String LINK_LABEL_ON_ICON_NAME     = TOOL_BAR_ICON_DIR + "edge-name-on-16.png";
    public static final String LINK_LABEL_HOVER_ICON_NAME     = TOOL_BAR_ICON_DIR + "edge-name-hover-16.png";
    public static final String PRINT_ICON_NAME     = TOOL_BAR_ICON_DIR + "print.gif";
    public static final String EXPORT_TO_IMAGE_ICON_NAME     = TOOL_BAR_ICON_DIR + "save-image-16.png";
    public static final String EXPORT_TO_IMAGE_HOVER_ICON_NAME     = TOOL_BAR_ICON_DIR + "save-image-hover-16.png";
    public static final String PRINT_HOVER_ICON_NAME     = TOOL_BAR_ICON_DIR + "print-hover-16.png";
	
    public static final String HEADER_BACKGROUND_CENTER_ICON_NAME = REL_VIEW_ICON_DIR + "header-bkgnd-center.gif";
	public static final String HEADER_BACKGROUND_LEFT_ICON_NAME    = REL_VIEW_ICON_DIR + "header-bkgnd-left.gif";
	public static final String HEADER_BACKGROUND_RIGHT_ICON_NAME   = REL_VIEW_ICON_DIR + "header-bkgnd-right.gif";
               
	public static final String ASSET_ICON_NAME  = REL_VIEW_ICON_DIR + "asset.gif";

    /**
     * These paths name icons for fill levels in steps of one eighth, so 12 and 37 are 12.5 and
     * 37.5 with the fraction dropped.
     */
    public static final String PERCENTAGE_12_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-12.gif";
    public static final String PERCENTAGE_25_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-25.gif";
    public static final String PERCENTAGE_37_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-37.gif";
    public static final String PERCENTAGE_50_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-50.gif";
    public static final String PERCENTAGE_62_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-62.gif";
    public static final String PERCENTAGE_75_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-75.gif";
    public static final String PERCENTAGE_87_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-87.gif";
    public static final String PERCENTAGE_100_NAME = ALER_PERCENTAGES_ICON_DIR + "percentage-100.gif";
    
    public static final String DOWNLOADABLE_ARTIFACT_NAME = ALER_DIALOG_ICON_DIR + "download-art-16.gif";
    public static final String NON_DOWNLOADABLE_ARTIFACT_NAME = ALER_DIALOG_ICON_DIR + "download-art-no-16.gif";

    public static final String REPO_CONNECT_WIZARD_NAME = WIZARD_ICON_DIR + "repos-connect-wiz.gif";
    public static final String SETTING_PREF_WIZARD_NAME = WIZARD_ICON_DIR + "aler-setting-pref-wiz.gif";
    public static final String PROJECT_FILE_WIZARD_NAME = WIZARD_ICON_DIR + "archive-name-submit-wiz.gif";
    public static final String PROJECT_ASSET_WIZARD_NAME = WIZARD_ICON_DIR + "enter-asset-data-wiz.gif";
    public static final String SUBMIT_ASSET_WIZARD_NAME = WIZARD_ICON_DIR + "specify-sub-info-wiz.gif";
    public static final String RESOLVE_REF_WIZARD_NAME = WIZARD_ICON_DIR + "resolve-ext-ref-wiz.gif";
	public static final String ALER_REPO_WIZARD_NAME			  = WIZARD_ICON_DIR + "aler-repos-cnctn-wiz.gif";

    
    // The plug-in ID
	public static final String PLUGIN_ID = "com.bea.al.common"; //$NON-NLS-1$

	// The shared instance
	private static AlCommonPlugin plugin;
	
	// Project Creation Event Listener
	private static ProjectCreationListener mProjectCreationListener = new ProjectCreationListener();

	
	/**
	 * The constructor
	 */
	public AlCommonPlugin() {
		// The framework creates the activator, and this assignment is what makes getDefault return
		// it.
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// Runs the superclass start first so the plug-in is fully started before workspace events
		// can reach the listener.
		super.start(context);
		// Uses the single static listener, so the same object can be removed in stop.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(getProjectCreationListener());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	    // Removes the listener before the shared instance is cleared; after this, getDefault
	    // returns null, so Images.getImage and convertImageToDimmed would throw a
	    // NullPointerException.
	    ResourcesPlugin.getWorkspace().removeResourceChangeListener(getProjectCreationListener());
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static AlCommonPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the one listener created when the class loads; it is the same object across start
	 * and stop.
	 */
	public static ProjectCreationListener getProjectCreationListener() {
		return mProjectCreationListener;
	}

	/**
	 * AbstractUIPlugin calls this the first time getImageRegistry is used. It loads every Images
	 * constant in declaration order; a constant whose file cannot be found only logs a warning
	 * inside init, so the rest still load.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg)
	{
		for (Images img : Images.values())
		{
			img.init(reg);
		}
	}	
	
	/**
	 * Adds an image to the common plugin.
	 * <p>
	 * This should be called when creating a custom image not already in the <code>Images</code> enumeration.
	 * @param pImageName
	 * 	The name of the image. This name corresponds to the key that should be used to retrieve the image.
	 * @return
	 * 	Boolean value indicating successful insertion of the image.
	 */
	public boolean addImage(String pImageName)
	{
		// Checks the registry under the given path first, so a name that is already registered,
		// whether it came from Images or from an earlier call, is kept and not loaded again.
		ImageRegistry lReg = this.getImageRegistry();
		if (lReg.get(pImageName) == null)
		{
			// Loads the descriptor from this plug-in's bundle with the name taken as a
			// bundle-relative path, e.g. ALER_ICON_DIR + "x.gif".
			ImageDescriptor desc = imageDescriptorFromPlugin(PLUGIN_ID, pImageName);
			if (desc != null)
			{
				lReg.put(pImageName, desc);
			}
			else
			{
				// False means only that the descriptor was null and nothing was added.
				return false;
			}
		}
		// True covers two cases: the name was already present, or it has just been added.
		return true;
	}

	/**
	 * returns a grayed, translucent version of the given image (alpha 64 of 255)
	 */
	public static Image convertImageToDimmed ( Image image )
	{
		// Needs the plug-in to be running, because the dimmed copies are cached in its image
		// registry.
		AlCommonPlugin svc = getDefault ();
		
		// The cache is keyed on the source image's toString text, so any two images with the same
		// text share one dimmed copy.
		String key = DIMMED_IMAGE_KEY_PREFIX + image.toString ();
		
		Image dimmedImage = svc.getImageRegistry ().get ( key );
		
		// On a cache miss the copy is built once and stored; later calls with the same image
		// return the stored object.
		if ( dimmedImage == null )
		{
			// The SWT.IMAGE_GRAY flag makes a new grayscale image from the source; the source
			// itself is left unchanged.
			Image tmpImage = new Image ( Display.getDefault (), image, SWT.IMAGE_GRAY );
			
			ImageData imageData = tmpImage.getImageData ();
			
			// A single global alpha of 64 out of 255 makes every pixel about 25% opaque.
			imageData.alpha = 64;

			dimmedImage = new Image ( Display.getDefault (), imageData );
			
			svc.getImageRegistry ().put ( key, dimmedImage );
			
			// The gray image was needed only for its pixel data, so it is disposed once the
			// translucent copy exists.
			tmpImage.dispose ();
		}
		
		return dimmedImage;
	}	
	
	
	
	/**
	 * returns a grayed, translucent version of the given image
	 * 
	 * @param dim zero to 100, the percentage of the default dimmed alpha (64) to use
	 */
	public static Image convertImageToDimmed ( Image image, int dim )
	{
		// The assert checks only the upper bound, and only when assertions are enabled at runtime.
		assert ( dim <= 100 );
		AlCommonPlugin svc = getDefault ();
		// Scales the default alpha of 64 by the given percentage: dim 50 gives 32.0 and dim 33
		// gives 21.12. Float division keeps the fraction in the value used for the key.
		float alpha = 64f * ( (float) dim / (float) 100 );
		
		// We factor the transparency into the key, so each distinct alpha
		// value gets its own cached copy in the registry.
		String key = DIMMED_IMAGE_KEY_PREFIX + "_" + alpha + "_" + image.toString ();
		
		Image dimmedImage = svc.getImageRegistry ().get ( key );
		
		if ( dimmedImage == null )
		{
			Image tmpImage = new Image ( Display.getDefault (), image, SWT.IMAGE_GRAY );
			
			ImageData imageData = tmpImage.getImageData ();
			
			// The cast truncates toward zero, so 21.12 becomes alpha 21.
			imageData.alpha = ( int ) alpha;

			dimmedImage = new Image ( Display.getDefault (), imageData );
			
			svc.getImageRegistry ().put ( key, dimmedImage );
			
			tmpImage.dispose ();
		}
		
		return dimmedImage;
	}
	
	/**
	 * This class defines all of the ALER icons. This should be the only source of ALER icons.
	 *
	 */
	public enum Images
	{
		/**
		 * Each constant wraps one path constant from the outer class; the order here is the order
		 * in which initializeImageRegistry loads them.
		 */
		ALER_SEARCH_IMAGE(ALER_SEARCH_ICON_NAME),
		ALER_DISPLAY_PROPS_IMAGE(ALER_DISPLAY_PROPS_ICON_NAME),
		ALER_DISPLAY_REPOS_MGR_IMAGE(ALER_DISPLAY_REPOS_MGR_ICON_NAME),
        ALER_CLEAR_SEARCH_IMAGE(ALER_CLEAR_SEARCH_ICON_NAME),
        ALER_QUERY_CRITERION_IMAGE(ALER_QUERY_CRITERION_ICON_NAME),
        ALER_QUERY_CRITERION_ERRROR_IMAGE(ALER_QUERY_CRITERION_ERRROR_ICON_NAME),
		ALER_TOGGLE_BROWSER_DISPLAY_IMAGE(ALER_TOGGLE_BROWSER_DISPLAY_NAME),
		ALER_TOGGLE_BROWSER_DISPLAY_OFF_IMAGE(ALER_TOGGLE_BROWSER_DISPLAY_OFF_NAME),
		ALER_REFRESH_METADATA_IMAGE(ALER_REFRESH_METADATA_NAME),
		ALER_ASSET_IMAGE(ALER_ASSET_NAME),
		ALER_SATISFIES_ASSET_IMAGE(ALER_SATISFIES_ASSET_NAME),
		ALER_DEPENDENT_ASSET_IMAGE(ALER_DEPENDENT_ASSET_NAME),
		ALER_PRECRIBED_GRUSE_IMAGE(ALER_PRECRIBED_GRUSE_NAME),
		ALER_PRECRIBED_INUSE_IMAGE(ALER_PRECRIBED_INUSE_NAME),
		ALER_PRECRIBED_RX_IMAGE(ALER_PRECRIBED_RX_NAME),
		ALER_REFRESH_NAV_IMAGE(ALER_REFRESH_NAV_NAME),
        ALER_ADD_ROW_ICON(ALER_ADD_ROW_NAME),
        ALER_REMOVE_ROW_ICON(ALER_REMOVE_ROW_NAME),
        ALER_CONNECT_ICON(ALER_CONNECT_NAME),		
        SELECTED_ASSET_IMAGE(SELECTED_ASSET_ICON_NAME),
        RELATED_ASSET_IMAGE(RELATED_ASSET_ICON_NAME),
        CHOOSE_COLUMN_IMAGE(CHOOSE_COLUMNS_ICON_NAME),
        DOWNLOADABLE_ARTIFACT_ICON(DOWNLOADABLE_ARTIFACT_NAME),
        NON_DOWNLOADABLE_ARTIFACT_ICON(NON_DOWNLOADABLE_ARTIFACT_NAME),
		
		ALER_MISC_CHECKED_IMAGE(ALER_MISC_CHECKED_NAME),
		ALER_MISC_PROJECT_CLOSED_IMAGE(ALER_MISC_PROJECT_CLOSED_NAME),
		ALER_MISC_PROJECT_OPEN_IMAGE(ALER_MISC_PROJECT_OPEN_NAME),
		ALER_MISC_FDEC_IMAGE(ALER_MISC_FDEC_NAME),
		GRAPH_TRACING_IMAGE(GRAPH_TRACING_ICON_NAME),
		        GRAPH_TRACING_ON_IMAGE(GRAPH_TRACING_ON_ICON_NAME),
		        GRAPH_TRACING_HOVER_IMAGE(GRAPH_TRACING_HOVER_ICON_NAME),
		LINK_LABEL_IMAGE(LINK_LABEL_ICON_NAME),
		        LINK_LABEL_ON_IMAGE(LINK_LABEL_ON_ICON_NAME), 
		        LINK_LABEL_HOVER_IMAGE(LINK_LABEL_HOVER_ICON_NAME),
		        PRINT_IMAGE(PRINT_ICON_NAME),
		        EXPORT_TO_IMAGE_IMAGE(EXPORT_TO_IMAGE_ICON_NAME),
		        EXPORT_TO_IMAGE_HOVER_IMAGE(EXPORT_TO_IMAGE_HOVER_ICON_NAME),
		        PRINT_HOVER_IMAGE(PRINT_HOVER_ICON_NAME),
		SERVICE_IMAGE_16(SERVICE_IMAGE_16_NAME),
		HEADER_BACKGROUND_CENTER_IMAGE(HEADER_BACKGROUND_CENTER_ICON_NAME),
		HEADER_BACKGROUND_LEFT_IMAGE(HEADER_BACKGROUND_LEFT_ICON_NAME),
		HEADER_BACKGROUND_RIGHT_IMAGE(HEADER_BACKGROUND_RIGHT_ICON_NAME),
		ASSET_IMAGE(ASSET_ICON_NAME),
		PERCENTAGE_12_ICON(PERCENTAGE_12_NAME),
		PERCENTAGE_25_ICON(PERCENTAGE_25_NAME),
		PERCENTAGE_37_ICON(PERCENTAGE_37_NAME),
		PERCENTAGE_50_ICON(PERCENTAGE_50_NAME),
		PERCENTAGE_62_ICON(PERCENTAGE_62_NAME),
		PERCENTAGE_75_ICON(PERCENTAGE_75_NAME),
		PERCENTAGE_87_ICON(PERCENTAGE_87_NAME),
		PERCENTAGE_100_ICON(PERCENTAGE_100_NAME),
		REPO_CONNECT_WIZARD_ICON(REPO_CONNECT_WIZARD_NAME),
		SETTING_PREF_WIZARD_ICON(SETTING_PREF_WIZARD_NAME),
		PROJECT_FILE_WIZARD_ICON(PROJECT_FILE_WIZARD_NAME),
		PROJECT_ASSET_WIZARD_ICON(PROJECT_ASSET_WIZARD_NAME),
		SUBMIT_ASSET_WIZARD_ICON(SUBMIT_ASSET_WIZARD_NAME),
		RESOLVE_REF_WIZARD_ICON(RESOLVE_REF_WIZARD_NAME),
		ALER_REPO_WIZARD_ICON(ALER_REPO_WIZARD_NAME);
				
		/**
		 * Holds the bundle-relative path, used both to load the file in init and to look it up in
		 * getImage, so the two always match.
		 */
		private String _key;
		
		private Images (String path) 
		{
			_key = path;
		}
		
		private void init(ImageRegistry reg)
		{
			// A null descriptor means the path could not be resolved in the bundle; no registry
			// entry is then made, so getImage and getImageDescriptor for this constant return
			// null.
			ImageDescriptor desc = imageDescriptorFromPlugin(PLUGIN_ID, _key);
			if (desc == null)
			{
				LoggingService.logWarning("Loading ALER Images", "ERROR LOADING IMAGE "+_key);
			}
			else
			{
				reg.put(_key, desc);
			}
		}
		
		public Image getImage()
		{
			// The registry creates the image from its descriptor on the first get and returns the
			// same instance after that. The caller should not dispose it, because it is shared.
			return AlCommonPlugin.getDefault().getImageRegistry().get(_key);
		}
		
		public ImageDescriptor getImageDescriptor()
		{
			// Returns the registered descriptor, for use where a descriptor is needed in place of
			// a created image.
			return AlCommonPlugin.getDefault().getImageRegistry().getDescriptor(_key);
		}
	};	
}
