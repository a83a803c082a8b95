package com.bea.al.common.views.aler.preferences;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.util.EncryptUtil;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.core.util.AlerEndpointConstants;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.plugin.aler30.ALERConfiguration;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ObjectUtil;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.openapi.base.OpenAPIException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Singleton class that has some useful constants for accessing workshop preferences and persist to preference store.  Synchronizes 
 * aspects of workshop preferences with active Sync ALER30 endpoint and the original ALER API Connection.
 *
 * Registered listeners are notified when the connection configuration changes.
 */
public class AlerPreferences extends  AbstractPreferenceInitializer 
{
	private static final ResourceLoader _resourceLoader = new ResourceLoader(AlerPreferences.class);
	/**
	 * Enum values used to show the status of connecting with an ALER instance.
	 *
	 */
	public enum ConnectionStatus 
	{
		Connected          { public String toString() { return _resourceLoader.resource("connected-string"); }},
		Disconnected       { public String toString() { return _resourceLoader.resource("disconnected-string"); }},
		Invalid            { public String toString() { return _resourceLoader.resource("invalid-credentials-string"); }};
	}
	
	/**
	 * Values of preference store aler download metadata elements.
	 */
	private static final String ALER_DOWNLOAD_ATTRIBUTE_FOLDER_ID   = "aler.download.download-folder";
	private static final String ALER_DOWNLOAD_ATTRIBUTE_SUBSCRIBE_TO_ASSETS_ID  = "aler.download.subscribe";
	private static final String ALER_DOWNLOAD_ATTRIBUTE_DESIRED_TYPES_ID = "aler.download.artifact-types";
	private static final String ALER_DOWNLOAD_ATTRIBUTE_DEPENDENCY_GRAPH_ID = "aler.download.dependency-graph";
	private static final String DOWNLOAD_DESIRED_TYPES_DELIMETER = ",";
	/**
	 * Key of preference to store scm spec name in.
	 */
	private static final String ALER_SCM_NAME = "aler.scm.name";

	/**
	 * Page Id for preference pane.
	 */
	public static final String PAGE_ID = "com.bea.al.common.views.aler.preferences.AlerPreferencePage";
	/**
	 * Url to use when connecting to ALER.
	 */
	public static final String ALER_URL_PREF_ID = "aler.connection.url";
	/**
	 * User name to use when connecting to ALER.
	 */
	public static final String USER_PREF_ID = "aler.connection.user";
	/**
	 * Name of preference that stores the password for connecting to ALER.
	 */
	public static final String PASSWORD_PREF_ID = "aler.connection.password";
	/**
	 * Name of preference where user's current ALER project is stored.
	 */
	public static final String ALER_PROJECT_PREF_ID = "aler.project.default";
	/**
	 * Name of preference where user's desired namespace for newly created ALER assets is stored.
	 */
	private static final String ALER_NAMESPACE_PREF  = "aler.namespace";
	/**
	 * Name of preference usage-detection.
	 */
	public static final String USAGE_DETECTION_PREF_ID     = "aler.usage.detection";
	/**
	 * Suffix of ALER's Application Name.
	 */
	public static final String APP_SUFFIX                  = "/services/RenrevikRegistry";
	/**
	 * Single instance of class.
	 */
	 private static AlerPreferences _instance = new AlerPreferences();
	/**
	 * Local cache of connection properties.
	 */
	 private static AlerConnectionConfiguration _alerConnection ;
	/**
	 * Local cache of user's default project id.
	 */
	 private static long _defaultAlerProjectId = -1 ;
	/**
	 * Local cache of user's usage detection setting.
	 */
	 private static boolean _usageDetection = false;
	/**
	 * Local cache of default namespace
	 */
	 private static String _defaultNamespace="";
	/**
	 * Local cache of download metadata.
	 */
	 private static AlerDownloadMetadata _currentDownloadMetadata = null;
	/**
	 * Local cache of user's current scm spec name.
	 */
	 private static String _currentScmSpec = null;

	/**
	 * Local connection configurations.
	 */	
	private static List<AlerConnectionConfiguration> _connectionConfigurations = new ArrayList<AlerConnectionConfiguration>(); 
	
	/**
	 * Local listeners
	 */
	private static List<IAlerPreferenceChangeListener> _listeners = new ArrayList<IAlerPreferenceChangeListener>();
	
