// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;

/**
 * A repository project. Equal when the ids are.
 */
public class ProjectEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;

    public ProjectEntity( long id, String name )
    {
        _id = id;
        _name = name;
    }

    /**
     * The project id, greater than 0.
     */
    public long getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ProjectEntity && ( (ProjectEntity) o )._id == _id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode( _id );
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
