package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.actions.NewAlerConnectionAction;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.widgets.ResolveReferenceInfo;
import com.bea.al.core.event.SCAModelEvent;
import com.bea.al.core.model.ISCAReference;
import com.bea.al.core.model.ModelConversionUtil;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.SyncModel;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.CustomDataEntity;
import com.bea.sync.repmodel.query.QueryCriteriaTerm;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.xmlns.sync.x30.AquaLogicExtension;
import com.bea.xmlns.sync.x30.AssetInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Util method for dealing with Aler artifacts
 */
@SuppressWarnings("deprecation")
public class AlerUtil {

    private static final ResourceLoader _resourceLoader = new ResourceLoader(AlerUtil.class);

    private AlerUtil() {
        super();
    }

    /**
     * Order matters: the user is warned first, the cause is logged, and then the ALER connection
     * is closed. A null exception is rejected.
     */
    public static void showConnectionLostDialog(ConnectionException ce) {

        if (ce == null) {
            throw new IllegalArgumentException("The exception cannot be null");
        }

        String msg = getConnectionLostMessage() + "\n" + AlerPropertiesUtil.getCheckTheLogMsg();

        DialogService.showWarningDialog(_resourceLoader.resource("connection-lost-title"), msg);

        LoggingService.logWarning(AlCommonPlugin.getDefault(), ce.getLocalizedMessage());

        AlerPreferences.get().closeAlerConnection();
    }

    public static String getConnectionLostMessage() {
        return _resourceLoader.resource("connection-lost-msg");
    }

    /**
     * Unlike the overload above, this one only shows the dialog. It neither logs nor closes the
     * connection.
     */
    public static void showConnectionLostDialog() {

        String msg = getConnectionLostMessage();
        DialogService.showWarningDialog(_resourceLoader.resource("connection-lost-title"), msg);
    }

    public static void showAlerConnectionBusyDialog() {
        DialogService.showWarningDialog(
            _resourceLoader.resource("aler-busy-title"), _resourceLoader.resource("aler-busy-msg"));
    }

    /**
     * Returns the model asset for a Sync asset if there is any.
     * 
     * @param curAsset
     * @return
     */
    public static AssetEntity getModelForAsset(AssetEntity curAsset) {

        // A null asset yields null and does no lookup.
        if (curAsset == null) {
            return null;
        }

        AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        // The caller must already be connected. This is only asserted, and the endpoint below is
        // used without a status check.
        assert (config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);

        try {

            String namespace =
                (String)curAsset.getCustomProperty(CustomDataEntity.SyncProperty.ENTITY_NAMESPACE.getName());
            String modelName =
                (String)curAsset.getCustomProperty(CustomDataEntity.SyncProperty.ENTITY_MODEL_NAME.getName());

            // if the model name is null then there is no model and we can just stop here
            if (StringUtil.isEmpty(modelName)) {
                return null;
            }

            String modelPath;
            if (StringUtil.isEmpty(namespace)) {
                modelPath = modelName;
            } else {
                // The model path is the namespace and the name joined by "/". For example,
                // namespace "ns" and model "Order" give "ns/Order". A null or empty namespace
                // gives just "Order".
                modelPath = namespace + "/" + modelName;
            }

            // build the criteria
            QueryCriteriaTerm qct =
                QueryCriteriaTerm.Factory.newInstance(
                    QueryCriteriaTerm.Key.NAME, QueryCriteriaTerm.Operator.EQ, modelPath);

            try {
                // The query is an exact-name match. When several assets match, only the first
                // returned one is used.
                AssetEntity[] results = config.getEndpoint().queryAssets(qct);

                // bail if no results
                if (results == null || results.length == 0) {
                    return null;
                }

                // return the first result in the list
                return results[0];
            } catch (AlerPreferences.ConnectionBusyException cbe) {
                // A busy connection informs the user and returns null, the same result as finding
                // no match.
                showAlerConnectionBusyDialog();
                return null;
            }
        }

        catch (InternalFailureException x) {
            // tell the logger that something went wrong but just return no results
            LoggingService.logException(AlCommonPlugin.getDefault(), x);
            return null;
        } catch (ConnectionException ife) {
            // tell the user the connection was lost and just return no results
            showConnectionLostDialog(ife);
            // This also closes the ALER connection (see showConnectionLostDialog).
            return null;
        } // end of try-catch
    }

