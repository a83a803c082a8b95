/*
 * Builds the right-click menu of a viewer that lists repository assets, and runs the actions
 * picked from it. The constructor attaches the menu and registers this handler. Each time the menu
 * opens, menuAboutToShow rebuilds it from the current selection, but only while the connection
 * preferences report Connected and exactly one distinct asset is selected. The nested actions
 * capture the endpoint, connection or configuration at that moment. They download artifacts into a
 * workspace folder under the progress service, toggle a registry subscription, open the details
 * pane or the asset's edit page, and read a model into an editor.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.ui.dialog.FullDetailsDialog;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.ReportUtil;
import com.bea.al.common.views.aler.actions.SyncModelEditorInput;
import com.bea.al.common.views.aler.dialog.DownloadArtifactsDialog;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerDownloadMetadata;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionBusyException;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.AssetArtifactCoupling;
import com.bea.sync.common.report.StatusReport;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.SyncModel;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.plugin.aler30.download.ALERArtifactDownloader;
import com.bea.sync.plugin.aler30.read.ALERModelIdentifier;
import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.download.Downloadable;
import com.bea.sync.repmodel.download.RepositoryDownloadable;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.sync.repmodel.util.AssetEntityHelper;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.openapi.base.OpenAPIException;
import com.renrevik.registry.openapi.entity.AuthToken;
import com.renrevik.registry.openapi.service.v300.RenrevikRegistry;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * <code>ContextMenuHandler</code> sets up and handles contextual menu (right
 * click) interaction with a JFace Viewer.
 */

public class ContextMenuHandler implements IMenuListener {
    
    /**
     * Supplies every label, prompt and message below, including those of the static nested
     * actions, which cannot reach instance fields.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(ContextMenuHandler.class);
    
    /**
     * Its selection decides which entries the menu gets, and its control hosts the menu.
     */
    private Viewer _viewer;
    
    /**
     * Its embedded web browser is where ShowInAssetDetailsViewAction opens the details pane.
     */
    private AlerBrowser _alerBrowser;

    /**
     * Creates a context menu for the viewer and registers this handler as its
     * menu listener.
     * 
     * @param viewer
     *            a viewer
     */
        
    public ContextMenuHandler(AlerBrowser alerBrowser, Viewer viewer) {
        // getSite() is called on alerBrowser directly, so the browser must be non-null and already
        // have a site.
        if (alerBrowser.getSite() == null) {
            throw new IllegalArgumentException("The site cannot be null");
        }
        if (viewer == null) {
            throw new IllegalArgumentException("The viewer cannot be null");
        }
        
        _alerBrowser = alerBrowser;
        MenuManager menuMgr = new MenuManager();
        // The manager empties itself before each showing, so menuAboutToShow always starts from an
        // empty menu and builds entries for the selection at that moment.
        menuMgr.setRemoveAllWhenShown(true);
        
        _viewer = viewer;
        Control control = _viewer.getControl();
        Menu menu = menuMgr.createContextMenu(control);
        // Without this call the viewer's control would show no context menu at all.
        control.setMenu(menu);
        
        // Registered last, so the listener fires on every later opening of the fully attached
        // menu.
        menuMgr.addMenuListener(this);
    }

    /*
     *  (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
     */	
	public void menuAboutToShow(IMenuManager manager)
    {
    	// remove all menu entries    
		manager.removeAll();

		// see if we have any selection in the viewer
		ISelection selection = _viewer.getSelection();
		// With nothing selected the menu stays empty, since it was just cleared.
		if ((selection == null) || (selection.isEmpty()))
			return;

		assert selection instanceof StructuredSelection;
		StructuredSelection ss = (StructuredSelection) selection;
		assert !ss.isEmpty();

		// gather all assets selected
		Set<AssetEntity> assets = new HashSet<AssetEntity>();
		// Items that are not AssetEntity are skipped, and the HashSet collapses duplicates. For
		// example, selecting the same asset twice plus a folder node yields a set of one asset.
		for (Iterator it = ss.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof AssetEntity) {
				AssetEntity ae = (AssetEntity) o;
				assets.add(ae);
			}
		}

