// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** A search hit: the asset's id, name and version. */
public class AssetSummary implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private final String _version;

    public AssetSummary(long id, String name, String version)
    {
        _id = id;
        _name = name;
        _version = version;
    }
}
