// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.query;

import java.io.Serializable;

public class ProjectCriteria implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long _userCriteria;

    public ProjectCriteria()
    {
    }

    /** The id of a user whose projects are wanted; 0 for every project. */
    public long getUserCriteria()
    {
        return _userCriteria;
    }

    public void setUserCriteria(long userCriteria)
    {
        _userCriteria = userCriteria;
    }
}
