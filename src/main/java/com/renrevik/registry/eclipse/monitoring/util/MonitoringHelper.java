package com.renrevik.registry.eclipse.monitoring.util;

import com.bea.al.common.AlCommonPlugin;
import com.renrevik.registry.eclipse.util.RenrevikPluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Static helpers that add or remove one nature in a project's description and log any
 * CoreException under the caller's plugin instead of throwing it.
 */
public final class MonitoringHelper
{
    /**
     * Adds an ALER monitoring nature to the given project.
     * 
     * If the project already has the nature, calling this method is a noop.
     * 
     * @param pProject The project to which the nature should be added.
     * @param pNatureId The ID of the nature being added.
     * @param pPlugin The plugin the logging message will be written under
     */
    public static void addNatureToProject(IProject pProject, String pNatureId, Plugin pPlugin)
    {
        IProjectDescription lProjDesc = null;
        String[] lNatureIds = null;
        String[] lNewNaturesIds = null;
        
        try
        {
            // A nature that is already present means there is nothing to do, so the ID is never
            // appended twice. A CoreException raised here is caught and logged below like any
            // other failure.
            if (pProject.getNature(pNatureId) != null)
                return;

            RenrevikPluginUtil.trace(
                    AlCommonPlugin.getDefault(),
                    "debug", "Adding ALER monitoring nature to project [" + pProject.getName() + "]");
            lProjDesc = pProject.getDescription();
            lNatureIds = lProjDesc.getNatureIds();
            // The array is one slot longer than the current list, and the new ID goes last. For
            // example, two existing natures give length 3, with the new ID at index 2.
            lNewNaturesIds = new String[lNatureIds.length + 1];
            System.arraycopy(lNatureIds, 0, lNewNaturesIds, 0, lNatureIds.length);
            lNewNaturesIds[lNatureIds.length] = pNatureId;
            lProjDesc.setNatureIds(lNewNaturesIds);
            // Changes to the description only take effect once it is written back. The null
            // argument means no progress monitor is used.
            pProject.setDescription(lProjDesc, null);
        }
        catch (CoreException e)
        {
            //  Long messages are cut off at the marker text, if present
            String lMessage = e.getMessage();
            // Only messages longer than 100 characters are searched. The marker and everything
            // after it are dropped, and shorter messages are logged whole.
            int lEnd = lMessage.length() > 100
                ? lMessage.indexOf(Messages.getString("MonitoringHelper.3"))
                : -1;
            if (lEnd >= 0)
                lMessage = lMessage.substring(0, lEnd);
            log(pPlugin, IStatus.ERROR, 
                    "Unable to add Automatic Usage Detection for Eclipse project " +
                    "[" + pProject.getName() + "].\n" + lMessage, e);
        }
    }


    /**
     * Removes an ALER monitoring nature from the given project.
     * 
     * If the project does not have the nature, calling this method is a noop.
     * 
     * @param pProject The project from which the nature should be removed.
     * @param pNatureId The ID of the nature being removed.
     * @param pPlugin The plugin the logging message will be written under
     */
    public static void removeNatureFromProject(IProject pProject, String pNatureId, Plugin pPlugin)
    {
        List lNewNatureList = new ArrayList();
        IProjectDescription lProjDesc = null;
        String[] lNatureIds = null;
        String[] lNewNaturesIds = null;
        
        try
        {
            lProjDesc = pProject.getDescription();
            lNatureIds = lProjDesc.getNatureIds();
            
            for (int i = 0; i < lNatureIds.length; ++i)
            {
                // Null entries and every copy of the ID are dropped, so duplicates all go in one
                // call.
                if ((lNatureIds[i] != null) && !(lNatureIds[i].equals(pNatureId)))
                    lNewNatureList.add(lNatureIds[i]);
            }
            
            lNewNaturesIds = (String[]) lNewNatureList.toArray(new String[0]);
            // A shorter array means the ID or a null entry was dropped. Equal length means nothing
            // changed, so the description is not rewritten.
            if (lNewNaturesIds.length != lNatureIds.length)
            {
                lProjDesc.setNatureIds(lNewNaturesIds);
                pProject.setDescription(lProjDesc, null);
            }
        }
        catch (CoreException e)
        {
            //  Long messages are cut off at the marker text, if present
            String lMessage = e.getMessage();
            int lEnd = lMessage.length() > 100
                ? lMessage.indexOf(Messages.getString("MonitoringHelper.6"))
                : -1;
            if (lEnd >= 0)
                lMessage = lMessage.substring(0, lEnd);
            log(pPlugin, IStatus.ERROR, 
                    "Unable to remove Automatic Usage Detection for Eclipse project " +
                    "[" + pProject.getName() + "].\n" + lMessage, e);
        }
    }


    /**
     * Logs a message with the given severity under the given plugin.
     * 
     * @param pPlugin
     * @param pStatus
     * @param pMsg
     * @param pThr
     */
    public static void log(Plugin pPlugin, int pStatus, String pMsg, Throwable pThr)
    {
        // The bundle's symbolic name serves as the plugin ID, and the status code is always 0.
        IStatus lStatus = new Status(
                pStatus,
                pPlugin.getBundle().getSymbolicName(),
                0, pMsg, pThr);
        pPlugin.getLog().log(lStatus);
    }
}
