// Stand-in for the maker's sync API (com.bea.sync.repmodel.artifact): only the members this plug-in calls.
package com.bea.sync.repmodel.artifact;

/**
 * A file that can be downloaded.
 */
public interface Artifact
{
    public enum DownloadableState
    {
        DOWNLOADABLE,
        NOT_DOWNLOADABLE
    }

    String getName();

    DownloadableState getDownloadableState();
}
