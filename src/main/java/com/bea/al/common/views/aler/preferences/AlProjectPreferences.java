package com.bea.al.common.views.aler.preferences;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.util.ObjectUtil;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The AlProjectPreferences class is responsible of reading and writing
 * preferences at the project level, using the project scoped preference node.
 * 
 * All methods within this class are public and static to allow easy
 * access by any other plugin class.
 *
 */
public class AlProjectPreferences
{    
    /**
     * This method gets the AquaLogicCommonConfig object that has the project level 
     * preferences stored within it. If the project does not use project preferences,
     * only that flag is set in the returned object.
     * 
     * @param project - the project whose preferences are read; must not be null.
     * @return - AquaLogicCommonConfig object with the project level preferences.
     */
    public static AquaLogicCommonConfig getAlProjectPreferences(IProject project) {
    	if (project == null) {
    		throw new IllegalArgumentException("The project cannot be null");
    	}
    	IEclipsePreferences rootNode = getProjectScopedPrefs(project);
    	AquaLogicCommonConfig config = new AquaLogicCommonConfig();
    	// When the flag is absent the project follows the workspace preferences, and the other
    	// keys are not read. The returned config then holds only the flag plus its own defaults.
    	boolean useProjPrefs = rootNode.getBoolean("aqualogic.property.useProjectPreference", false); 
    	config.setUseProjectPreferences(useProjPrefs);
    	if (!useProjPrefs) {
    		return config;
    	}
    	    	
    	config.setDefaultAlerNamespace(rootNode.get("aqualogic.property.defaultAlerNamespace", ""));
    	// -1 stands for no Aler project. It is the same value written when no ProjectEntity is
    	// given.
    	config.setDefaultAlerProjectId(rootNode.getLong("aqualogic.property.defaultAlerProject", AquaLogicCommonConfig.DEFAULT_ALER_PROJECT_ID));
    	// An unset artifact store reads back as DEFAULT_SCM, which is also what
    	// setAlProjectPreferences writes for an empty one.
    	config.setArtifactStore(rootNode.get("aqualogic.property.artifactStore", 
    									            AquaLogicCommonConfig.DEFAULT_SCM));
    	config.setScmProjectPath(rootNode.get("aqualogic.property.scmProjectPath", ""));    	
    	
    	return config;
    }

	/**
	 * Function gets the project level preference node.
	 */
	private static IEclipsePreferences getProjectScopedPrefs(IProject iProject) {
		ProjectScope projectScope = new ProjectScope(iProject);
    	// All keys live under the "com.bea.al.common" node of the project scope. Readers and
    	// writers go through this method so they see the same values.
    	return projectScope.getNode("com.bea.al.common");
	}
    
    /**
     * This method stores the project level preferences held by the passed 
     * AquaLogicCommonConfig. An empty artifact store is stored as the default SCM.
     * 
     * @param project
     * @param config
     * @return true if the preferences were flushed, false otherwise.
     */
    public static boolean setAlProjectPreferences(IProject project, 
    		                                      AquaLogicCommonConfig config)
    {
    	if (project == null) {
    		throw new IllegalArgumentException("The project cannot be null");
    	}
    	if (config == null) {
    		throw new IllegalArgumentException("The configuration cannot be null");
    	}
    	IEclipsePreferences rootNode = getProjectScopedPrefs(project);
    	// Every key is written even when the flag is false, so earlier project values are
    	// overwritten by whatever config holds.
    	rootNode.putBoolean("aqualogic.property.useProjectPreference", 
    			             config.useProjectPreferences());
    	rootNode.put("aqualogic.property.defaultAlerNamespace", 
                 config.getDefaultAlerNamespace());
	    rootNode.putLong("aqualogic.property.defaultAlerProject",
                 config.getDefaultAlerProjectId());
	    String as  = config.getArtifactStore();
	    if (StringUtil.isEmpty(as)) {
	    	as = AquaLogicCommonConfig.DEFAULT_SCM;
	    }
	    rootNode.put("aqualogic.property.artifactStore", as);
	    rootNode.put("aqualogic.property.scmProjectPath",config.getScmProjectPath());
	    try {
			// The values reach the project's settings store only on flush. On failure the
			// exception is logged and false is returned; nothing is rethrown.
			rootNode.flush();
		} catch (BackingStoreException e) {
			LoggingService.logException(AlCommonPlugin.getDefault(), e);
			return false;
		}	 
		return true;
    }
	
	/**
	 * <p>
	 * Updates the SCM preferences of a project. If <code>spec</code> is <code>null</code>, nothing changes.
	 * </p>
	 * The <tt>useProjectPreferences</tt> flag is set when it is not already set and the Aler project, the 
	 * SCM spec name or the namespace differ from the workspace defaults.
	 * If the <tt>useProjectPreferences</tt> flag is then set, the artifact store, SCM project path, Aler 
	 * project and namespace are stored for the project.
	 *   
	 * @param spec
	 * @param project
	 * @param pe
	 * @param namespace
	 */
	public static void updateScmPrefsForProject(SCMSpec spec, IProject project, ProjectEntity pe, String namespace){
		
		// A null spec leaves the project preferences untouched. This check comes before the
		// project check, so a null spec with a null project does not throw.
		if (spec == null) return;
		
		if (project == null) throw new IllegalArgumentException("Project cannot be null");
		
		AquaLogicCommonConfig config = AlProjectPreferences.getAlProjectPreferences(project);
		assert (config != null);
		
		// -1 marks no Aler project, the same marker used by the reader and the property page.
		long alerProjId = (pe == null) ? AquaLogicCommonConfig.DEFAULT_ALER_PROJECT_ID : pe.getID();
		String specName = spec.getName();

		// The flag is never cleared here. The comparison only decides whether a project that still
		// follows the workspace must switch to its own settings.
		if (!config.useProjectPreferences()) {
		
			if (alerProjId != AlerPreferences.get().getWorkspaceDefaultAlerProject() 
					|| !ObjectUtil.areEqual(specName, AlerPreferences.get().getScmSpecName())
					|| !ObjectUtil.areEqual(namespace, AlerPreferences.get().getWorkspaceDefaultNamespace())) {
				config.setUseProjectPreferences(true);
			}
			
		}
		
		if (config.useProjectPreferences()) {
			// An empty spec name falls back to the default SCM, and the project path is cleared.
			if (StringUtil.isEmpty(specName)) {
				config.setArtifactStore(AquaLogicCommonConfig.DEFAULT_SCM);
				config.setScmProjectPath( "" );
			} else {
				config.setArtifactStore(specName);
				config.setScmProjectPath(spec.getProjectPath());
			}
			config.setDefaultAlerProjectId(alerProjId);
			config.setDefaultAlerNamespace(namespace);
			setAlProjectPreferences( project, config );
		}
		
	}
		
}
