/*
 * Collects fingerprints of the archives on a Java project's classpath and registers them with the
 * registry as detected usage. The constructor stores the background builder, the project and the
 * package fragment roots. perform first passes three gates: usage detection enabled, the
 * "monitorclasspath" preference, and a connection with no recorded configuration error. It then
 * fetches the registry, auth token and associated registry project, and hashes each archive root
 * through the builder's hash cache. Each non-null hash becomes an SFIDCandidate with five
 * attributes, and all candidates go out in one chunked call inherited from AbstractBuildJob.
 */
package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.monitoring.util.MonitoringHelper;
import com.renrevik.registry.eclipse.util.RenrevikPluginUtil;
import com.renrevik.registry.openapi.entity.AuthToken;
import com.renrevik.registry.openapi.entity.Project;
import com.renrevik.registry.openapi.entity.SFIDAttribute;
import com.renrevik.registry.openapi.entity.SFIDCandidate;
import com.renrevik.registry.openapi.service.v300.RenrevikRegistry;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IPackageFragmentRoot;

public class DetectAssetUsageJob extends AbstractBuildJob
{
    /**
     * Supplies the hash cache used to fingerprint each archive; it is set once in the constructor
     * and never replaced.
     */
    private final IBackgroundBuilder mBuilder;
    /**
     * Roots to scan, as given by the caller. perform reads their length directly, so it requires a
     * non-null array; an empty array leads to no registration at all.
     */
    protected IPackageFragmentRoot[] mRoots = null;
    protected IProject mProject = null;

    public DetectAssetUsageJob(
        IBackgroundBuilder builder,
        IProject pProject,
        IPackageFragmentRoot[] pRoots)
    {
        mProject = pProject;
        mBuilder = builder;

        mRoots = pRoots;
    }

    protected IProject getProject()
    {
        return mProject;
    }

    protected IPackageFragmentRoot[] getRoots()
    {
        return mRoots;
    }

    /**
     * Looks the connection up from the current preferences on every call rather than keeping it in
     * a field. The asserts state the precondition that the workspace is connected and has a
     * connection object. They are checked only when the JVM runs with assertions enabled;
     * otherwise whatever the configuration holds is returned.
     */
    protected OriginalAlerConnection getController()
    {
        final AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get()
            .getConnectionConfiguration();
        assert (config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected);

        final OriginalAlerConnection oac = config.getOriginalAlerConnection();
        assert (oac != null);

        return oac;
    }

    @Override
    public void perform()
    {
        RenrevikRegistry lRegistry = null;
        AuthToken lAuthToken = null;
        Project lRenrevikProject = null;

        // Both switches are checked before any remote call, so with either off the job contacts
        // nothing and registers nothing.
        if (!AlerPreferences.get().isUsageDetectionEnabled())
        {
            return;
        }

        // Classpath monitoring has its own preference, separate from the "monitorfilepatterns"
        // switch that gates the file-pattern job.
        if (!AlerPreferences.get().getPreferenceStore()
            .getBoolean("monitorclasspath"))
        {
            return;
        }

        // If we are not connected or have detected a configuration error, do nothing.
        if (getController() == null || getController().hasConfigurationErrorBeenDetected())
        {
            RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                      "debug",
                                      "Configuration error detected.  Skipping build.");
            return;
        }

        // The three remote lookups share one try, so a RemoteException from any of them aborts the
        // job before any archive is hashed.
        try
        {
            lRegistry = getController().getRegistry();
            lAuthToken = getController().getAuthToken(true);
            lRenrevikProject = getController()
                .getAssociatedProject(
                                      AlerPreferences.get()
                                          .getWorkspaceDefaultAlerProject());
        }
        catch (RemoteException e)
        {
            MonitoringHelper
                .log(
                     AlCommonPlugin.getDefault(),
                     IStatus.ERROR,
                     Messages.getString("BackgroundBuilder.6"),
                     e);

            // Records the error on the connection, so the hasConfigurationErrorBeenDetected check
            // near the top of perform returns early on later runs instead of repeating the failing
            // calls.
            getController().configurationErrorDetected();

            throw new BuildJobException(true);
        }

