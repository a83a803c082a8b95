// Stand-in for the maker's sync API (com.bea.sync.repmodel.download): only the members this plug-in calls.
package com.bea.sync.repmodel.download;

import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.entity.ProjectEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Something a downloader can fetch: a set of artifacts.
 */
public interface Downloadable
{
    List<RepositoryArtifact> getArtifacts();

    public static class Factory
    {
        private Factory()
        {
        }

        /**
         * The given repository artifacts, to be downloaded together.
         */
        public static RepositoryDownloadable newRepositoryInstance( Set<RepositoryArtifact> artifacts )
        {
            return new Repository( artifacts );
        }
    }

    static class Repository implements RepositoryDownloadable
    {
        private final List<RepositoryArtifact> _artifacts;
        private ProjectEntity _project;
        private boolean _subscribeAll;

        Repository( Set<RepositoryArtifact> artifacts )
        {
            _artifacts = new ArrayList<RepositoryArtifact>( artifacts );
        }

        public List<RepositoryArtifact> getArtifacts()
        {
            return Collections.unmodifiableList( _artifacts );
        }

        public void setProject( ProjectEntity project )
        {
            _project = project;
        }

        public ProjectEntity getProject()
        {
            return _project;
        }

        public void subscribeAll()
        {
            _subscribeAll = true;
        }

        public boolean isSubscribeAll()
        {
            return _subscribeAll;
        }
    }
}
