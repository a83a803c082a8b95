// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** A file of an asset: an artifact or an accepted uploaded file. */
public class FileInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private String _uri;

    public FileInfo(long id, String name, String uri)
    {
        _id = id;
        _name = name;
        _uri = uri;
    }

    public long getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    /** The file's location: as stored in the registry, or a download URL once translated. */
    public void setURI(String uri)
    {
        _uri = uri;
    }
}
