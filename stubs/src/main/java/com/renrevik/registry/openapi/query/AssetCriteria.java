// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.query;

import java.io.Serializable;

public class AssetCriteria implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _generalCriteria;
    private String _browsableOnlyCriteria;

    public AssetCriteria()
    {
    }

    /** Text that an asset's name, version or description contains (ignoring case); null or "" for any. */
    public String getGeneralCriteria()
    {
        return _generalCriteria;
    }

    public void setGeneralCriteria(String generalCriteria)
    {
        _generalCriteria = generalCriteria;
    }

    /** "true" for registered, active assets only. */
    public String getBrowsableOnlyCriteria()
    {
        return _browsableOnlyCriteria;
    }

    public void setBrowsableOnlyCriteria(String browsableOnlyCriteria)
    {
        _browsableOnlyCriteria = browsableOnlyCriteria;
    }
}
