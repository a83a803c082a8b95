// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/**
 * An asset as read from the registry. Description and custom data can be changed here and saved with
 * assetUpdate.
 */
public class Asset implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _typeIcon;
    private String _description;
    private String _customData;

    public Asset(long id, String typeIcon, String description, String customData)
    {
        _id = id;
        _typeIcon = typeIcon;
        _description = description;
        _customData = customData;
    }

    public long getID()
    {
        return _id;
    }

    /** The asset type's icon, a path relative to the plug-in. */
    public String getTypeIcon()
    {
        return _typeIcon;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getCustomData()
    {
        return _customData;
    }

    /** Free-form XML, e.g. &lt;custom-data&gt;...&lt;/custom-data&gt;. */
    public void setCustomData(String customData)
    {
        _customData = customData;
    }
}
