// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** A name/value attribute of a file fingerprint candidate. */
public class SFIDAttribute implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _value;

    public SFIDAttribute()
    {
    }

    public void setName(String name)
    {
        _name = name;
    }

    /** @throws IllegalArgumentException for null: an attribute has a value */
    public void setValue(String value)
    {
        if (value == null)
            throw new IllegalArgumentException("An SFID attribute value cannot be null (" + _name + ")");
        _value = value;
    }
}
