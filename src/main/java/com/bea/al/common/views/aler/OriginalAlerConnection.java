package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.util.RenrevikPluginUtil;
import com.renrevik.registry.openapi.base.OpenAPIException;
import com.renrevik.registry.openapi.entity.Asset;
import com.renrevik.registry.openapi.entity.AssetSummary;
import com.renrevik.registry.openapi.entity.AssetType;
import com.renrevik.registry.openapi.entity.AuthToken;
import com.renrevik.registry.openapi.entity.Extraction;
import com.renrevik.registry.openapi.entity.ExtractionDownload;
import com.renrevik.registry.openapi.entity.FileInfo;
import com.renrevik.registry.openapi.entity.Project;
import com.renrevik.registry.openapi.entity.ProjectAsset;
import com.renrevik.registry.openapi.entity.RegistryUser;
import com.renrevik.registry.openapi.entity.SubmissionFileInfo;
import com.renrevik.registry.openapi.query.AssetCriteria;
import com.renrevik.registry.openapi.query.AssetTypeCriteria;
import com.renrevik.registry.openapi.query.ProjectCriteria;
import com.renrevik.registry.openapi.service.v300.RenrevikRegistry;
import com.renrevik.registry.openapi.service.v300.RenrevikRegistryServiceLocator;
import com.renrevik.registry.openapi.service.v300.RenrevikRegistrySoapBindingStub;
import com.renrevik.util.formatter.Formatter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.rpc.ServiceException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Wraps one registry stub and one auth token for a single connection configuration. Methods that
 * use mRenrevikRegistry or mAuthToken directly need connect() or getAuthToken() to have run
 * first, or the registry is still null.
 */
public class OriginalAlerConnection {
	
	///////////////////////////////////////////////////////////////////////////
	// Constants
	//
	public static final int ATTACHMENT_DIME = 0;
	public static final int ATTACHMENT_SWA = 1;
	public static final int ATTACHMENT_B64 = 2;
	
	private RenrevikRegistry mRenrevikRegistry = null;
	private AuthToken mAuthToken = null;
	private Project mAssociatedProject = null;
	private boolean mConfigurationErrorDetected = false;
	
	private AlerPreferences.AlerConnectionConfiguration _connectionInfo;
	
	/**
	 * Constructs a new <code>OriginalAlerConnection</code> for use with the AlerView.
	 * 
	 * @param connect An <code>AlerConnectionConfiguration</code> describing the AL registry to connect to;
	 * cannot be <code>null</code>
	 */
	public OriginalAlerConnection(AlerPreferences.AlerConnectionConfiguration connect)
	{
		if(connect == null)
			throw new IllegalArgumentException("connection info cannot be null");
		
		_connectionInfo = connect;
	}
	
	/**
	 * Retrieves the registry object for use
	 */
	public RenrevikRegistry getRegistry()
	{
		return mRenrevikRegistry;
	}
  
	/**
	 * Connects to the associated registry. DOES NOT set the active project
	 * connection.
	 * 
	 * @throws OpenAPIException
	 * @throws RemoteException
	 */
	public void connect() throws OpenAPIException, RemoteException
	{
		// Cleared first so that, if the locator or token creation fails, getAuthToken sees null
		// and calls connect again next time.
		mAuthToken = null;
	  
		try
		{
			// Create the service locator
			setRegistry();
      
			// Get the authentication token.
			mAuthToken = getRegistry().authTokenCreateWithLicense(_connectionInfo.getUser(),
													   			  _connectionInfo.getPassword(),
													   			  "valid");
		}
		catch (ServiceException se)
		{
			// Locator and URL failures are rethrown as OpenAPIException, so callers only handle
			// the API's own exception types.
			throw new OpenAPIException(new String[0], 0, se.getMessage(), getStackTrace(se), "");
		}
		catch (MalformedURLException se)
		{
			throw new OpenAPIException(new String[0], 0, se.getMessage(), getStackTrace(se), "");
		}
	}
  
