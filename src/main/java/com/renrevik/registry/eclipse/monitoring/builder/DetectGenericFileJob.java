/*
 * Fingerprints ordinary project files chosen by the user's include and exclude patterns and
 * registers them with the registry as detected usage. perform gates and looks up the registry like
 * the classpath job, but uses the "monitorfilepatterns" switch. It then calls getProjectFiles,
 * which walks the project tree through detectFolder and detectFile and keeps each file that
 * isFileToBeIncluded accepts. Each kept file is hashed by the builder's hash cache and wrapped in
 * an SFIDCandidate with five attributes, and all candidates are registered in one chunked call.
 * The patterns are read from the preference store for every file tested, so a walk always uses the
 * current settings.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.internal.resources.Folder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.compiler.CharOperation;

public class DetectGenericFileJob extends AbstractBuildJob
{
    /**
     * Source of the hash cache used for every selected file; it is assigned once in the
     * constructor.
     */
    private final IBackgroundBuilder mBuilder;

    /**
     * Project whose tree is walked and whose name goes into each candidate's first attribute.
     */
    protected IProject mProject = null;

    public DetectGenericFileJob(
        IBackgroundBuilder builder,
        IProject pProject)
    {
        mProject = pProject;
        mBuilder = builder;

    }

    protected IProject getProject()
    {
        return mProject;
    }

    /**
     * Looks the connection up from preferences on every call. The asserts document the
     * precondition that the workspace is connected with a connection object, and they are enforced
     * only when assertions are enabled.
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
        List lListFiles = null;
        List lHashes = new ArrayList();
        File lFile = null;
        Iterator lIterator = null;
        SFIDCandidate lCandidate;

        if (!AlerPreferences.get().isUsageDetectionEnabled())
        {
            return;
        }

        // Pattern monitoring is switched independently of classpath monitoring, so either job can
        // run without the other.
        if (!AlerPreferences.get().getPreferenceStore()
            .getBoolean("monitorfilepatterns"))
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

        // A RemoteException from any of the three lookups aborts the job before the project tree
        // is walked.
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
            // Flagging the connection makes later runs stop at the configuration check near the
            // top of perform instead of retrying these lookups.
            getController().configurationErrorDetected();
            throw new BuildJobException(true);

        }

        // Without an associated registry project there is no ID to register against, so the job is
        // flagged and aborted like a remote failure.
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

        // getProjectFiles returns an empty list rather than null when the walk fails, so the loop
        // then does nothing and nothing is registered.
        lListFiles = getProjectFiles();
        lIterator = lListFiles.iterator();

        while (lIterator.hasNext())
        {
            // Each file has its own try, so a hashing or host lookup failure drops only that file
            // and the iteration continues.
            try
            {
                // The cast matches what detectFile adds: on-disk File objects built from each
                // resource's raw location.
                lFile = (File) lIterator.next();

                RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                          "hash",
                                          "     Calculating hash for file ["
                                                  + lFile + "].");

                // The "cachefingerprints" preference is read per file and passed through to the
                // cache. A null hash leaves this file out of the registration.
                final String lHash = mBuilder.getHashCache().getHash(
                                                                      lFile,
                                                                      AlerPreferences
                                                                          .get()
                                                                          .getPreferenceStore()
                                                                          .getBoolean(
                                                                                      "cachefingerprints"));

                RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                          "hash",
                                          "     Calculated hash [" + lHash
                                                  + "].");

                if (lHash != null)
                {
                    lCandidate = new SFIDCandidate();

                    // The candidate records the on-disk path, while the filters matched against
                    // the workspace path of the same resource.
                    lCandidate.setFilepath(lFile.toString());
                    lCandidate.setGeneratedByID(getController()
                        .getRegistryUser().getID());
                    // The local host is resolved twice per file, once for the address and once for
                    // the name. An exception from either call is caught below and drops this file.
                    lCandidate.setHostIP(InetAddress.getLocalHost()
                        .getHostAddress());
                    lCandidate.setHostname(InetAddress.getLocalHost()
                        .getHostName());
                    lCandidate.setSFID(lHash);
                    lCandidate.setSFIDAlgorithm(null);
                    lCandidate.setSource("Eclipse 3.x");

                    // The attributes are filled in the same fixed order as in the classpath job:
                    // project name, workspace location, registry project ID, product version and
                    // plugin version.
                    SFIDAttribute[] lAttrs = new SFIDAttribute[(5)];

                    lAttrs[0] = super.createNewSfidAttribute(
                                                             "eclipse.projectname",
                                                             mProject
                                                                 .getName());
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
                    // The product version is null when no product is running, so the attribute is
                    // still created.
                    lAttrs[3] = super
                        .createNewSfidAttribute(
                                                "eclipse.version",
                                                Platform.getProduct() == null ? null : Platform
                                                    .getProduct()
                                                    .getDefiningBundle()
                                                    .getHeaders()
                                                    .get(
                                                         org.osgi.framework.Constants.BUNDLE_VERSION));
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
            catch (Exception ex)
            {
                LoggingService.logException(AlCommonPlugin.getDefault(), ex);

                RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(),
                                          "debug",
                                          "     Error processing file ["
                                                  + lFile + "]");

            }
        }

        // The registry is contacted only when at least one file produced a hash.
        if (lHashes.size() > 0)
        {
            try
            {
                // All candidates go through the inherited chunked registration in one call; the
                // trace after it runs only on success.
                super.sfidRegisterExtractionBySFIDCandidatesByChunks(
                                                                     lRegistry,
                                                                     lAuthToken,
                                                                     lRenrevikProject
                                                                         .getID(),
                                                                     lHashes);
                RenrevikPluginUtil
                    .trace(
                           AlCommonPlugin.getDefault(),
                           "job",
                           "   Registering detected usage of ["
                                   + lHashes.size()
                                   + "] files from Eclipse project ["
                                   + getProject().getName()
                                   + "] with Renrevik.");
            }
            catch (RemoteException ex)
            {
                // A registration failure is only logged, with no configuration flag and no
                // exception, so later runs still try again.
                MonitoringHelper
                    .log(
                         AlCommonPlugin.getDefault(),
                         IStatus.ERROR,
                         Messages.getString("BackgroundBuilder.15"),
                         ex);
            }
        }
    }

    /**
     * Looks at the project's direct members, handing folders to detectFolder and files to
     * detectFile; other resource types are ignored. Any exception during the walk is swallowed,
     * and the list built so far is returned, which may be partial or empty.
     */
    private List getProjectFiles()
    {
        List lList = new ArrayList();

        try
        {
            IResource[] lMemberResources = mProject.members();

            for (int i = 0; i < lMemberResources.length; i++)
            {
                if (lMemberResources[i].getType() == IResource.FOLDER)
                {
                    // The folder member is cast to the internal Folder class before recursing.
                    detectFolder(lList, (Folder) lMemberResources[i]);
                }
                else if (lMemberResources[i].getType() == IResource.FILE)
                {
                    detectFile(lList, lMemberResources[i]);
                }
            }
        }
        catch (Exception lEx)
        {
        }

        return lList;

    }

    /**
     * Recurses depth first into subfolders, appending matches to the shared list. Each level has
     * its own catch, so an exception in one subfolder abandons only the rest of that subfolder and
     * its parent keeps going.
     */
    private void detectFolder(
        List lListFiles,
        Folder lFolderResource)
    {
        try
        {
            IResource[] lMemberResources = lFolderResource.members();

            for (int i = 0; i < lMemberResources.length; i++)
            {
                if (lMemberResources[i].getType() == IResource.FOLDER)
                {
                    detectFolder(lListFiles, (Folder) lMemberResources[i]);
                }
                else if (lMemberResources[i].getType() == IResource.FILE)
                {
                    detectFile(lListFiles, lMemberResources[i]);
                }
            }
        }
        catch (Exception lEx)
        {
        }
    }

    /**
     * Adds the file's raw location as a File, but only if isFileToBeIncluded accepts its workspace
     * path.
     */
    private void detectFile(
        List lListFiles,
        IResource lFileResource)
    {
        if (isFileToBeIncluded(lFileResource))
        {
            lListFiles.add(lFileResource.getRawLocation().toFile());
        }
    }

    private List filterStringToList(String pFilterString)
    {
        List lFilterList = new LinkedList();
        StringTokenizer lStringTokenizer = null;
        String lFilter = null;

        if (pFilterString != null)
        {
            lStringTokenizer = new StringTokenizer(pFilterString, ",");

            while (lStringTokenizer.hasMoreTokens())
            {
                lFilter = lStringTokenizer.nextToken().trim();

                if (!lFilter.startsWith("/"))
                {
                    if (!lFilter.startsWith("*"))
                    {
                        lFilter = "*/" + lFilter;
                    }
                }

                lFilterList.add(lFilter);
            }
        }

        return lFilterList;
    }

    private boolean doesFileMatchAnIncludeFilter(IResource pFileResource)
    {
        boolean lDoesFileMatchIncludeFilters = false;
        List lFilterList = null;
        Iterator lIterator = null;
        String lFilter = null;

        lFilterList = filterStringToList(AlerPreferences.get()
            .getPreferenceStore().getString(
                                            "includefilepattern"));

        lIterator = lFilterList.iterator();
        while (lIterator.hasNext())
        {
            lFilter = (String) lIterator.next();

            if (CharOperation.match(lFilter.toLowerCase().toCharArray(),
                                    pFileResource.getFullPath().toString()
                                        .toLowerCase().toCharArray(),
                                    true))
            {
                lDoesFileMatchIncludeFilters = true;
                break;
            }
        }

        return lDoesFileMatchIncludeFilters;
    }

    /**
     * Uses the same wildcard matching as the include check but against the exclude patterns; an
     * empty exclude setting excludes nothing.
     */
    private boolean doesFileMatchAnExcludeFilter(IResource pFileResource)
    {
        boolean lDoesFileMatchExcludeFilters = false;
        List lFilterList = null;
        Iterator lIterator = null;
        String lFilter = null;

        lFilterList = filterStringToList(AlerPreferences.get()
            .getPreferenceStore().getString(
                                            "excludefilepattern"));

        lIterator = lFilterList.iterator();
        while (lIterator.hasNext())
        {
            lFilter = (String) lIterator.next();

            if (CharOperation.match(lFilter.toLowerCase().toCharArray(),
                                    pFileResource.getFullPath().toString()
                                        .toLowerCase().toCharArray(),
                                    true))
            {
                lDoesFileMatchExcludeFilters = true;
                break;
            }
        }

        return lDoesFileMatchExcludeFilters;
    }

    private boolean isFileToBeIncluded(IResource lFileResource)
    {
        boolean lIsFileToBeIncluded = false;

        if (!doesFileMatchAnExcludeFilter(lFileResource))
        {
            lIsFileToBeIncluded = doesFileMatchAnIncludeFilter(lFileResource);
        }

        return lIsFileToBeIncluded;
    }
}
