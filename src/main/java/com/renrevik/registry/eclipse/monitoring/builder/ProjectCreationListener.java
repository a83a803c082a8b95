package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.monitoring.util.MonitoringHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Class that listens for project resource changed events. It only reacts to newly added projects
 * and adds the monitoring nature to open Java projects that don't have it yet.
 */
public class ProjectCreationListener implements IResourceChangeListener {
    
	/**
	 * Only projects carrying this JDT nature are given the monitoring nature.
	 */
	private static final String JAVA_NATURE_ID = "org.eclipse.jdt.core.javanature";

	/**
	 * Checks the workspace delta for newly added projects and schedules a job to update them.
	 */
    public void resourceChanged(IResourceChangeEvent pEvent) {
        
    	//If the event is not a 'post change' event return
        if (pEvent.getType() != IResourceChangeEvent.POST_CHANGE) {
            // Other event types, such as pre-close, pre-delete and the build events, are ignored.
            return;
        }
        
        IResourceDelta lDelta = pEvent.getDelta();
        if (lDelta == null) {
            return;
        }

        IResourceDelta lWorkspaceDelta = pEvent.getDelta();
        if (!(lWorkspaceDelta.getResource() instanceof IWorkspaceRoot)) {
            return;
        }

        // we should only see one workspace root node, but others are allowed to look for other nodes

        IResourceDelta[] lAffectedChildren = lWorkspaceDelta.getAffectedChildren();
        // Only direct children of the workspace root, which are projects, are examined. Resources
        // added deeper inside a project are not visited.
        for (int i = 0; i < lAffectedChildren.length; i++) {

            IResource lResource = lAffectedChildren[i].getResource();

            // only handle nodes that were added
            if (lAffectedChildren[i].getKind() == IResourceDelta.ADDED) {

                final IProject lProject = (IProject) lResource;
                if (lProject != null) {
                
                    // start a low priority job to check if the newly created project
                    // needs to be updated with the monitoring nature/builder
                    Job job = new Job("Update project with Enterprise Repository builder & nature") {
                            public IStatus run(IProgressMonitor monitor) {
                                try {
	                                // Checked when the job runs, not when the event arrives. The
	                                // project may still be closed at that point, or may lack the
	                                // Java nature, and is then left alone, as are all projects while
	                                // usage detection or its "new projects" option is off.
	                                if (lProject.isOpen() && 
	                                        AlerPreferences.get().isUsageDetectionEnabled() &&
	                                        AlerPreferences.get().getPreferenceStore().getBoolean("monitorprojectdefault") &&
	                                        lProject.hasNature(JAVA_NATURE_ID) &&
	                                        !lProject.hasNature("com.bea.al.common.renrevikNature")) { 
		                                MonitoringHelper.addNatureToProject(lProject, "com.bea.al.common.renrevikNature", AlCommonPlugin.getDefault());
	                                }
	                            } catch (Exception ex) {
	                            	// Any failure is only logged. The job still returns OK, so it
	                            	// never reports an error.
	                            	LoggingService.logException(AlCommonPlugin.getDefault(), ex);
	                            }
                                return Status.OK_STATUS;
                            }
                    };
                    // Adding a nature changes the workspace, which is not allowed during a
                    // resource change notification, so the work is deferred to this job. System
                    // job, not shown as user-initiated.
                    job.setUser(false);
                    // The workspace root rule serializes this job with other workspace
                    // modifications while the nature is added.
                    job.setRule(ResourcesPlugin.getWorkspace().getRoot());
                    // DECORATE is the lowest job priority, so this runs after other pending work.
                    job.setPriority(Job.DECORATE);
                    job.schedule();       
                }
            }
        }
    }
}
