/*
 * Finds the services that could satisfy each SCA Reference, grouped by composite name, by running
 * an ALERReferenceResolver against the endpoint taken from the connection preferences. analyze()
 * obtains that endpoint and then runs buildMatchDataStructure through the workbench progress
 * service, which walks every reference and appends an entry for each one that has at least one
 * match. getResolveReferenceInfo returns what analyze() collected, so it should be read after
 * analyze() returns.
 */
package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.core.util.AlerEndpointConstants;
import com.bea.sync.api.EndpointRegistry;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.SyncModel;
import com.bea.sync.model.reference.MatchResults;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.plugin.aler30.reference.ALERReferenceResolver;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;

/**
 * Class that handles analyzing service references for matches.
 * 
 */
public class AnalyzeMatches {
    /**
     * Supplies the message texts looked up by key for progress and error dialogs.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(AnalyzeMatches.class);

    private Map<String,List<Reference>> _compositeToRefsMap;              // map of composite name to list of 'References'
    private final SyncModel _model;
    /**
     * Sum of list sizes over all composites; it sets the progress total and the "n of total" count
     * shown for each reference.
     */
    private int _totalRefs = 0;
    /**
     * Appended to by buildMatchDataStructure and never replaced, so a second analyze() call adds
     * to earlier results; it is only emptied when the run is interrupted.
     */
    private List<ResolveReferenceInfo> _resolveReferenceInfo = new ArrayList<ResolveReferenceInfo>();

    /**
     * Constructor.
     * 
     * @param compsToRefsMap       The Map of 'composite -> list of references'
     * @param model                The source-to-model that the compsToRefsMap object applies to
     */
    public AnalyzeMatches(Map<String,List<Reference>> compsToRefsMap, SyncModel model) {
        _compositeToRefsMap = compsToRefsMap;
        // These checks run only with assertions enabled; an empty map would otherwise just give
        // zero references and no results.
        assert _compositeToRefsMap != null;
        assert _compositeToRefsMap.size() > 0;
        _model = model;
        assert _model != null;
        
        // For example, composites holding 2 and 3 references give _totalRefs = 5.
        for (List<Reference> refs : _compositeToRefsMap.values()) {
            _totalRefs += refs.size();
        }
    }

    /**
     * Analyze the references for match possibilities.
     */
    public void analyze() {
        final AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        // The endpoint is expected to come from a connection that is already established.
        assert(config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);
        
        ALER30Endpoint testEndpoint = null;
        try {
            testEndpoint = config.getEndpoint();
        } catch (AlerPreferences.ConnectionBusyException cbe) {
            // If the connection is busy, a dialog is shown and nothing is analyzed, so the result
            // list is left as it was.
            AlerUtil.showAlerConnectionBusyDialog();
            return;
        }
        assert (testEndpoint != null);
        
        // Final copy so the anonymous runnable can capture the endpoint.
        final ALER30Endpoint endpoint = testEndpoint;

        
        IProgressService ps = PlatformUI.getWorkbench().getProgressService();
        IRunnableWithProgress runnable = new IRunnableWithProgress() {

            @SuppressWarnings("synthetic-access")
            public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                // Each reference is worth 100 units of work, so 5 references give a total of 500.
                monitor.beginTask(_resourceLoader.resource("analyzing-refs-msg"), _totalRefs * 100);
                try {
                    // Whatever fails here is rethrown wrapped in a RuntimeException, so the
                    // operation ends after the first failing reference.
                    buildMatchDataStructure(endpoint, monitor);
                } catch (Exception re) {
                    // buildMatchDataStructure has already shown and logged its repository,
                    // connection and internal failures; a lost connection is closed here.
                    if (re instanceof ConnectionException) {
                        AlerPreferences.get().closeAlerConnection();
                    } else if (!(re instanceof RepositoryException) && !(re instanceof InternalFailureException)) {
                        DialogService.showErrorDialog(_resourceLoader.resource("problem-searching-for-matches-msg"), re);
                        LoggingService.logException(AlCommonPlugin.getDefault(), re);
                    }
                    throw new RuntimeException(_resourceLoader.resource("problem-searching-for-matches-msg"), re);
                } finally {
                    // Ends the progress task on both success and failure.
                    monitor.done();
                }

            }
        };