	/**
	 * Default constructor needed to maintain plugin contract.
	 */
	public AlerPreferences()
	{
		// Each construction replaces the single instance, so get() returns the most recently
		// created object rather than the one made by the static initializer.
		_instance = this;
	}
	
	/**
	 * Returns single instance of class.
	 * @return single instance of class.
	 */
	public static AlerPreferences get()
	{
		// The static initializer always assigns _instance, so this only fails if class
		// initialization itself did not finish.
		if (_instance == null)
		{
			throw new IllegalStateException("Expected AlerPreferences to be initialized before being accessed");
		}
		return _instance;	
	}

	/**
	 * Adds a preference listener to be notified when the connection configuration changes.
	 * @param list listener to be notified.
	 */
	public void addPreferenceChangeListener(IAlerPreferenceChangeListener list)
	{
		// Null and already-registered listeners are ignored, so each listener is notified at most
		// once per change.
		if (list != null && !_listeners.contains(list))
		{
			_listeners.add(list);
		}
	}
	
	/**
	 * Removes a listener.
	 * @param list listener to remove.
	 */
	public void removePreferenceChangeListener(IAlerPreferenceChangeListener list)
	{
		if (list!= null)
		{
			// Removing a listener that was never registered leaves the list unchanged.
			_listeners.remove(list);
		}
	}
	
