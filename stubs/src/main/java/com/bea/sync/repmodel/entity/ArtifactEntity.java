// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;

/**
 * A file held by a repository asset. Equal when the ids are.
 */
public class ArtifactEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private final String _type;
    private final String _relativeURI;
    private final boolean _downloadable;

    public ArtifactEntity( long id, String name, String type, String relativeURI, boolean downloadable )
    {
        _id = id;
        _name = name;
        _type = type;
        _relativeURI = relativeURI;
        _downloadable = downloadable;
    }

    public long getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * The artifact type, e.g. "jar", "wsdl", "document".
     */
    public String getType()
    {
        return _type;
    }

    /**
     * Where the file goes, relative to the download folder.
     */
    public String getRelativeURI()
    {
        return _relativeURI;
    }

    /**
     * False for a file the repository only points to (kept in an external store).
     */
    public boolean isDownloadable()
    {
        return _downloadable;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ArtifactEntity && ( (ArtifactEntity) o )._id == _id;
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
