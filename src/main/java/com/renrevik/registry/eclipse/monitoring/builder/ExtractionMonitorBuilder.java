/*
 * Incremental builder for Java projects. On full and auto builds with usage detection on, it hands
 * two jobs to the shared background builder: one fingerprints the classpath archives and one
 * fingerprints pattern-matched project files. build returns without queuing anything for other
 * build kinds, for non-Java projects, when the roots can't be read, or when the project has no
 * package fragment roots.
 */
package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.views.aler.preferences.AlerPreferences;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;

public class ExtractionMonitorBuilder extends IncrementalProjectBuilder
{
    protected IProject[] build(
        int pKind,
        Map pArgs,
        IProgressMonitor pMonitor) throws CoreException
    {
        // Only full and auto builds trigger usage detection.
        if (!(pKind == IncrementalProjectBuilder.FULL_BUILD || pKind == IncrementalProjectBuilder.AUTO_BUILD))
        {
            pMonitor.done();
            return null;
        }

        // This checks only the global detection switch; the per-job preferences are checked inside
        // each job's perform.
        if (!AlerPreferences.get().isUsageDetectionEnabled())
        {
            pMonitor.done();
            return null;
        }

        IProject lProject = getProject();
        IJavaProject lJavaProject = JavaCore.create(lProject);

        if (lJavaProject == null || lJavaProject.getJavaProject() == null)
        {
            pMonitor.done();
            return null;
        }

        IPackageFragmentRoot[] lPackFragRoots = null;

        try
        {
            // This includes roots from libraries and containers, such as the JRE, which the
            // classpath job filters itself. Any failure here simply ends the build step.
            lPackFragRoots = lJavaProject.getAllPackageFragmentRoots();
        }
        catch (Exception ex)
        {
            pMonitor.done();
            return null;
        }

        // Both jobs are queued only when roots exist, so the file-pattern job also depends on the
        // project having a classpath.
        if ((lPackFragRoots != null) && (lPackFragRoots.length != 0))
        {
            // The work total is the number of roots plus two, although build reports no worked
            // units before calling done.
            pMonitor.beginTask(Messages
                .getString("ExtractionMonitorBuilder.0"),
                               lPackFragRoots.length + 2);

            if (pMonitor.isCanceled())
                throw new OperationCanceledException();

            AbstractBuildJob lBuildJob = new DetectAssetUsageJob(
                getBackgroundBuilder(), lProject, lPackFragRoots);
            getBackgroundBuilder().processProject(lBuildJob);

            getBackgroundBuilder()
                .processProject(
                                new DetectGenericFileJob(
                                    getBackgroundBuilder(),
                                    lProject));

        }

        pMonitor.done();

        // Returning null asks the platform for no deltas from other projects on the next build.
        return null;
    }

    /**
     * Protected accessor for the singleton, which a subclass can override to supply a different
     * builder.
     */
    protected IBackgroundBuilder getBackgroundBuilder()
    {
        return BackgroundBuilder.getInstance();
    }

}