        // A workspace with no associated registry project is treated like a remote failure: it is
        // logged, flagged on the connection and aborted. Registration needs that project's ID.
        if (lRenrevikProject == null)
        {
            MonitoringHelper
                .log(
                     AlCommonPlugin.getDefault(),
                     IStatus.ERROR,
                     Messages.getString("BackgroundBuilder.7"),
                     null);

            getController().configurationErrorDetected();

            throw new BuildJobException(true);
        }

        IPackageFragmentRoot[] lPackFragRoots = getRoots();

        // Untyped list of SFIDCandidate objects. It gains one entry per archive whose hash is
        // non-null and is handed whole to the registration call.
        List lHashes = new ArrayList();
        IPackageFragmentRoot lRoot;
        SFIDCandidate lCandidate;
        IClasspathEntry lCPE;
        IPath lPath;

        for (int i = 0; i < lPackFragRoots.length; i++)
        {
            lRoot = lPackFragRoots[i];

            // Each root has its own try. A failure on one archive (unresolvable location, hashing
            // error, host lookup) is logged, no candidate is added for it, and the loop moves on
            // to the next root.
            try
            {
                // Non-archive roots such as source and class folders are passed over without
                // hashing.
                if (lRoot.isArchive())
                {
                    // Check to see where the classpath entry came from:
                    lCPE = lRoot.getRawClasspathEntry();

                    // A root with no raw classpath entry is still hashed; the entry is needed only
                    // for the JRE check. Archives from the JRE container are skipped unless
                    // "monitorjre" is set.
                    if (lCPE != null)
                    {
                        // For a container entry the first path segment is the container ID. A JRE
                        // container path therefore starts with
                        // "org.eclipse.jdt.launching.JRE_CONTAINER", which the test below compares
                        // exactly.
                        lPath = lCPE.getPath();

                        RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                                  "debug",
                                                  "  -> Inspecting Classpath entry ["
                                                          + lPath + "].");

                        // Do we skip JRE entries?
                        if ( !(AlerPreferences
                            .get()
                            .getPreferenceStore()
                            .getBoolean("monitorjre")) && (lPath
                            .segment(0)
                            .equals("org.eclipse.jdt.launching.JRE_CONTAINER")))
                        {
                            RenrevikPluginUtil
                                .trace(
                                       AlCommonPlugin.getDefault(),
                                       "debug",
                                       "     SKIPPING hash calculation. P_MONITORING_INCLUDE_JRE=["
                                               + AlerPreferences
                                                   .get()
                                                   .getPreferenceStore()
                                                   .getBoolean(
                                                               "monitorjre")
                                               + "]");
                            continue;
                        }
                    }

                    // An external jar's root path is an absolute file system path, so the exists
                    // test succeeds and that path is used. A jar inside the workspace has a
                    // workspace-relative path, so the test fails and the resource's on-disk
                    // location is used instead.
                    final File lJarAbsPath = (lRoot.getPath().toFile().exists()) ? lRoot
                        .getPath()
                        .toFile()
                        : lRoot.getCorrespondingResource().getLocation().toFile();

                    RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                              "debug",
                                              "     Calculating hash for file ["
                                                      + lJarAbsPath + "].");

                    // The "cachefingerprints" preference is read for each archive and passed
                    // straight to the cache. A null hash means no fingerprint, and the root
                    // contributes no candidate.
                    final String lHash = mBuilder.getHashCache().getHash(
                                                                          lJarAbsPath,
                                                                          AlerPreferences.get().getPreferenceStore().getBoolean(
                                                                                                                                "cachefingerprints"));

                    RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                              "debug",
                                              "     Calculated hash ["
                                                      + lHash + "].");

