/*
 * Holds the settings chosen for one install of the aqualogic common facet: a default project id
 * and namespace, a flag for using project preferences, an artifact store and an SCM project path.
 * The nested Factory gives the facet framework a fresh instance with defaults for each install
 * action. The install delegate receives that instance as its config object and passes it on to
 * AlProjectPreferences. Setters may run in any order before the install.
 */
package com.bea.al.common.facet;

import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;

import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;

public class AquaLogicCommonConfig
{
    /**
     * Starts at DEFAULT_ALER_PROJECT_ID (-1). Any long is accepted later with no range check.
     */
    private long _defaultAlerProjectId;
    private String _defaultAlerNamespace;
    private boolean _useProjectPreferences;
    private String _artifactStore;
    private String _scmProjectPath;
    
    public static final String USE_PROJECT_PREFERENCES_PROP =
        "aqualogic.property.useProjectPreference";
    public static final String DEFAULT_ALER_PROJECT_PROP =
        "aqualogic.property.defaultAlerProject";
    public static final String DEFAULT_ALER_NAMESPACE_PROP =
        "aqualogic.property.defaultAlerNamespace";
    public static final String ARTIFACT_STORE_PROP =
        "aqualogic.property.artifactStore";
    public static final String SCM_PROJECT_PATH_PROP =
        "aqualogic.property.scmProjectPath";

    public static final boolean DEFAULT_USE_PREFS_VALUE = false;
    /**
     * The constructor copies each DEFAULT_* value into its field, so a config made by the Factory
     * holds exactly these values until a setter runs.
     */
    public static final long DEFAULT_ALER_PROJECT_ID = -1;
    public static final String DEFAULT_ALER_NAMESPACE = "";
    /**
     * Taken from the selection widget's constant, so the default store matches what that widget
     * treats as no SCM choice.
     */
    public static final String DEFAULT_SCM =
        ScmSelectionWidget.NO_SCM_INFO;
    public static final String DEFAULT_PROJECT_PATH = "";

    /**
     * No argument is needed, because the Factory builds instances this way and callers then
     * overwrite only the fields they care about.
     */
    public AquaLogicCommonConfig()
    {
        this._defaultAlerProjectId = DEFAULT_ALER_PROJECT_ID;
        this._defaultAlerNamespace = DEFAULT_ALER_NAMESPACE;
        this._useProjectPreferences = DEFAULT_USE_PREFS_VALUE;
        this._artifactStore = DEFAULT_SCM;
        this._scmProjectPath = DEFAULT_PROJECT_PATH;
    }

    public String getDefaultAlerNamespace()
    {
        return this._defaultAlerNamespace;
    }

    /**
     * Stores the value as given, null included. The same holds for every setter here, since none
     * of them validates its input.
     */
    public void setDefaultAlerNamespace(String alerNamespace)
    {
        this._defaultAlerNamespace = alerNamespace;
    }

    public long getDefaultAlerProjectId()
    {
        return this._defaultAlerProjectId;
    }

    public void setDefaultAlerProjectId(long alerProjectId)
    {
        this._defaultAlerProjectId = alerProjectId;
    }

    /**
     * Read as a plain getter of the flag, which starts false.
     */
    public boolean useProjectPreferences()
    {
        return this._useProjectPreferences;
    }

    public void setUseProjectPreferences(boolean projectPreferences)
    {
        this._useProjectPreferences = projectPreferences;
    }
    
    /**
     * create() returns a new object on each call, so two installs never share one mutable config.
     */
    public static final class Factory implements IActionConfigFactory
    {
        public Object create()
        {
            return new AquaLogicCommonConfig();
        }
    }

    public String getArtifactStore()
    {
        return this._artifactStore;
    }

    public void setArtifactStore( String store )
    {
        this._artifactStore = store;
    }

    public String getScmProjectPath()
    {
        return this._scmProjectPath;
    }

    /**
     * Like the artifact store, the path is kept verbatim, with no trimming or normalising.
     */
    public void setScmProjectPath ( String projectPath )
    {
        this._scmProjectPath = projectPath;
    }

}
