// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

public class AssetType implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;

    public AssetType(long id, String name)
    {
        _id = id;
        _name = name;
    }

    public long getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
}