        try {
            // The runnable is not forked, so it runs on the calling UI thread, and it cannot be
            // cancelled.
            ps.run(false, false, runnable);
        } catch (InvocationTargetException ite) {
            LoggingService.logException(AlCommonPlugin.getDefault(), ite);
        } catch (InterruptedException ie) {
            // On interruption, any partial results are dropped so callers see an empty list.
            _resolveReferenceInfo.clear();
        }
    }

    /**
     * Get the resulting ResolveReferenceInfo objects from the analyze operation.
     * @return List<ResolveReferenceInfo> containing the results of the analysis
     */
    public List<ResolveReferenceInfo> getResolveReferenceInfo() {
        // Returns the field itself, not a copy, so changes made by the caller affect this object.
        return _resolveReferenceInfo;
    }

    private void buildMatchDataStructure(final ALER30Endpoint endpoint, final IProgressMonitor monitor)
    throws ConnectionException, RepositoryException, InternalFailureException {
        int work = 0;
   		EndpointRegistry registry = AlerEndpointConstants.SyncEndpointRegistry;
   		// The thread's own context class loader is saved so the finally block can restore it even
   		// when matching throws.
   		ClassLoader cl = Thread.currentThread().getContextClassLoader();
   		try {
   			// The registry's class loader is used while matching, so lookups made through the
   			// thread context class loader see the registry's classes.
   			Thread.currentThread().setContextClassLoader(registry.getClass().getClassLoader());
	        for (Map.Entry<String,List<Reference>> entry : _compositeToRefsMap.entrySet()) {
	            for (Reference ref : entry.getValue()) {
	                // 1-based position of the current reference, used in the task name, for
	                // example "3 of 5".
	                work++;
	                // Half of the reference's 100 units are reported before matching; a reference
	                // that fails only ever reports this half.
	                monitor.worked(50);
	                try {
	                    // show which reference is currently being analyzed
	                    String taskName = _resourceLoader.resource("analyzing-refs-iter-msg", new Object[] { new Integer(work),
	                            new Integer(_totalRefs), ref.getName() });
	                    monitor.setTaskName(taskName);
	                    
                        // A new resolver is built for every reference, sharing the endpoint, the
                        // model and the registry's type manager.
                        ALERReferenceResolver matcher = new ALERReferenceResolver(endpoint, _model, registry.getTypeManager());
                        MatchResults<Service> matches = matcher.findMatchingServices(ref);

                        // References without any match get no entry, which keeps the
                        // non-empty-matches assertion in ResolveReferenceInfo satisfied.
                        if (matches.size() > 0) {
                            _resolveReferenceInfo.add(new ResolveReferenceInfo(ref, matches, entry.getKey()));
                        }

	                    monitor.worked(50);
	                } catch (RepositoryException re) {
	                    // Each failure type is shown and logged here and then rethrown, so the run
	                    // stops at that reference while entries added before it stay in the list.
	                    DialogService.showErrorDialog(AlerPropertiesUtil.getMessage(re));
	                    LoggingService.logException(AlCommonPlugin.getDefault(), re);
	                    throw re;
	                } catch (InternalFailureException ife) {
	                    DialogService.showErrorDialog(_resourceLoader.resource("error-obtaining-match-info-msg") + "\n" + AlerPropertiesUtil.getCheckTheLogMsg());
	                    LoggingService.logException(AlCommonPlugin.getDefault(), ife);
	                    throw ife;
	                } catch (ConnectionException re) {
	                    DialogService.showErrorDialog(_resourceLoader.resource("connectivity-error-msg") + "\n" + AlerPropertiesUtil.getCheckTheLogMsg());
	                    LoggingService.logException(AlCommonPlugin.getDefault(), re);
	                    throw re;
	                }
	               
	            }
	        }
   		} finally {
   			// Set the context classloader back
			Thread.currentThread().setContextClassLoader(cl);
   		}
    }

}
