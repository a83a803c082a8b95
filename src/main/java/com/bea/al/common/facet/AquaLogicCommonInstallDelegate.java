/*
 * Installs version 3.0 of the "aqualogic.common" facet on a project and, when the facet framework
 * runs this delegate, saves the supplied config as the project's preferences. installAlCommonFacet
 * first ensures the project carries the faceted-project nature, then wraps the project as a
 * faceted project and installs the facet with the config. That config is the object that later
 * reaches execute. Failures from the Eclipse resource and facet APIs are logged and reported as a
 * false result rather than thrown.
 */
package com.bea.al.common.facet;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlProjectPreferences;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

public class AquaLogicCommonInstallDelegate implements IDelegate
{
    /**
     * Only AquaLogicCommonConfig is expected. With assertions off, any other type fails at the
     * cast with ClassCastException instead of at the assert.
     */
    public void execute(IProject project, IProjectFacetVersion fv,
            Object config, IProgressMonitor monitor) throws CoreException
    {
        assert config instanceof AquaLogicCommonConfig;
        AlProjectPreferences.setAlProjectPreferences(project, (AquaLogicCommonConfig)config);
    }
    
    /**
     * Null arguments throw IllegalArgumentException. Any CoreException from the steps below is
     * logged and gives false; otherwise the result is true.
     */
    public static boolean installAlCommonFacet(IProject project, AquaLogicCommonConfig config)
    {
        if (project == null) {
          throw new IllegalArgumentException("The project cannot be null");
        }
        
        if (config == null) {
            throw new IllegalArgumentException("The configuration cannot be null");
        }

        try {
            IProjectDescription description = project.getDescription();
            String[] natures = description.getNatureIds();
            // Appends the faceted-project nature, unless the project has it already, and keeps the
            // existing natures in order. For example, two natures become three.
            if (!description.hasNature("org.eclipse.wst.common.project.facet.core.nature")) {
                String[] newNatures = new String[natures.length + 1];
                System.arraycopy(natures, 0, newNatures, 0, natures.length);
                newNatures[ natures.length ] = "org.eclipse.wst.common.project.facet.core.nature";
                description.setNatureIds(newNatures);
                // This writes the description, with no progress monitor, before the facet is
                // installed. The added nature therefore stays in place even if a later step throws
                // and false is returned.
                project.setDescription(description, null);
            }
            
            IProjectFacet ipf = ProjectFacetsManager.getProjectFacet(
                    "aqualogic.common");
            IProjectFacetVersion ipfv = ipf.getVersion(
                    "3.0");
            // Turns the project into a faceted project, now that it has the nature, so the facet
            // can be installed on it.
            IFacetedProject ifp = ProjectFacetsManager.create(project);
            // Passing config here is what hands it to execute for storage.
            ifp.installProjectFacet(ipfv,config,null);
        }
        catch (CoreException ce) {
            LoggingService.logException(AlCommonPlugin.getDefault(), ce);
            return false;
        }
        return true;
    }

}
