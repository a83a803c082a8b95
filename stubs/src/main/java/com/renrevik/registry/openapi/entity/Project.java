// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

public class Project implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;

    public Project(long id)
    {
        _id = id;
    }

    public long getID()
    {
        return _id;
    }
}
