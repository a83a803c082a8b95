// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** One user's use (extraction) of an asset in a project. */
public class Extraction implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final long _userID;
    private final String _status;

    public Extraction(long id, long userID, String status)
    {
        _id = id;
        _userID = userID;
        _status = status;
    }

    public long getID()
    {
        return _id;
    }

    public long getUserID()
    {
        return _userID;
    }

    /** e.g. Tentative, Accepted, Rejected. */
    public String getStatus()
    {
        return _status;
    }
}