                    if (lHash != null)
                    {
                        lCandidate = new SFIDCandidate();

                        lCandidate.setFilepath(lJarAbsPath.toString());
                        lCandidate.setGeneratedByID(getController()
                            .getRegistryUser().getID());
                        // InetAddress.getLocalHost is looked up separately for the address and the
                        // name of every candidate. An exception from either call is caught by the
                        // per-root handler and drops only this archive.
                        lCandidate.setHostIP(InetAddress.getLocalHost()
                            .getHostAddress());
                        lCandidate.setHostname(InetAddress.getLocalHost()
                            .getHostName());
                        lCandidate.setSFID(lHash);
                        lCandidate.setSFIDAlgorithm(null);
                        lCandidate.setSource("Eclipse 3.x");

                        // The five slots are filled in a fixed order: project name, workspace
                        // location, registry project ID, product version and this plugin's
                        // version.
                        SFIDAttribute[] lAttrs = new SFIDAttribute[(5)];

                        lAttrs[0] = super
                            .createNewSfidAttribute(
                                                    "eclipse.projectname",
                                                    mProject.getName());
                        lAttrs[1] = super
                            .createNewSfidAttribute(
                                                    "eclipse.workspace",
                                                    ResourcesPlugin
                                                        .getWorkspace()
                                                        .getRoot()
                                                        .getLocation()
                                                        .toString());
                        lAttrs[2] = super
                            .createNewSfidAttribute(
                                                    "registry.project.id",
                                                    (lRenrevikProject != null) ? String
                                                        .valueOf(lRenrevikProject
                                                            .getID())
                                                        : null);
                        // Platform.getProduct is null when no product is running; in that case the
                        // attribute is created with a null value instead of failing.
                        lAttrs[3] = super
                            .createNewSfidAttribute(
                                                    "eclipse.version",
                                                    Platform.getProduct() == null ? null : Platform
                                                        .getProduct()
                                                        .getDefiningBundle()
                                                        .getHeaders()
                                                        .get(
                                                             org.osgi.framework.Constants.BUNDLE_VERSION));
                        // Reads the Bundle-Version header of the bundle that owns AlCommonPlugin,
                        // not the product bundle used for the previous attribute.
                        lAttrs[4] = super
                            .createNewSfidAttribute(
                                                    "eclipse.plugin.version",
                                                    AlCommonPlugin
                                                        .getDefault()
                                                        .getBundle()
                                                        .getHeaders()
                                                        .get(
                                                             org.osgi.framework.Constants.BUNDLE_VERSION));

                        lCandidate.setAttributes(lAttrs);

                        lHashes.add(lCandidate);
                    }
                }
            }
            catch (Exception ex)
            {
                LoggingService.logException(AlCommonPlugin.getDefault(), ex);

                RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                          "debug",
                                          "     Error processing jar file ["
                                                  + lRoot + "]");
            }
        }

        // Nothing is sent when no archive produced a hash.
        if (lHashes.size() > 0)
        {
            try
            {
                // All candidates go through the inherited chunked registration method in one call.
                // The trace after it runs only if that call returns normally.
                super.sfidRegisterExtractionBySFIDCandidatesByChunks(
                                                                     lRegistry,
                                                                     lAuthToken,
                                                                     lRenrevikProject
                                                                         .getID(),
                                                                     lHashes);
                RenrevikPluginUtil
                    .trace(
                           AlCommonPlugin.getDefault(),
                           "debug",
                           "   Registering detected usage of ["
                                   + lHashes.size()
                                   + "] files from Eclipse project ["
                                   + getProject().getName()
                                   + "] with Renrevik.");
            }
            catch (RemoteException ex)
            {
                // A failure at this stage is only logged. Unlike the lookup failures above, it
                // neither flags a configuration error nor throws.
                MonitoringHelper
                    .log(
                         AlCommonPlugin.getDefault(),
                         IStatus.ERROR,
                         Messages.getString("BackgroundBuilder.15"),
                         ex);
            }
        }
    }

}
