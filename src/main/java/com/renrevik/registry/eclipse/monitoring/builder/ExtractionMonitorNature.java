/*
 * Project nature that adds the extraction monitor builder to a project's build spec when
 * configured and removes it when deconfigured. The platform calls setProject before configure or
 * deconfigure, and both methods read and rewrite the project description through mProject.
 */
package com.renrevik.registry.eclipse.monitoring.builder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;

public class ExtractionMonitorNature implements IProjectNature
{
    IProject mProject = null;

    /**
     * Build spec commands are compared against this ID by exact string equality, both when adding
     * and when removing.
     */
    public static final String BUILDER_ID = "com.bea.al.common.extractionMonitorBuilder";

    public static final String NATURE_ID = "com.bea.al.common.renrevikNature";

    /**
     * Rewrites the build spec only when no command already names BUILDER_ID, so configuring twice
     * leaves a single entry. The new command is appended after the existing builders, so it runs
     * after them in each build.
     */
    public void configure() throws CoreException
    {
        // Get current description
        IProjectDescription lDesc = mProject.getDescription();
        // Get list of commands
        ICommand[] lCommands = lDesc.getBuildSpec();
        boolean lFound = false;

        // See if builder is already registered
        for (int i = 0; i < lCommands.length; i++)
        {
            if (lCommands[i].getBuilderName().equals(BUILDER_ID))
            {
                lFound = true;
                break;
            }
        }

        // Builder is not registered, so register it
        if (!lFound)
        {
            ICommand lCommand = lDesc.newCommand();
            lCommand.setBuilderName(BUILDER_ID);

            // Add it to the list of commands
            ICommand[] lNewCommands = new ICommand[lCommands.length + 1];
            System.arraycopy(
                             lCommands,
                             0,
                             lNewCommands,
                             0,
                             lCommands.length);
            lNewCommands[lCommands.length] = lCommand;

            lDesc.setBuildSpec(lNewCommands);
            // The description is changed only in memory until setDescription stores it back on the
            // project.
            mProject.setDescription(lDesc, null);
        }
    }

    public void deconfigure() throws CoreException
    {
        removeBuilderFromProject(mProject, BUILDER_ID);
    }

    public IProject getProject()
    {
        return mProject;
    }

    public void setProject(IProject pProject)
    {
        mProject = pProject;
    }

    /**
     * Rebuilds the command list without any entry whose builder name equals pBuilderId, skipping
     * null slots. It writes the description back only when the length shrank, so a project without
     * the builder is left untouched. A CoreException is shown to the user in a dialog instead of
     * being thrown to deconfigure.
     */
    private void removeBuilderFromProject(
        IProject pProject,
        String pBuilderId)
    {
        List lNewCommandList = new ArrayList();
        IProjectDescription lProjDesc = null;
        ICommand[] lCommands = null;
        ICommand[] lNewCommands = null;
        // Get builder from current nature
        try
        {
            lProjDesc = pProject.getDescription();
            lCommands = lProjDesc.getBuildSpec();

            for (int i = 0; i < lCommands.length; i++)
            {
                if (lCommands[i] == null)
                    continue;

                if (!lCommands[i].getBuilderName().equals(pBuilderId))
                {
                    lNewCommandList.add(lCommands[i]);
                }
            }

            lNewCommands = (ICommand[]) lNewCommandList
                .toArray(new ICommand[0]);
            // Replace builder
            if (lNewCommands.length != lCommands.length)
            {
                lProjDesc.setBuildSpec(lNewCommands);
                pProject.setDescription(lProjDesc, null);
            }
        }
        catch (CoreException e)
        {
            // Long messages are cut before the first "at "; without one they stay whole
            String lMessage = (e.getMessage().length() > 100 && e.getMessage().indexOf("at ") >= 0) ? e.getMessage()
                .substring(0, e.getMessage().indexOf("at "))
                                                             : e
                                                                 .getMessage();
            // The error dialog is opened with a null parent shell.
            MessageDialog
                .openError(
                           null,
                           Messages.getString("ExtractionMonitorNature.3"),
                           Messages.getString("ExtractionMonitorNature.4")
                                   + pProject.getName()
                                   + Messages
                                       .getString("ExtractionMonitorNature.0")
                                   + lMessage);
        }
    }
}