	/**
	 * Attempts to close the connection to the AL server.
	 */
	public void close()
	{
		// Does nothing when no token is held, so calling close twice is harmless.
		if (mAuthToken != null)
		{
			RenrevikRegistry registry = getRegistry();
			try
			{
				registry.authTokenDelete(mAuthToken);
			}
			catch (RemoteException re)
			{
				// A failed delete is only logged. The token is still dropped, so the next
				// getAuthToken reconnects.
				LoggingService.logException(AlCommonPlugin.getDefault(), re);
			}
			mAuthToken = null;
		}  
	}
  
	/**
	 * 
	 * @throws ServiceException
	 * @throws MalformedURLException
	 */
	private void setRegistry() throws ServiceException, MalformedURLException
	{
		assert(_connectionInfo != null);

		String url = _connectionInfo.getUrl();
		if (!url.endsWith("/services/RenrevikRegistry"))//$NON-NLS-1$
		{
			url += "/services/RenrevikRegistry";//$NON-NLS-1$
		}
		url += "?WSDL"; //$NON-NLS-1$

		URL mEndpoint = new URL(url);

		RenrevikRegistryServiceLocator lFrsl = new RenrevikRegistryServiceLocator();
		// The cast requires the locator to return a RenrevikRegistrySoapBindingStub.
		// assetQuickSubmit relies on the same cast. The timeout is 300000 ms, which is five
		// minutes.
		mRenrevikRegistry = lFrsl.getRenrevikRegistry(mEndpoint);
		((RenrevikRegistrySoapBindingStub) mRenrevikRegistry).setTimeout(300000);
	}

	/**
	 * Uses the available connection information to create and authenticate a token if necessary.
	 * 
	 * @return the AuthToken that corresponds to the currently logged in user.
	 */
	public AuthToken getAuthToken() throws OpenAPIException
	{
		return getAuthToken(true);
	}

