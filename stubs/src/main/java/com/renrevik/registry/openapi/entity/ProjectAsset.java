// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** An asset a project uses. Its id is the asset's id. */
public class ProjectAsset implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _status;
    private final String _typeIcon;
    private final Extraction[] _extractions;

    public ProjectAsset(long assetId, String status, String typeIcon, Extraction[] extractions)
    {
        _id = assetId;
        _status = status;
        _typeIcon = typeIcon;
        _extractions = extractions;
    }

    public long getID()
    {
        return _id;
    }

    /** e.g. IN PROCESS, ACCEPT, DEPLOYED, REJECTED. */
    public String getStatus()
    {
        return _status;
    }

    public String getTypeIcon()
    {
        return _typeIcon;
    }

    /** The extractions of this asset in the project, by every user. */
    public Extraction[] getExtractions()
    {
        return _extractions;
    }
}
