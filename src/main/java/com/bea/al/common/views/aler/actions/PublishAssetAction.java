/*
 * Submits a project's SyncModel to the ALER host. run shows a busy cursor while it reads product
 * info from the project description, loads the saved submission record for the default host, turns
 * any error code from an earlier failed submit into a message, makes sure there is a connection,
 * and opens the submit wizard. Finish builds a SyncModelSpec and schedules a background job, which
 * submits the model, stores the returned name, version and uuid in the metadata file, saves the
 * SCM preferences and reports back on the UI thread. When a SubmitException occurs, the job stores
 * its code and reruns the action, so the wizard reopens with a message about the failure.
 */
package com.bea.al.common.views.aler.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlProjectPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.wizards.SubmitAquaLogicAssetsWizard;
import com.bea.al.core.SyncPluginMgr;
import com.bea.al.core.event.SCAModelEvent;
import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.ProductInfo;
import com.bea.sync.model.SyncModel;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.submit.SubmitException;
import com.bea.sync.submit.SyncModelSpec;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class PublishAssetAction
    extends Action
{
    //
    //
    //  Constants
    //
    //

    public static final String PRODUCT_INFO_PROPERTY_SEPARATOR = ";";

    //
    //
    //  Member data
    //
    //

    private static final ResourceLoader _resourceLoader =
        new ResourceLoader(PublishAssetAction.class);

    private SyncModel _model = null;
    private IProject _project = null;
    /**
     * Holds the code from the last SubmitException and is -1 before any and after a successful
     * submit. It is set on the UI thread just before the action reruns.
     */
    private int _errorCode = -1;
    /**
     * Becomes Window.OK when Finish is pressed, before the submit job runs, so it means the user
     * confirmed and not that the submit succeeded. Nothing sets it back to CANCEL.
     */
    private int _publishStatus = Window.CANCEL;

    //
    //
    //  Constructor
    //
    //

    public PublishAssetAction(SyncModel model, IProject project)
    {
        _model = model;
        _project = project;

        setText(_resourceLoader.resource("text"));
        
        // The action is disabled when either value is missing, because run and the submit job use
        // both.
        setEnabled(_model != null && _project != null);
    }

    //
    //
    //  Public methods
    //
    //

    public void run()
    {
        // Show the wait cursor while the submit wizard is being prepared.
        Display display = Display.getDefault();
        // Without a display there is no UI to show the wizard in, so the action does nothing.
        if (display == null)
        {
            return;
        }
        
        BusyIndicator.showWhile(display, new Runnable()
        {
            public void run()
            {
                setProductInfo();

                String serErrorMsg = null;
                // Constructing the util also creates the metadata file if the project does not
                // have one yet.
                AlerMetadataUtil amu = new AlerMetadataUtil(_project);
                AlerMetadataUtil.AlerSubmissionMetadata am = amu.getAlerMetadata();

                // Error codes reported by a previous failed submit
                if (_errorCode == 50001)
                {
                    serErrorMsg = _resourceLoader.resource("model-name-exists-err-msg");
                }
                else if (_errorCode == 50002)
                {
                    assert (!StringUtil.isEmpty(amu.getAlerMetadata().getUuid()));
                    serErrorMsg = _resourceLoader.resource("model-cannot-be-overriden-err-msg");
                    // Clearing the uuid changes only this in-memory record, which goes to the
                    // wizard, so the next submit is sent without a uuid; the file itself is not
                    // rewritten here.
                    am.setUuid(null);
                }
                else if (_errorCode == 50003)
                {
                    assert (!StringUtil.isEmpty(amu.getAlerMetadata().getUuid()));
                    serErrorMsg = _resourceLoader.resource("model-no-longer-exists-err-msg");
                    am.setUuid(null);
                }

                // A null result means no connection could be made, and the action ends without
                // opening the wizard.
                final AlerPreferences.AlerConnectionConfiguration dfltConfig =
                    AlerUtil.connectToAlerIfNecessary();
                if (dfltConfig == null)
                {
                    return;
                }

                final String errorMsg = serErrorMsg;
                assert (dfltConfig != null);
                try
                {
                    // Fetching the endpoint is what detects a busy connection: getEndpoint throws
                    // ConnectionBusyException, and the catch shows the busy dialog and stops.
                    ALER30Endpoint endpoint = dfltConfig.getEndpoint();
                    assert (endpoint != null);
                }
                catch (AlerPreferences.ConnectionBusyException cbe)
                {
                    AlerUtil.showAlerConnectionBusyDialog();
                    return;
                }
                assert (dfltConfig.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);

                // Instantiate the wizard container with the wizard and open it
                final SubmitAquaLogicAssetsWizard wiz =
                    new SubmitAquaLogicAssetsWizard(_project, am, errorMsg, _model);

                WizardDialog dlg =
                    new WizardDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), wiz)
                    {
                        protected void finishPressed()
                        {
                            _publishStatus = Window.OK;

                            // Create an attributed model spec for the submit call
                            SyncModelSpec spec =
                                new SyncModelSpec(wiz.getModelName(), wiz.getNamespace());
                            spec.setBusinessProject(wiz.getAlerProject());
                            spec.setSubmissionComment(wiz.getSubmissionComment());

                            String version = wiz.getModelVersion();
                            if (!StringUtil.isEmpty(version))
                            {
                                spec.setModelVersion(version);
                            }

                            // Taken from the record and not from the wizard, so a uuid cleared by
                            // the error handling above is left out of the spec.
                            String uuid = am.getUuid();
                            if (!StringUtil.isEmpty(uuid))
                            {
                                spec.setModelUUID(uuid);
                            }

                            // Update the model with selected references, if any
                            List<SCAModelEvent> events =
                                AlerUtil.updateSyncModelWithResolveReferences(
                                    wiz.getServiceReferenceMatches(), _project);

                            // Attempt the submit
                            SCMSpec ps = wiz.getProjectSpec();
                            // When the wizard gives no project SCM spec, the local SCM spec is
                            // used.
                            if (ps == null)
                            {
                                ps = SCMSpec.getLocalSCMSpec();
                            }
                            // This only schedules a job and returns, so the events fire and the
                            // dialog closes before the submit finishes.
                            submitAssets(dfltConfig, spec, ps);
                            SyncPluginMgr.fireEvents(events, _project, null, _model);

                            super.finishPressed();
                        }
                    };

                dlg.create();
                dlg.open();
            }
        });
    }

    public final int getPublishStatus()
    {
        return _publishStatus;
    }

    /**
     * Reads the product info from the project description comment and sets it on the model
     */
    private void setProductInfo()
    {
        try
        {
            IProjectDescription desc = _project.getDescription();
            if (desc != null)
            {
                String comment = desc.getComment();
                if (!StringUtil.isEmpty(comment))
                {
                    // For example, a comment "a;b" splits into two parts and sets ProductInfo("a",
                    // "b"). A comment with no separator, with "a;b;c", or with "a;" (split drops
                    // the trailing empty string) does not give exactly two parts and leaves the
                    // model's product info unchanged.
                    String[] piProps = comment.split(PRODUCT_INFO_PROPERTY_SEPARATOR);
                    if (piProps != null && piProps.length == 2)
                    {
                        ProductInfo pi = new ProductInfo(piProps[0], piProps[1]);
                        _model.setProductInfo(pi);
                    }
                }
            }
        }
        catch (CoreException ce)
        {
            LoggingService.logException(AlCommonPlugin.getDefault(), ce);
        }
    }

    /**
     * Performs the submit selected by the user as a job.
     */
    private void submitAssets(final AlerPreferences.AlerConnectionConfiguration dfltConfig,
        final SyncModelSpec spec, final SCMSpec projectSpec)
    {
        String name = _resourceLoader.resource("job-desc");
        // The job runs off the UI thread, so everything it shows goes through Display.asyncExec or
        // the AlerUtil dialog helpers.
        Job j = new Job(name)
        {
            protected IStatus run(IProgressMonitor monitor)
            {
                // We need to run again isBusy to know the state of the connection
                if (dfltConfig.isBusy())
                {
                    AlerUtil.showAlerConnectionBusyDialog();
                    return Status.OK_STATUS;
                }

                monitor.beginTask(name, IProgressMonitor.UNKNOWN);
                try
                {
                    // Run the submit and update the metadata file with
                    // the spec returned by the submit call
                    ALER30Endpoint endpoint = dfltConfig.getEndpoint();
                    // The busy flag is set before the submit, and the finally block clears it on
                    // every path through this try. The early return for a busy connection happens
                    // before the try, so it leaves another user's flag alone.
                    dfltConfig.setBusy(true);
                    SyncModelSpec newSpec = endpoint.submit(_model, spec, projectSpec);

                    AlerMetadataUtil.AlerSubmissionMetadata am =
                        new AlerMetadataUtil.AlerSubmissionMetadata();
                    // The host is left null here; updatePersistentStore fills it with the default
                    // connection URL when the record is written.
                    am.setModelName(newSpec.getModelName());

                    String version = newSpec.getModelVersion();
                    if (version != null)
                    {
                        am.setModelVersion(version);
                    }

                    UUID uuid = newSpec.getModelUUID();
                    if (uuid != null)
                    {
                        am.setUuid(uuid.toString());
                    }

                    // A new util rereads the file, so entries for other hosts are kept when the
                    // file is rewritten.
                    AlerMetadataUtil amu = new AlerMetadataUtil(_project);
                    amu.updateAlerSubmissionInfo(am);

                    // Store persistently the scm specs for this project
                    AlProjectPreferences.updateScmPrefsForProject(projectSpec, _project,
                        spec.getBusinessProject(), spec.getModelNamespace());

                    Display display = Display.getDefault();
                    if (display != null)
                    {
                        display.asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                // Reset on the UI thread after a success, so a later run shows no
                                // error message left over from before.
                                _errorCode = -1;
                                DialogService.showInfoDialog(_resourceLoader
                                    .resource("submit-assets-status-dlg-title"), _resourceLoader
                                    .resource("submit-assets-status-dlg-msg"));
                            }
                        });
                    }
                }
                catch (InternalFailureException ife)
                {
                    LoggingService.logException(AlCommonPlugin.getDefault(), ife);
                    // The returned status has one child per cause below the top exception. For
                    // example, a failure caused by X, which was itself caused by Y, adds two
                    // children carrying the messages of X and Y, or their toString when a message
                    // is null.
                    MultiStatus status =
                        new MultiStatus("com.bea.al.common", 0, ife.getMessage(), ife);
                    Throwable theException = ife;
                    while (theException.getCause() != null)
                    {
                        theException = theException.getCause();
                        String msg = theException.getMessage();
                        if (msg == null)
                        {
                            msg = theException.toString();
                        }
                        status.add(new Status(IStatus.ERROR, "com.bea.al.common", 0, msg, null));
                    }
                    return status;
                }
                catch (ConnectionException ce)
                { // Finds unresponsive host while executing a submit
                    // After the dialog, control falls through to the OK status at the end of the
                    // method.
                    AlerUtil.showConnectionLostDialog(ce);
                }
                catch (final SubmitException sse)
                {
                    Display display = Display.getDefault();
                    if (display == null)
                    {
                        LoggingService.logException(AlCommonPlugin.getDefault(), sse);
                    }
                    else
                    {
                        display.asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                // The code must be set before the rerun, because run reads it to
                                // choose the message and to clear the uuid. Each further
                                // SubmitException repeats this cycle.
                                _errorCode = sse.getErrorCode();
                                // Bring up an interactive dialog for this known error
                                PublishAssetAction.this.run();
                            }
                        });
                    }
                }
                catch (AlerPreferences.ConnectionBusyException cbe)
                {
                    // We should never get here because we checked the connection is not busy before
                    // calling the submit
                    assert (false) : "Unexpected busy state for the aler connection";
                }
                finally
                {
                    dfltConfig.setBusy(false);
                    monitor.done();
                }
                return Status.OK_STATUS;
            }
        };
        // schedule returns at once, and the job runs later on a worker thread.
        j.schedule();
    }
}