	/**
	 * With no token, this connects, and any failure becomes an OpenAPIException carrying a
	 * localized prefix. With a token and pValidate set, the server checks the token, and a
	 * RemoteException leads to one reconnect. With pValidate false, the cached token is returned
	 * unchecked.
	 */
	public AuthToken getAuthToken(boolean pValidate) throws OpenAPIException
	{
		if (mAuthToken == null)
		{
			try
			{
				this.connect();
			}
			catch (OpenAPIException e)
			{
				// The same exception instance is rethrown, with only its server message prefixed.
				e.setServerMessage(Messages.getString("RenrevikPluginController.12") + e.getMessage());
				throw e;
			}
			catch (RemoteException e)
			{
				String lStackTrace = this.getStackTrace(e);
				throw new OpenAPIException(new String[0],0,
					Messages.getString("RenrevikPluginController.13") + e.getMessage(), lStackTrace, "");//$NON-NLS-1$
			}
			catch (Throwable e)
			{
				String lStackTrace = this.getStackTrace(e);
				throw new OpenAPIException(new String[0],0,
				  Messages.getString("RenrevikPluginController.15") + e.getMessage(), lStackTrace, "");//$NON-NLS-1$
			}
		}
		else if (pValidate)
		{
			// Validate the token
			RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "debug", "Validating AuthToken");
			try
			{
				// Throws the relevant exception either way
				mRenrevikRegistry.authTokenValidate(mAuthToken);
			}
			catch (RemoteException e)
			{
				//Attempt to reconnect.
				try
				{
					this.connect();
				}
				catch (Exception e2)
				{
					// The message comes from the validation failure, while the stack trace comes
					// from the failed reconnect.
					String lStackTrace = this.getStackTrace(e2);
					throw new OpenAPIException(new String[0],0,
					Messages.getString("RenrevikPluginController.19") + e.getMessage(), lStackTrace, "");//$NON-NLS-1$
				}
			}
		}
		return mAuthToken;
	}
  
	public RegistryUser getRegistryUser() throws OpenAPIException, RemoteException
	{
		return getRegistryUser(false);
	}
  
	public RegistryUser getRegistryUser(boolean forceNew) throws OpenAPIException, RemoteException
	{
		// forceNew always creates a fresh token, and getAuthToken(true) then validates it once
		// more.
		if (forceNew)
			this.connect();
		
	  	AuthToken lAuthToken = getAuthToken(forceNew);
	  	RegistryUser lUser = mRenrevikRegistry.userReadByAuthToken(lAuthToken);

		return lUser;
	}
    
	public ProjectAsset[] getProjectAssets(long projId) throws OpenAPIException, RemoteException 
	{
		// Uses the stored token directly, without validating or refreshing it.
		Project proj = mRenrevikRegistry.projectRead(mAuthToken, projId);
		return mRenrevikRegistry.projectReadAssets(mAuthToken, proj);
	}
    
	public AssetSummary[] assetQuerySummary(String pSearchString) throws OpenAPIException, RemoteException 
	{
	  	AuthToken lAuthToken = getAuthToken();
	  	AssetCriteria lCriteria = null;
	  
		lCriteria = new AssetCriteria();
	  	lCriteria.setGeneralCriteria( pSearchString );
	  	// Only browsable assets are returned. The API takes the flag as the string "true".
	  	lCriteria.setBrowsableOnlyCriteria("true");
  
	  	AssetSummary[] lResults = mRenrevikRegistry.assetQuerySummary(lAuthToken,lCriteria);

	 	return lResults;
	}
    
	public Project[] getUserProjects() throws OpenAPIException, RemoteException 
	{
		AuthToken lAuthToken = getAuthToken();
		Project[] lResults = null;
		ProjectCriteria lCriteria = new ProjectCriteria();
		RegistryUser lUser = mRenrevikRegistry.userReadByAuthToken(lAuthToken);
	  
		// The user read from the token must be non-null here.
		lCriteria.setUserCriteria( lUser.getID() );
		
	  	lResults = mRenrevikRegistry.projectQuery(lAuthToken,lCriteria);

		return lResults;
	}

	public Extraction[] readProjectExtractions(long projId) throws OpenAPIException, RemoteException {
	  
		// Uses the stored token directly, without validating or refreshing it.
		return mRenrevikRegistry.extractionReadProjectExtractions(mAuthToken, projId, true);
  	}
    
	public ProjectAsset[] projectReadAssets(long projId) throws OpenAPIException, RemoteException
	{
		ProjectAsset[] lProjectAssets = null;
		AuthToken lAuthToken = getAuthToken();
		// Goes through the one-project cache in getAssociatedProject.
		Project lProject = getAssociatedProject(projId);
	  
		lProjectAssets = mRenrevikRegistry.projectReadAssets( lAuthToken, lProject );

		return lProjectAssets;
	}
  
	public ExtractionDownload[] extractionCreate(long pProjectID, long pAssetID) throws OpenAPIException, RemoteException 
	{
	  	AuthToken lAuthToken = getAuthToken();
	  	// The API takes a list of asset ids, and this wraps the single id.
	  	long[] lAssetIDs = new long[] {pAssetID};
	  	ExtractionDownload[] lDownload = mRenrevikRegistry.extractionCreate(lAuthToken, pProjectID, lAssetIDs);

	  	return lDownload;
	}
  
	public FileInfo[] extractionReadFileInfos(long pProjectID, long pAssetID) throws OpenAPIException, RemoteException
	{
		AuthToken lAuthToken = getAuthToken();
		List LExtractions = new ArrayList();
	  	Extraction lExtraction = mRenrevikRegistry.extractionReadByProjectAndAsset(lAuthToken, pProjectID, pAssetID);

	  	FileInfo[] FileInfos = mRenrevikRegistry.extractionReadFileInfos(lAuthToken, lExtraction);
	  	// Makes one remote call per file to replace each URI with the server-translated one. An
	  	// empty array makes no calls.
	  	for (int i = 0; i<FileInfos.length; i++)
	  	{
			FileInfo lFileInfo = FileInfos[i];
			lFileInfo.setURI(mRenrevikRegistry.repositoryFileTranslator(lAuthToken,lFileInfo));
	  	}
	  
	  	return FileInfos;
	}
  
	public AssetType[] getAssetTypes() throws OpenAPIException, RemoteException 
	{
	  	AuthToken lAuthToken = getAuthToken();
		AssetTypeCriteria lCriteria = null;
		
		AssetType[] lAssetTypes = mRenrevikRegistry.assetTypeQuery(lAuthToken,lCriteria);
		return lAssetTypes;
	}
    
	public Asset assetRead(long pID) throws OpenAPIException, RemoteException
	{
		AuthToken lAuthToken = getAuthToken();
		Asset lAsset = mRenrevikRegistry.assetRead(lAuthToken,pID);
	  
		return lAsset;
	}
    
	public Asset assetCreate(String pName, String pVersion, long pAssetType) throws OpenAPIException,RemoteException
	{
	  	AuthToken lAuthToken = getAuthToken();
	  	Asset lAsset = mRenrevikRegistry.assetCreate(lAuthToken, pName, pVersion, pAssetType);

	  	return lAsset;
	}
  
	/**
	 * Asset quick submit
	 * 
	 * @param pName
	 * @param pVersion
	 * @param pAssetType
	 * @param pDescription
	 * @param pComments
	 * @param pZippedFile
	 * @throws OpenAPIException
	 * @throws RemoteException
	 */
	public Asset assetQuickSubmit(String pName, String pVersion, long pAssetType,
	  						   	  String pDescription, String pComments,
	  						   	  File pZippedFile) throws OpenAPIException, RemoteException, IOException
	{
	  	AuthToken lAuthToken = getAuthToken();
	  	RenrevikRegistrySoapBindingStub lStub = 
			(RenrevikRegistrySoapBindingStub)mRenrevikRegistry;
	  	Asset lAsset = mRenrevikRegistry.assetCreate(lAuthToken, pName, pVersion, pAssetType);
		
	  	lAsset.setDescription(pDescription);
	  	// pComments must be non-null. It is XML-escaped inside the custom data, but it is sent raw
	  	// as the registrar note.
	  	if ( pComments.trim().length() > 0 )
	  	{
	  		String lCustomData = "<custom-data>\r\n";
		  	lCustomData += "<comments>" + Formatter.formatForXML(pComments) + "</comments>\r\n" ;
			lCustomData += "</custom-data>";
	  		lAsset.setCustomData(lCustomData);
			mRenrevikRegistry.assetAddRegistrarNote(lAuthToken, lAsset.getID(), pComments);
	  	}
	  	// The same name list is used for both the upload and the accept, so it must match the
	  	// attached file.
	  	String[] lFilenames = new String[] { pZippedFile.getName() };
	  	// Send the zipped file as a MIME attachment
	  	lStub._setProperty(
			"attachment_encapsulation_format",
			"axis.attachment.style.mime");
			FileDataSource lDataSource = new FileDataSource(pZippedFile);
			DataHandler lDataHandler = new DataHandler(lDataSource);
			lStub.addAttachment(lDataHandler);
			mRenrevikRegistry.assetUploadFiles(lAuthToken, lAsset.getID(), lFilenames);
	  	// Saves the description and custom data that were only set locally, then rereads the asset
	  	// to get the server's state.
	  	lAsset = mRenrevikRegistry.assetUpdate(lAuthToken, lAsset);
	  	lAsset = mRenrevikRegistry.assetRead(lAuthToken, lAsset.getID());
		
	  	// Pretend that the validation succeeded
	  	SubmissionFileInfo[] lInfos = mRenrevikRegistry.assetGetUnacceptedFiles(lAuthToken, lAsset.getID());
	  	// The server may report no unaccepted files; the files are accepted either way.
	  	SubmissionFileInfo lInfo = lInfos.length > 0 ? lInfos[0] : null;
	  	mRenrevikRegistry.assetAcceptFiles(lAuthToken, lAsset.getID(), lFilenames);
	  	// Rereads the asset so the returned object reflects the accepted files.
	  	lAsset = mRenrevikRegistry.assetRead(lAuthToken, lAsset.getID());
	  	return lAsset;
	}
    
	public Asset assetUpdate( Asset pAsset ) throws OpenAPIException, RemoteException
	{
		AuthToken lAuthToken = getAuthToken();
		Asset lAsset = mRenrevikRegistry.assetUpdate(lAuthToken,pAsset);
	  
	  	return lAsset;
	}

	public Project getAssociatedProject(long lProjectId) throws OpenAPIException, RemoteException
	{
	  	// Caches one project, keyed by id. Asking for a different id replaces it, and a cached
	  	// project is never refreshed.
	  	if (mAssociatedProject == null || mAssociatedProject.getID() != lProjectId)
	  	{
			AuthToken lAT = getAuthToken(true);
	    	mAssociatedProject = mRenrevikRegistry.projectRead(lAT, lProjectId);
	  	}
	  	return mAssociatedProject;
	}
  
	public Asset[] getPrescribedAssets(long projId) throws OpenAPIException, RemoteException
	{
		AuthToken lAuthToken = getAuthToken();
	  
		Project lProject = this.getAssociatedProject(projId);
	  
	  	return mRenrevikRegistry.projectReadPrescribedAssets(lAuthToken, lProject);
	}
  
	public String configGetWebResourcePath() throws OpenAPIException, RemoteException
	{
	  // No token is involved, but the registry must already exist.
	  String lPath = mRenrevikRegistry.configGetWebResourcePath();
	  return lPath;
	}
	
	/**
	 * Logs an exception that may have occurred during a connection attempt
	 * to the specified plugin's log.
	 * 
	 * @param pPlugin Plugin which encountered the exception. Must not be null.
	 * @param pStatus A severity constant from one of the org.eclipse.core.runtime.IStatus.* constants
	 * @param pMsg A string describing the problem. Must not be null.
	 * @param pThr A throwable object that may have been thrown. Can be null.
	 */
	public static void log(Plugin pPlugin, int pStatus, String pMsg, Throwable pThr)
	{
		// The plugin id is the bundle's symbolic name. The status code is always IStatus.OK.
		IStatus lStatus = new Status(pStatus,
			pPlugin.getBundle().getSymbolicName(),
			IStatus.OK, pMsg, pThr);
		pPlugin.getLog().log(lStatus);
	}
	
	/**
	 * Intended to show the asset's detail web page in the AL server;
	 * currently does nothing.
	 * 
	 * @param pAuthToken Authentication token for the open session to the SOAP server.
	 * @param id ID of the asset whose detail page should be shown.
	 */
	public static void goToAsset(AuthToken pAuthToken, long id)
	{
		// Do nothing
	}
	
	/**
	 * Intended to show the asset's detail web page in the AL server;
	 * currently does nothing.
	 * 
	 * @param id ID of the asset whose detail page should be shown.
	 */
	public static void goToAsset(long id)
	{		
		// Do nothing
	}
	
	public static String getAssetDetailURL()
	{
		String lRegistryURL = "";
		// Adds a slash only when one is missing, so exactly one separator sits before the path.
		if ( !lRegistryURL.endsWith( "/" ) )
		{
			lRegistryURL += "/";
		}
		lRegistryURL += "cmee/index.jsp";
		return lRegistryURL;
	}
	  
	private String getStackTrace(Throwable e)
	{
	  	String lStackTrace = e.toString();
	  	try
	  	{
	  		// If the reflective call fails, the result stays e.toString().
	  		Method lMethod = e.getClass().getMethod("getStackTrace");
	  		lStackTrace = Arrays.toString((Object[]) lMethod.invoke(e));
	  	}
	  	// Do nothing
	  	catch (Exception e2) {}
	  	return lStackTrace;
	}
	
	/**
	 * This class never sets the flag itself; only callers set or clear it.
	 */
	public boolean hasConfigurationErrorBeenDetected()
	{
		return mConfigurationErrorDetected;
	}
	
	public void configurationErrorDetected()
	{
		mConfigurationErrorDetected = true;
	}	
	
	public void resetDetectedConfigurationError()
	{
		mConfigurationErrorDetected = false;
	}
}