    /**
     * Try and connect to Aler but only if there is not already an active connection
     * 
     * @return
     */
    public static AlerPreferences.AlerConnectionConfiguration connectToAlerIfNecessary() {

        AlerPreferences.AlerConnectionConfiguration dfltConfig;

        // if the connection is already open then it is simply returned
        dfltConfig = AlerPreferences.get().getConnectionConfiguration();
        // When not connected, the connection action runs, which may prompt the user. The returned
        // configuration can be null if no connection was made.
        if (dfltConfig.getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected) {

            // connect to ALER or not (null response)
            final NewAlerConnectionAction action = new NewAlerConnectionAction();
            action.run();
            dfltConfig = action.getNewConnectionConfiguration();

        }
        return dfltConfig;
    }
    
    
    /**
     * Takes a list of ResovleReferenceInfo objects and updates the associated sync model  
     * Reference objects with the associated Service target modification.
     * 
     * @param matchInfo  an list ResovleReferenceInfo objects
     * @param project    the project - this is needed for SCAModelEvents to be raised
     * @return           a list of SCAModelEvents for the updated references.
     */
    public static List<SCAModelEvent> updateSyncModelWithResolveReferences(List<ResolveReferenceInfo> matchInfo, IProject project) {
        
        // Always returns a list and never null. The list is empty for null or empty input, and
        // stays empty when project is null.
        List<SCAModelEvent> events = new ArrayList<SCAModelEvent>();
        
        // need to update the model
        if (matchInfo!= null && matchInfo.size() > 0) {

            for (ResolveReferenceInfo rri : matchInfo) {
        
                org.osoa.xmlns.sca.x10.Reference syncReference = rri.getReference();
    
                List srTargets = syncReference.getTarget();
                // The old target is the first entry's text. It is null when the list is null or
                // empty, or when its first entry is null.
                String oldTargetValue = srTargets != null && srTargets.size() != 0 && srTargets.get(0) != null ? srTargets.get(0).toString() : null;
                
                String newTargetValue = null;
                ISCAReference ref = ModelConversionUtil.convertToSCAObject(syncReference);
                
                // remove the old target from the SCAReference
                ref.removeAllTargets();
                
                // if the current match is set, then set new target value
                org.osoa.xmlns.sca.x10.Service service = rri.getCurrentMatch();
                if (service != null) {
                    
                    AquaLogicExtension extension = SyncModel.Extension.getExtension(service);
                    AssetInfo assetInfo = extension.getAssetInfo();
                    
                    String namespace = assetInfo.getNamespace();
                    String syncPath = assetInfo.getName();
    
                    String target = null;
                    // Only a null namespace gives the bare name. An empty namespace with name
                    // "Svc" gives "/Svc".
                    if (namespace == null) {
                        target = syncPath;
                    } else {
                        target = namespace + "/" + syncPath;
                    }
    
                    List<String> targets = new ArrayList<String>();
                    targets.add(target);
                    ref.addTarget(target);
                    newTargetValue = target;
    
                    SyncModel.setTarget(syncReference, targets);
                } else {
                    // No current match clears the target in the sync model, and newTargetValue
                    // stays null in the event.
                    SyncModel.setTarget(syncReference, null);
                }
                
                // if the project (and therefore source file) is known the report out the SCAModelEvent
                // that contains the info about the reference associated with the old target and new target
                // value
                if (project != null) {
                    // The event carries the old and new first target under the property "target".
                    // Either value may be null.
                    SCAModelEvent event = new SCAModelEvent(SCAModelEvent.Type.Updated, ref, "target", oldTargetValue, newTargetValue);
                    event.setComposite(rri.getComposite());
                    event.setProject(project);
                    events.add(event);
                }
            }
        }
        
        return events;
        
    }// end of updateSyncModelWithResolveReferences(List<ResolveReferenceInfo>)

}
