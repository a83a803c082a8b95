/*
 * Holds string ids for the help contexts of the library's preference dialogs, wizard pages and
 * dialogs, views and a properties page, kept on an interface so a class can read them qualified or
 * implement it to use them bare. Each value starts with the same "com.bea.al.common." prefix and
 * ends in "_context"; the NON-NLS markers tell Eclipse's externalization tooling these strings are
 * not translatable text.
 */
package com.bea.al.common.util;

/**
 * Define constants for views in the ALCommon library.
 */
public interface AlCommonHelpConstants
{

    // Aler Preferences Dialogs
    static final String ALER_PATCH_PROFILE_DIALOG_HELP_ID = "com.bea.al.common.patch_profile_dialog_context"; //$NON-NLS-1$    

    /**
     * Interface fields are implicitly public, static and final, so the written modifiers change
     * nothing and every caller sees the same constant.
     */
    static final String ALER_WORKSPACE_PREFERENCES_HELP_ID = "com.bea.al.common.aler_workspace_preferences_context"; //$NON-NLS-1$

    static final String ALER_WORKSPACE_USAGE_DETECTION_PREFERENCES_HELP_ID = "com.bea.al.common.aler_workspace_usage_detection_preferences_context"; //$NON-NLS-1$

    static final String AL_PROJECT_PREFERENCES_HELP_ID = "com.bea.al.common.al_project_preferences_context"; //$NON-NLS-1$

    // New Wizards
    static final String ALER_CONNECTION_PAGE_HELP_ID = "com.bea.al.common.aler_connection_page_context"; //$NON-NLS-1$

    static final String ALER_WORKSPACE_DEFAULT_INFO_PAGE_HELP_ID = "com.bea.al.common.aler_workspace_default_info_page_context"; //$NON-NLS-1$

    static final String ALER_SUBMIT_PROJECT_ARCHIVE_PAGE_HELP_ID = "com.bea.al.common.aler_submit_project_archive_page_context"; //$NON-NLS-1$

    static final String ALER_SUBMIT_ARCHIVE_ASSET_DETAILS_PAGE_HELP_ID = "com.bea.al.common.aler_submit_archive_asset_details_page_context"; //$NON-NLS-1$

    static final String ALER_SUBMIT_FILE_SYSTEM_ARCHIVE_PAGE_HELP_ID = "com.bea.al.common.aler_submit_file_system_archive_page_context"; //$NON-NLS-1$

    /**
     * Though listed under new wizards, this id and the next name dialogs, not wizard pages.
     */
    static final String ALER_DOWNLOAD_ASSETS_DIALOG_HELP_ID = "com.bea.al.common.aler_download_assets_dialog_context"; //$NON-NLS-1$

    static final String ALER_FILTER_ARTIFACTS_DIALOG_HELP_ID = "com.bea.al.common.aler_filter_artifacts_dialog_context"; //$NON-NLS-1$

    static final String ALER_SUBMIT_SYNC_ASSETS_PAGE_HELP_ID = "com.bea.al.common.aler_submit_sync_assets_page_context"; //$NON-NLS-1$

    static final String ALER_MATCH_EXTERNAL_REFERENCES_PAGE_HELP_ID = "com.bea.al.common.aler_match_external_references_page_context"; //$NON-NLS-1$

    // Views
    static final String ALER_ACCESS_SEARCH_VIEW_HELP_ID = "com.bea.al.common.aler_access_search_view_context"; //$NON-NLS-1$

    /**
     * The value is the key callers pass on, so renaming a string breaks any lookup still keyed on
     * the old text.
     */
    static final String ALER_ACCESS_RESULTS_VIEW_HELP_ID = "com.bea.al.common.aler_access_results_view_context"; //$NON-NLS-1$

    static final String ALER_PROJECT_TEAM_VIEW_HELP_ID = "com.bea.al.common.aler_project_team_view_context"; //$NON-NLS-1$

    static final String ALER_RELATIONSHIP_VIEW_HELP_ID = "com.bea.al.common.aler_relationship_view_context"; //$NON-NLS-1$

    static final String ALER_CONTAINMENT_VIEW_HELP_ID = "com.bea.al.common.aler_containment_view_context"; //$NON-NLS-1$

    // Properties
    static final String AL_PROJECT_PROPERTIES_PAGE_HELP_ID = "com.bea.al.common.al_project_properties_page_context"; //$NON-NLS-1$
}
