// Stand-in for the maker's sync API (com.bea.sync.repmodel.artifact): only the members this plug-in calls.
package com.bea.sync.repmodel.artifact;

import java.io.Serializable;

/**
 * An artifact of a repository asset, as listed for a download. Equal when the ids are.
 */
public class RepositoryArtifact implements Artifact, Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final long _assetID;
    private final String _assetName;
    private final String _name;
    private final String _type;
    private final String _relativeURI;
    private final String _downloadURI;
    private final DownloadableState _downloadableState;

    public RepositoryArtifact( long id, long assetID, String assetName, String name, String type, String relativeURI,
        String downloadURI, DownloadableState downloadableState )
    {
        _id = id;
        _assetID = assetID;
        _assetName = assetName;
        _name = name;
        _type = type;
        _relativeURI = relativeURI;
        _downloadURI = downloadURI;
        _downloadableState = downloadableState;
    }

    public long getID()
    {
        return _id;
    }

    /**
     * The id of the asset the artifact belongs to.
     */
    public long getAssetID()
    {
        return _assetID;
    }

    public String getAssetName()
    {
        return _assetName;
    }

    public String getName()
    {
        return _name;
    }

    public String getType()
    {
        return _type;
    }

    /**
     * Where the file goes, relative to the download folder; null when the artifact has no file here.
     */
    public String getRelativeURI()
    {
        return _relativeURI;
    }

    /**
     * Where the file lives outside the repository, or null.
     */
    public String getDownloadURI()
    {
        return _downloadURI;
    }

    public DownloadableState getDownloadableState()
    {
        return _downloadableState;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof RepositoryArtifact && ( (RepositoryArtifact) o )._id == _id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode( _id );
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