		// A selection with no assets leaves the menu empty.
		if (assets.size() == 0)
			return;

		// see if we have a valid connection
		AlerConnectionConfiguration connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
		assert connectionConfiguration != null;
		// When the connection is not Connected, no entries are added, so the menu shows empty.
		if (connectionConfiguration.getConnectionStatus() == ConnectionStatus.Connected) {
			try {

				// get the endpoint
				ALER30Endpoint endpoint = connectionConfiguration.getEndpoint();
				assert endpoint != null;
				
				// add menu options
				if (assets.size() == 1) {

					// With a single-element set, this is the one selected asset.
					AssetEntity firstAsset = assets.iterator().next();

					// assign right-click menu options (based on 'assets')
					manager.add(new DownloadArtrifactAction(assets, endpoint));
					// Building this action calls the registry right away to read the subscription
					// state, so opening the menu waits on that call.
					manager.add(new ToggleAssetSubscriptionStateAction(firstAsset, connectionConfiguration.getOriginalAlerConnection()));
					// Separators split the menu into groups: download and subscription, then
					// details and edit, then the model view.
					manager.add(new Separator());
					manager.add(new ShowInAssetDetailsViewAction(firstAsset));
					manager.add(new EditAssetAction(firstAsset, connectionConfiguration));
					manager.add(new Separator());
					manager.add(new ShowSamViewAction(firstAsset, endpoint));

				}

			} catch (ConnectionBusyException cbe) {
				// The busy exception comes from a call inside this block; entries added before it
				// stay in the menu, and the user sees the busy dialog.
				AlerUtil.showAlerConnectionBusyDialog();

			}
		}
	}
	
	
    /**
     * Downloads the selected assets' artifacts. It asks the user for options, runs the download
     * with progress, refreshes the workspace and reports the result.
     */
    private class DownloadArtrifactAction extends Action {
		
		private Set<AssetEntity> _assets;
		private ALER30Endpoint _endpoint;
		
		private DownloadArtrifactAction(Set<AssetEntity> assets, ALER30Endpoint endpoint) {
    		super();
        	setText(_resourceLoader.resource("text"));
			_assets = assets;
			_endpoint = endpoint;
			
			// Adds up each asset's minimum download count. For example, one asset with count 0
			// gives 0, so the action shows disabled.
			int count = 0;
			for (AssetEntity asset : _assets) {
				count += AssetEntityHelper.getMinDownloadCount(asset);
			}
			
			setEnabled(count > 0);
		}
		
		public void run() {
			
			// Without a default display no dialog can be shown, so nothing happens.
			if (Display.getDefault() == null) {
				return;
			}
			
			// Downloads go into a workspace project folder, so at least one open project is
			// required; otherwise a warning is shown and the run stops.
			boolean hasOpenProject = false;
			for (IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (proj.isOpen()) {
					hasOpenProject = true;
					break;
				}
			}
			
			if (!hasOpenProject) {
				DialogService.showWarningDialog(_resourceLoader.resource("download-status-dlg-title"),
						_resourceLoader.resource("no-projects-msg"));
				return;
			}
			
			final List<AssetArtifactCoupling> assetArtifactCouplingList = new ArrayList<AssetArtifactCoupling>();

			try {
				for (AssetEntity asset : _assets) {
					// Building a coupling uses the endpoint and can fail with a connection or
					// internal error; assets without artifacts are left out of the dialog's list.
					AssetArtifactCoupling aac = new AssetArtifactCoupling(asset, _endpoint);
					if (aac.hasArtifacts()) {
						assetArtifactCouplingList.add(aac);
					}
				}
			} catch (ConnectionException ife) {
				// A lost connection gets its own dialog. Internal failures are shown with their
				// message and logged. Either way the download is abandoned.
				AlerUtil.showConnectionLostDialog(ife);
				return;
			} catch (InternalFailureException ife) {
				DialogService.showErrorDialog(ife.getMessage());
				LoggingService.logException(AlCommonPlugin.getDefault(), ife);
				return;
			}

			assert _assets != null && _assets.size() > 0;

			DownloadArtifactsDialog dlg = new DownloadArtifactsDialog(assetArtifactCouplingList);
			dlg.create();
			// Everything after this runs only if the dialog is confirmed; cancelling downloads
			// nothing.
			if (dlg.open() == Window.OK) {
				
				// Records the user's choices. They are stored in the preferences before the
				// download starts, so they persist even if the download fails.
				AlerDownloadMetadata dlmd = new AlerDownloadMetadata();
				
				String dlFolder = dlg.getDownloadFolder();
				assert !StringUtil.isEmpty(dlFolder);
				
				List<String> filteredArtifacts = dlg.getFilteredArtifacts();
				// With no type filter returned, desired types are left unset on the metadata.
				if (filteredArtifacts != null) {
					dlmd.setDesiredTypes(filteredArtifacts.toArray(new String[0]));
				}
				dlmd.setDownloadDependencyGraph(true);
				dlmd.setSubscribeToAssets(dlg.shouldSubscribeToAssets());
				dlmd.setDownloadFolder(dlFolder);
				
				AlerPreferences.get().setDownloadMetadata(dlmd);
				
				assert _assets.size() > 0 : "Expected the number of selected assets to be > 0";
				// The chosen folder is workspace-relative. For example, "proj/lib" becomes the
				// file-system location of project proj plus "lib", and that becomes the
				// downloader's base path.
				IPath prefix = mapToProjectPath(dlFolder);
				assert prefix != null;
				final String basePath = prefix.toPortableString();
								
				// Only the first coupling's artifacts are downloaded; when the action comes from
				// this menu, that coupling belongs to the single selected asset.
				final Set<RepositoryArtifact> artifacts = assetArtifactCouplingList.get(0).getArtifacts();
				final boolean shouldOverwriteExistingFiles = dlg.shouldOverwriteExistingFiles();
				final boolean shouldSubscribeToAssets = dlg.shouldSubscribeToAssets();

				// The dialog's values are copied into final locals so the local runnable class can
				// capture them.
				final ProjectEntity repositoryProject = dlg.getRepositoryProject();
				
				// A named local class, rather than an anonymous one, so the report it produces can
				// be read through its field after the progress service returns.
				final class DownloadRunnable implements IRunnableWithProgress {
				    /**
				     * Written by run and read after ps.run returns; it stays null if the download
				     * throws.
				     */
				    StatusReport vr = null;

                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        // IProgressMonitor.UNKNOWN shows indeterminate progress.
                        monitor.beginTask(_resourceLoader.resource("downloading-msg"), IProgressMonitor.UNKNOWN);
                        
                        try {
                            assert artifacts != null && artifacts.size() > 0;
                            
                            // The downloader writes under basePath, replacing existing files only
                            // when the user chose to overwrite.
                            ALERArtifactDownloader downloader = new ALERArtifactDownloader(_endpoint, 
                                basePath, shouldOverwriteExistingFiles);
                            RepositoryDownloadable rd = Downloadable.Factory.newRepositoryInstance(artifacts);
                            
                            assert repositoryProject != null;
                            // The repository project chosen in the dialog is attached to the
                            // downloadable before downloading.
                            rd.setProject(repositoryProject);
                            
                            if (shouldSubscribeToAssets) {
                                // Subscription to the downloaded assets is requested only when the
                                // user chose it.
                                rd.subscribeAll();
                            }
                    
                            vr = downloader.download(rd);
                        } catch (Exception ife) {
                            // Any failure is wrapped so the progress service rethrows it to the
                            // caller, where the wrapped cause is unwrapped and handled.
                            throw new InvocationTargetException(ife);
                        }
                    }
				}
				
				final DownloadRunnable runnable = new DownloadRunnable();
				
				IProgressService ps = PlatformUI.getWorkbench().getProgressService();
				try {
					// The first false runs the download in the UI thread rather than forking; the
					// second makes it non-cancelable.
					ps.run(false, false, runnable);
				} catch (InvocationTargetException ite) {
					Throwable target = ite.getTargetException();
					// Connection failures get the connection-lost dialog. Every other failure gets
					// a generic message and is logged. In both cases no results dialog follows.
					if (target instanceof ConnectionException) {
						AlerUtil.showConnectionLostDialog((ConnectionException) target);
					} else {
						String prefixMsg = _resourceLoader.resource("exception-occurred-prefix-msg");
						DialogService.showInfoDialog(_resourceLoader.resource("download-status-dlg-title"), prefixMsg);
						LoggingService.logException(AlCommonPlugin.getDefault(), target);
					}
					return;
				} catch (InterruptedException ie) {
				    /* ignore */
				}
				
				// After a successful run, the target folder is refreshed so the workspace sees the
				// new files, and a results dialog is shown.
				try {
    				StatusReport vr = runnable.vr;
    				assert vr != null;
    				
				    IWorkspace workspace = ResourcesPlugin.getWorkspace();
				    IWorkspaceRoot root = workspace.getRoot();
				    // Maps the absolute file-system location back to its workspace container, the
				    // reverse of mapToProjectPath.
				    IContainer cont = root.getContainerForLocation(prefix);
				    assert cont != null;
				    // An infinite-depth refresh picks up files written in nested subfolders as
				    // well.
				    cont.refreshLocal(IResource.DEPTH_INFINITE /* = 2*/, null);
    				
				    String msg = null;
				    // When the report has errors, the message is a short error notice; otherwise
				    // it is the summary built by getDownloadResultsInfo.
				    if (vr.hasErrors()) {
				        msg = _resourceLoader.resource("errors-occurred-msg");
				    } else {
		                msg = getDownloadResultsInfo(basePath, shouldOverwriteExistingFiles, dlmd.getDesiredTypes(), vr);
				    }

					// The dialog's icon kind follows the report: ERROR when it has errors,
					// otherwise INFORMATION.
					FullDetailsDialog dd = new FullDetailsDialog(
						Display.getDefault().getActiveShell(),
						_resourceLoader.resource("download-status-dlg-title"),
						null,        // accept the default window icon
						msg,
						vr.hasErrors() ? MessageDialog.ERROR : MessageDialog.INFORMATION,
						new String[] { IDialogConstants.OK_LABEL, IDialogConstants.SHOW_DETAILS_LABEL }, 0);
		
					// The short and full detail texts both come from the same report items.
					dd.setDetailsReport(ReportUtil.getDetailsReport(vr.getItems()));
					dd.setFullDetailsReport(ReportUtil.getFullDetailsReport(vr.getItems()));
					// Index 1 refers to SHOW_DETAILS_LABEL in the button array above, so that
					// button expands the details.
					dd.setDetailButton(1); // index of the "Show Details" button
					dd.open();
				} catch (CoreException e) {
				    LoggingService.logException(AlCommonPlugin.getDefault(), e);
				}
			}
		}
		
		/**
		 * Builds the text: the folder path, a status line, and the report item count, separated by
		 * blank lines, then the artifact types when the download was filtered. For example, 3 items
		 * print the count prompt followed by "3".
		 */
		private String getDownloadResultsInfo(String basePath, boolean overwrite, String[] filteredTypes, StatusReport vr) {
			StringBuffer sb = new StringBuffer();
			sb.append(_resourceLoader.resource("download-folder-location-prompt")).append(" ").append(basePath).append("\n\n");
			sb.append(_resourceLoader.resource("statuc-summary-prompt")).append(" ").append(
						_resourceLoader.resource(vr.hasErrors() ? "errors-occurred-msg" : "success-msg"))
				.append("\n\n");
			// The count follows the prompt with no space and ends with a single newline.
			sb.append(_resourceLoader.resource("number-downloaded-artifacts-prompt") + vr.getItems().size()).append("\n");
			// The artifact-types line appears only when at least one type was chosen, joined by ",
			// ".
			if (filteredTypes.length > 0) {
				sb.append(_resourceLoader.resource("artifact-types-prompt")).append(" ").append(String.join(", ", filteredTypes)).append("\n");
			}
			
			return sb.toString();
		}

        /**
         * The first path segment names a workspace project, and the rest is appended to that
         * project's file-system location. For example, "app/lib/x" resolves to the location of app
         * plus "lib/x".
         */
        private IPath mapToProjectPath(String path) {
            IPath p = new Path(path);
            
            IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(p.segment(0));
            assert proj != null;
            return proj.getLocation().append(p.removeFirstSegments(1));
        }
    }

    /**
     * Opens the selected asset's edit page in the system's default program for URLs. It is built
     * only with a connected configuration, as the assertions require.
     */
    public static class EditAssetAction extends Action {
		private AssetEntity _asset;
		private AlerConnectionConfiguration _config;
		
		public EditAssetAction(AssetEntity asset, AlerConnectionConfiguration config) {
			_asset = asset;
			_config = config;
			assert _asset != null; 
			assert _config != null; 
			assert _config.getConnectionStatus() == ConnectionStatus.Connected;
			setText(_resourceLoader.resource("edit-asset-label"));	
		}
		
        public void run() {
        	// open the asset's edit page in the default browser
            try {
                AuthToken auth = _config.getOriginalAlerConnection().getAuthToken();
                // The query carries the asset id and the auth token. The token is URL-encoded as
                // UTF-8 so characters such as & or = cannot split the query.
                Program.launch(_config.getUrl() + "?assetid=" + _asset.getID() + "&framework.authtoken="
                        + URLEncoder.encode(auth.getToken(), "UTF-8"));
            } catch (Exception oae) {
                // Any failure, including reading the token, is only logged; the user sees no
                // dialog.
                LoggingService.logException(AlCommonPlugin.getDefault(), oae);
            }
        }
    }

    /**
     * Subscribes the user to the asset, or unsubscribes, depending on the state read from the
     * registry when the action is built.
     */
    public static class ToggleAssetSubscriptionStateAction extends Action {
    
        private AssetEntity _asset;
    
        private RenrevikRegistry _flaslineRegistry;
    
        private AuthToken _authToken;
    
        /**
         * Stays false when the registry lookup fails, so the label then offers to subscribe.
         */
        private boolean _isSubscribed = false;
    
        public ToggleAssetSubscriptionStateAction(AssetEntity asset, OriginalAlerConnection alerConnection ) {
            String subscribeLabel = _resourceLoader.resource("subscribe-label");
            _asset = asset;
            assert alerConnection != null; 
            _flaslineRegistry = alerConnection.getRegistry();
            assert _flaslineRegistry != null;
            try {
                _authToken = alerConnection.getAuthToken();
                // Fetches every asset id the token's user subscribes to; a linear scan then checks
                // for this asset's id.
                long[] subscribedAssets = _flaslineRegistry.subscriptionReadSubscribedAssets(_authToken);
                
                long assetId = _asset.getID();
                
                for (long id : subscribedAssets) {
                    if (id == assetId) {
                        _isSubscribed = true;
                        break;
                    }
                }
    
                setText(_isSubscribed ? _resourceLoader.resource("unsubscribe-label") : subscribeLabel);
                setEnabled(true);
    
            } catch (OpenAPIException oae) {
            	setText(subscribeLabel);
                setEnabled(false);
            } catch (RemoteException re) {
            	LoggingService.logException(AlCommonPlugin.getDefault(), re);
            	setText(subscribeLabel);
                setEnabled(false);
            }
    
        }
    
        public void run() {
            try {
                // Uses the state read at construction. The action is not updated afterwards, but
                // the menu builds a new action, with a fresh lookup, each time it opens.
                if (_isSubscribed) {
                    _flaslineRegistry.subscriptionDelete(_authToken, new long[] { _asset.getID() });
                } else {
                    _flaslineRegistry.subscriptionCreate(_authToken, new long[] { _asset.getID() }, false);
                }
            } catch (OpenAPIException oae) {
            	// Failures to change the subscription are only logged.
            	LoggingService.logException(AlCommonPlugin.getDefault(), oae);
            } catch (RemoteException re) {
            	LoggingService.logException(AlCommonPlugin.getDefault(), re);
            }
        }
    }

    /**
     * Shows the asset's details pane in the browser's embedded web browser.
     */
    private class ShowInAssetDetailsViewAction extends Action {

        private AssetEntity _asset;

        public ShowInAssetDetailsViewAction(AssetEntity asset) {
            _asset = asset;
            setText(_resourceLoader.resource("show-in-asset-details-view"));
            setEnabled(true);
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.action.Action#run()
         */
        public void run() {
            try {
                // The pane URL is derived from the asset id alone; any failure to build or open it
                // is shown in an error dialog and logged.
                URL url = WebBrowserHandler.constructDetailsPaneURI(_asset.getID());
                _alerBrowser.getWebBrowser().openURL(url);
            } catch (Exception ce) {
                DialogService.showErrorDialog(ce);
                LoggingService.logException(AlCommonPlugin.getDefault(), ce);
            }
        }
    };

    /**
     * Action to set the contents of the SAM view to a synchronized Aler Model
     * represented by the selected Aler Asset.
     */
    private class ShowSamViewAction extends Action {
    
        private AssetEntity _rootAsset;
        
        private ALER30Endpoint _endpoint;
   
        private String _modelName;
    
        public ShowSamViewAction(AssetEntity asset, ALER30Endpoint endpoint) {
            // Resolves the model asset for the selected asset; when there is none, the name is
            // empty and the action shows disabled.
            _rootAsset = AlerUtil.getModelForAsset(asset);
        	_endpoint = endpoint;
            _modelName = (_rootAsset == null ? "" : AssetEntityHelper.getModelName(_rootAsset));
            setText(_resourceLoader.resource("show-sam-view", new Object[] { _modelName }));
            boolean enabled = (_modelName != null && _modelName.length() > 0);
            setEnabled(enabled);
        }
    
        public void run() {
            Display display = Display.getDefault();
            if (display == null) {
                return;
            }
    
            // Reading the model from the repository may take a while, so show the busy cursor.
            BusyIndicator.showWhile(display, new Runnable() {
                public void run() {
                    SyncModel syncModel = null;
                    try {
                        // Reads the full model from the repository while the busy cursor is shown.
                        // On failure the error is shown and logged, and no editor opens.
                        syncModel = _endpoint.read(new ALERModelIdentifier(_rootAsset));
                    } catch (Exception ce) {
                        DialogService.showErrorDialog(ce);
                        LoggingService.logException(AlCommonPlugin.getDefault(), ce);
                        return;
                    }
                    SyncModelEditorInput input = new SyncModelEditorInput(_modelName, syncModel);
                    IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    IWorkbenchPage page = null;
                    // Without an active window, page stays null; the attempt to open the editor
                    // then falls into the catch below, which shows and logs the error.
                    if (workbenchWindow != null) {
                        page = workbenchWindow.getActivePage();
                    }
                    try {
                        // Opens the model in the editor registered under this id, with the model
                        // name as its input name.
                        page.openEditor(input, "NewSAMModelEditor");
                    } catch (Exception e) {
                        DialogService.showErrorDialog(e);
                        LoggingService.logException(AlCommonPlugin.getDefault(), e);
                    }
    
                }
            }); // BusyIndicator.showWhile()
        }
    
    }
}
