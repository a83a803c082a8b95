// Stand-in for the maker's sync API (com.bea.sync.repmodel.download): only the members this plug-in calls.
package com.bea.sync.repmodel.download;

import com.bea.sync.repmodel.entity.ProjectEntity;

/**
 * Repository artifacts to download, with the repository project the download is recorded for and
 * whether the user subscribes to their assets.
 */
public interface RepositoryDownloadable extends Downloadable
{
    /**
     * The project the download is recorded (as an extraction) for; null records none.
     */
    void setProject( ProjectEntity project );

    ProjectEntity getProject();

    /**
     * Subscribes the user to every asset of the artifacts when they are downloaded.
     */
    void subscribeAll();

    boolean isSubscribeAll();
}