	/**
	 * Connects the given configuration and stores it in the local configurations.
	 * @param con configuration to connect and store.
	 */
	public void updateConnectionConfiguration(AlerConnectionConfiguration con) throws Exception
	{
		if (con == null)
		{
			throw new java.lang.NullPointerException();
		}
		// Looked up before connecting, because connect() changes the status that equals()
		// compares; an equal but separate entry would no longer match afterwards.
		int index = _connectionConfigurations.indexOf(con);
		
		try
		{
			// On failure, the user sees one dialog chosen by exception type, then the exception is
			// rethrown and the list is left unchanged.
			con.connect();
		}
		catch(Exception x)
		{
			if(x instanceof ConnectionException)
			{
				DialogService.showErrorDialog (_resourceLoader.resource("connection-exception-msg"));
			}
			else if(x instanceof RepositoryException)
			{
				RepositoryException rx = (RepositoryException)x;
				DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(rx));
			}
			else if(x instanceof OpenAPIException)
			{
				OpenAPIException oae = (OpenAPIException) x;
				DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(oae));	
			}
			else
			{
				DialogService.showErrorDialog (_resourceLoader.resource("unable-to-connect-msg") + AlerPropertiesUtil.getCheckTheLogMsg());
			}
			throw x;
		}
		
		// A new configuration is appended; an equal one replaces the stored entry in place,
		// keeping its position.
		if (index == -1)
		{
			_connectionConfigurations.add(con);
		}
		else
		{
			_connectionConfigurations.set(index, con);
		}
	}

	public void closeAlerConnection()
	{
		// Ensures _alerConnection is non-null before its fields are touched.
		loadPreferences();
		closeAlerConnection(_alerConnection);
		
		// Listeners are notified even when nothing was connected.
		notifyListeners();
	}

	/**
	 * Closes the connection of the given configuration (a tested one or the default); listeners
	 * are not told.
	 */
	public void closeAlerConnection(AlerConnectionConfiguration con)
	{
		// Marked disconnected first, so the status is right even if disconnecting the endpoint
		// fails.
		con._connectionStatus = ConnectionStatus.Disconnected;
		if(con._alerEndpoint != null)
		{
			try
			{
				con._alerEndpoint.disconnectFromRepository();
			}
			catch(RepositoryException re)
			{
				DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(re));
				LoggingService.logException(AlCommonPlugin.getDefault(), re);
			}
		}
		// Cleared even when disconnect threw, since that exception is caught above.
		con._alerEndpoint = null;
		
		if(con._originalAlerConnection != null)
			con._originalAlerConnection.close();
		con._originalAlerConnection = null;
	}

	/**
	 * Tells the listeners about the default connection on the UI thread, since they update
	 * widgets; callers may be background jobs.
	 */
	private void notifyListeners()
	{
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				for (IAlerPreferenceChangeListener l : _listeners)
				{
					l.connectionConfigurationChanged(_alerConnection);
				}
			}
		});
	}

    /**
     * Returns our preference store.
     * @return the plugin's persistent preference store.
     */
   public IPersistentPreferenceStore getPreferenceStore()
   {
        IPreferenceStore prefStore =
            AlCommonPlugin.getDefault().getPreferenceStore();
        // Sanity check that the store can be saved.
        assert prefStore instanceof IPersistentPreferenceStore :
            "Expected the al common preference store to be of type " + 
            "IPersistentPreferenceStore";
        return  (IPersistentPreferenceStore) prefStore;   
   }

    @Override
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = getPreferenceStore();
        // Connection defaults are stored encrypted because loadPreferences() decrypts whatever the
        // store returns, defaults included.
        store.setDefault(ALER_URL_PREF_ID,EncryptUtil.encrypt("http://"));
        store.setDefault(USER_PREF_ID,  EncryptUtil.encrypt(""));
        store.setDefault(PASSWORD_PREF_ID, EncryptUtil.encrypt(""));
        // -1 means no default project, the same value used when a null project is set.
        store.setDefault(ALER_PROJECT_PREF_ID, -1L);
        store.setDefault(USAGE_DETECTION_PREF_ID, false);
        // The usage detection page's settings, read by the detection jobs without the page.
        store.setDefault("monitorprojectdefault", true);
        store.setDefault("monitorclasspath", true);
        store.setDefault("monitorjre", false);
        store.setDefault("cachefingerprints", true);
        store.setDefault("monitorfilepatterns", false);
        store.setDefault("includefilepattern", "");
        store.setDefault("excludefilepattern", "");
        store.setDefault(ALER_NAMESPACE_PREF, "");
        store.setDefault(ALER_DOWNLOAD_ATTRIBUTE_FOLDER_ID, "");
        store.setDefault(ALER_DOWNLOAD_ATTRIBUTE_SUBSCRIBE_TO_ASSETS_ID, false);
        store.setDefault(ALER_DOWNLOAD_ATTRIBUTE_DESIRED_TYPES_ID, "");
        // Matches the field initializer in AlerDownloadMetadata, so a fresh object and a fresh
        // store agree.
        store.setDefault(ALER_DOWNLOAD_ATTRIBUTE_DEPENDENCY_GRAPH_ID, true);
        store.setDefault(ALER_SCM_NAME, "");
    }
    
    public AlerConnectionConfiguration getConnectionConfiguration()
    {
	    loadPreferences();
		return _alerConnection;
    }    
    
    public long getWorkspaceDefaultAlerProject()
    {
    	loadPreferences();
    	return _defaultAlerProjectId;
    }
    
    public String getWorkspaceDefaultNamespace()
    {
    	loadPreferences();
    	return _defaultNamespace;
    }
    
    public boolean isUsageDetectionEnabled()
    {
    	loadPreferences();
    	return _usageDetection;
    }
    
    /**
     * Each group is read from the store once and cached; later reads return the cache, so store
     * changes made without these setters are not seen.
     */
    private void loadPreferences()
    {
        IPreferenceStore store = getPreferenceStore();
        // Project id, usage detection and namespace are read only while _alerConnection is null;
        // once it is set here, they keep their current values.
        if (_alerConnection == null)
        {
	        _alerConnection = new AlerConnectionConfiguration();
	        _alerConnection.setUrl(EncryptUtil.decrypt(store.getString(ALER_URL_PREF_ID)));
	        _alerConnection.setUser( EncryptUtil.decrypt(store.getString(USER_PREF_ID)));   
	        _alerConnection.setPassword( EncryptUtil.decrypt(store.getString(PASSWORD_PREF_ID)));
	        _defaultAlerProjectId = store.getLong(ALER_PROJECT_PREF_ID);
	        _usageDetection = store.getBoolean(USAGE_DETECTION_PREF_ID);
	        _defaultNamespace=store.  getString(ALER_NAMESPACE_PREF);
        }
        if (_currentDownloadMetadata == null)
        {
        	_currentDownloadMetadata = new AlerDownloadMetadata();
        	_currentDownloadMetadata.setDownloadFolder(store.getString(ALER_DOWNLOAD_ATTRIBUTE_FOLDER_ID));
        	_currentDownloadMetadata.setSubscribeToAssets(store.getBoolean(ALER_DOWNLOAD_ATTRIBUTE_SUBSCRIBE_TO_ASSETS_ID));
        	_currentDownloadMetadata.setDesiredTypes(store.getString(ALER_DOWNLOAD_ATTRIBUTE_DESIRED_TYPES_ID));
        	_currentDownloadMetadata.setDownloadDependencyGraph(store.getBoolean(ALER_DOWNLOAD_ATTRIBUTE_DEPENDENCY_GRAPH_ID));
        }
        // The store returns an empty string rather than null, so this branch runs only once.
        if (_currentScmSpec == null)
        {
        	_currentScmSpec = store.getString(ALER_SCM_NAME);
        }
    }    

	/**
     * Set the default connection configuration..  DO NOT attempt to connect to the connection
     * configuration.
     */
	public void setDefaultConnectionConfiguration(AlerConnectionConfiguration config) 
	{
		if (config == null)
		{
			throw new IllegalArgumentException("Connection configuration cannot be null");
		}
		// The stored defaults are loaded first, so the new connection does not stop them loading.
		// A replaced live connection is closed. The cache is replaced before saving, so it holds
		// the new values even if the save fails.
		loadPreferences();
		if (_alerConnection != null && _alerConnection != config)
			closeAlerConnection(_alerConnection);
		_alerConnection = config;
        IPersistentPreferenceStore store = getPreferenceStore();
        store.setValue(ALER_URL_PREF_ID,EncryptUtil.encrypt(_alerConnection.getUrl()));
        store.setValue(USER_PREF_ID,  EncryptUtil.encrypt(_alerConnection.getUser()));
        store.setValue(PASSWORD_PREF_ID, EncryptUtil.encrypt(_alerConnection.getPassword()));
        
        try 
        {
            // Listeners are notified only after a successful save; an IOException is logged and
            // listeners are not told.
            store.save();
	        notifyListeners();
        }
        catch (IOException iox) 
        {
            LoggingService.logException(AlCommonPlugin.getDefault(), iox);
        }
	}
	
	/**
	 * Made public so that part of the lifecycle for aler properties can be done outside of this 
	 * class.
	 * @param pe project to make default, or null for none.
	 */
	public void setWorkspaceDefaultAlerProject(ProjectEntity pe) 
	{
		// A null project is stored as -1, the same as the default.
		long projId = pe == null? -1 : pe.getID();
		setWorkspaceDefaultAlerProject(projId);
	}
	
	/**
	 * Set the prefence store value and local cache to the passed in user default ALER project.
	 * @param projId project id to make default for the user.
	 */
	public void setWorkspaceDefaultAlerProject(long projId)
	{
		_defaultAlerProjectId = projId;
        IPersistentPreferenceStore store = getPreferenceStore();
        store.setValue(ALER_PROJECT_PREF_ID,_defaultAlerProjectId);
        
        save();
	}
	
	/**
	 * Set the default namespace for the user.
	 * @param namespace default namespace to persist and apply to user's ALER; null is stored as an empty string.
	 */
	public void setDefualtNamespace(String namespace)
	{
		if (namespace == null)
		{
			namespace = "";
		}
		_defaultNamespace = namespace;
		IPersistentPreferenceStore store = getPreferenceStore();
		store.setValue(ALER_NAMESPACE_PREF, _defaultNamespace);
		save();
	}
	
	/**
	 * Handles a save and exception logging.
	 */
	public void save()
	{
	     // Save failures are logged, not thrown, so callers cannot tell whether the values reached
	     // disk.
	     IPersistentPreferenceStore store = getPreferenceStore();
	        try 
	        {
	            store.save();
	        }
	        catch (IOException iox) 
	        {
	            LoggingService.logException(AlCommonPlugin.getDefault(), iox);
	        }		
		
	}
	
	/**
	 * Turns the usage-detection feature on or off.
	 * @param usage if set to true, then automatic resolution of selected assets to import is turned on; if set to false, then automatic resolution of selected assets is turned off.
	 */
	public void setUsageDetection(boolean usage)
	{
		_usageDetection = usage;
        IPersistentPreferenceStore store = getPreferenceStore();
        store.setValue(USAGE_DETECTION_PREF_ID, _usageDetection);
        save();
	}
	
	
	/**
	 * Reads straight from the store, bypassing the cached connection fields.
	 */
	public String getEncryptedPreference(String pKey) {
		String lPreference = getPreferenceStore().getString(pKey );
		return EncryptUtil.decrypt( lPreference );
	}
	
	/**
	 * Does not save and does not update the cache; call save() to persist the value.
	 */
	public void setEncryptedPreference(String pKey, String pValue) {
		IPreferenceStore lPreferenceStore = getPreferenceStore();
        lPreferenceStore.setValue(pKey, EncryptUtil.encrypt( pValue )) ;
	}

	
	/**
	 * Class that serves as a placeholder for information regarding an ALER connection.
	 */	
    public static class AlerConnectionConfiguration 
    {
    	private String _url;
    	private String _user;
    	private String _password;
    	private boolean _workspaceDefault;
    	private ConnectionStatus _connectionStatus;
    	private ALER30Endpoint _alerEndpoint;
    	private OriginalAlerConnection _originalAlerConnection;
    	
    	private boolean _isBusy = false;
    	
		public String getUrl() 
		{
			return _url;
		}

		public void setUrl(String url) 
		{
			_url = url;
		}

		public String getPassword() 
		{
			return _password;
		}

		public void setPassword(String password) 
		{
			_password = password;
		}

		public String getUser() 
		{
			return _user;
		}

		public void setUser(String user) 
		{
			_user = user;
		}

		public boolean isWorkspaceDefault() 
		{
			return _workspaceDefault;
		}

		public void setWorkspaceDefault(boolean workspaceDefault) 
		{
			_workspaceDefault = workspaceDefault;
		}

		public ConnectionStatus getConnectionStatus() 
		{
			return _connectionStatus;
		}

		/**
		 * Throws while the connection is marked busy; getOriginalAlerConnection() does no such
		 * check.
		 */
		public ALER30Endpoint getEndpoint() throws ConnectionBusyException 
		{
			if(_isBusy)
				throw new ConnectionBusyException();
			return _alerEndpoint;
		}

		public OriginalAlerConnection getOriginalAlerConnection() { return _originalAlerConnection; }
		public void setOriginalAlerConnection(OriginalAlerConnection alerConnection) { _originalAlerConnection = alerConnection; }

		
		/**
		 * Connect to ALER.
		 * @throws Exception if unable to connect.
		 */
		private void connect() throws Exception 
		{
			// The status becomes Connected only after both the sync endpoint and the OpenAPI
			// connection succeed; any failure closes what did connect, marks it Invalid and
			// rethrows. A connection already open is closed before connecting again.
			get().closeAlerConnection(this);
			try 
			{
				// connect to ALER via the sync endpoint and via openapi
				_alerEndpoint = connectToRepository();
				_originalAlerConnection = connectToRepositoryViaAler();
				_connectionStatus =  ConnectionStatus.Connected;
			}
			catch(Exception x) 
			{
				get().closeAlerConnection(this);
				_connectionStatus =  ConnectionStatus.Invalid;
				throw x;
			}
		}
		
		/**
		 * Create a new connection to the alrmodel using this configuration's credentials and return the connected endpoint.
		 * @throws com.bea.sync.exception.InternalFailureException if unable to create a new endpoint.
		 * @throws com.bea.sync.exception.ConnectionException if exception raised by connect to repository.  Probably an invalid credential.
		 */
		private ALER30Endpoint connectToRepository() throws RepositoryException, InternalFailureException, ConnectionException
		{
			ALER30Endpoint alerEndpoint = (ALER30Endpoint) AlerEndpointConstants.SyncEndpointRegistry.createEndpoint(AlerEndpointConstants.getAlerEndpointDescriptor(), new HashMap<String,String>());
	        ALERConfiguration config = new ALERConfiguration();
	        config.setUser(getUser());
	        config.setPassword(getPassword());
	        String url = getUrl();
	        if (!url.endsWith(APP_SUFFIX))
	        {
	        	url = url + APP_SUFFIX;
	        }
	        config.setUrl(url);
			alerEndpoint.configure(config);
			alerEndpoint.connectToRepository();
			return alerEndpoint;			
		}
		
		private OriginalAlerConnection connectToRepositoryViaAler() throws RemoteException, OpenAPIException
		{
			OriginalAlerConnection oac = new OriginalAlerConnection(this);
			oac.connect();
			return oac;
		}

		@Override
		public boolean equals(Object other) 
		{
			if (!(other instanceof AlerConnectionConfiguration))
			{
				return false;
			}
			AlerConnectionConfiguration otherAcc = (AlerConnectionConfiguration) other;
			// Compares credentials and connection status only; the endpoint, workspace-default
			// flag and busy flag do not affect equality.
			return (
						ObjectUtil.areEqual(_url, otherAcc._url) &&
						ObjectUtil.areEqual(_user, otherAcc._user) &&
						ObjectUtil.areEqual(_password, otherAcc._password) &&
						_connectionStatus == otherAcc._connectionStatus
					);
		}

		public boolean isBusy() {
			return _isBusy;
		}

		public void setBusy(boolean b) {
			_isBusy = b;
		}

    }
    
    public static class ConnectionBusyException extends Exception { }
    
	public AlerDownloadMetadata getDownloadMetadata()
	{
		loadPreferences();
		return _currentDownloadMetadata;
	}
	
	public void setDownloadMetadata (AlerDownloadMetadata dlmd)
	{
		// A null argument is ignored, leaving the cache and the store unchanged.
		if (dlmd == null)
		{
			return;
		}
		_currentDownloadMetadata = dlmd;
        IPersistentPreferenceStore store = getPreferenceStore();
        store.setValue(ALER_DOWNLOAD_ATTRIBUTE_FOLDER_ID, _currentDownloadMetadata.getDownloadFolder());
        store.setValue(ALER_DOWNLOAD_ATTRIBUTE_SUBSCRIBE_TO_ASSETS_ID, _currentDownloadMetadata.isSubscribeToAssets());
        store.setValue(ALER_DOWNLOAD_ATTRIBUTE_DESIRED_TYPES_ID, _currentDownloadMetadata.getDesiredTypesAsString());
        store.setValue(ALER_DOWNLOAD_ATTRIBUTE_DEPENDENCY_GRAPH_ID, _currentDownloadMetadata.isDownloadDependencyGraph());
        save();
	}

	
    public String getScmSpecName()
    {
    	loadPreferences();
    	return _currentScmSpec;
    }
    
    public void setScmSpecName(String scmName)
    {
    	// A null argument is ignored, leaving the cache and the store unchanged.
    	if (scmName == null)
    	{
    		return;
    	}
    	_currentScmSpec = scmName;
    	
        IPersistentPreferenceStore store = getPreferenceStore();
        store.setValue(ALER_SCM_NAME, _currentScmSpec);
        save();
    }
	
    public static class AlerDownloadMetadata
    {
    	private String   _downloadFolder;
    	private boolean  _subscribeToAssets = false;
    	private boolean  _downloadDependencyGraph = true;
    	/**
    	 * An empty array by default, so getDesiredTypesAsString() yields "" rather than failing.
    	 */
    	private String[] _desiredTypes = new String[0];
    	
		public String[] getDesiredTypes() 
		{
			return _desiredTypes;
		}
		
		public void setDesiredTypes(String[] desiredTypes) 
		{
			_desiredTypes = desiredTypes;
		}
		
		/**
		 * A null or empty string leaves the current types untouched. StringTokenizer skips empty
		 * tokens, so "a,,b" gives ["a","b"], and countTokens() sizes the array exactly.
		 */
		public void setDesiredTypes(String desiredTypesAsStr)
		{
			if (!StringUtil.isEmpty(desiredTypesAsStr))
			{
				StringTokenizer st = new StringTokenizer(desiredTypesAsStr, DOWNLOAD_DESIRED_TYPES_DELIMETER);
				int numTokens = st.countTokens();
				_desiredTypes = new String[numTokens];
				int i=0;
				while(st.hasMoreTokens())
				{
					_desiredTypes[i] = st.nextToken();
					++i;
				}
			}
		}
		
		public boolean isDownloadDependencyGraph() 
		{
			return _downloadDependencyGraph;
		}
		
		public void setDownloadDependencyGraph(boolean downloadDependencyGraph) 
		{
			_downloadDependencyGraph = downloadDependencyGraph;
		}
		
		public String getDownloadFolder() 
		{
			return _downloadFolder;
		}
		
		public void setDownloadFolder(String downloadFolder) 
		{
			_downloadFolder = downloadFolder;
		}
		
		public boolean isSubscribeToAssets() 
		{
			return _subscribeToAssets;
		}
		
		public void setSubscribeToAssets(boolean subscribeToAssets) 
		{
			_subscribeToAssets = subscribeToAssets;
		}
		
		/**
		 * The inverse of setDesiredTypes(String): ["a","b"] becomes "a,b". A type that contains a
		 * comma comes back as two types after reloading.
		 */
		public String getDesiredTypesAsString()
		{
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<_desiredTypes.length; ++i)
			{
				if (i > 0)
				{
					sb.append(DOWNLOAD_DESIRED_TYPES_DELIMETER);
				}				
				sb.append(_desiredTypes[i]);
			}
			return sb.toString();
		}
    	
    	
    }
}
