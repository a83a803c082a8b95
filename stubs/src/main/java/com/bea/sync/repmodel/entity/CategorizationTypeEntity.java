// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A categorization type (e.g. "Line of Business") and all its categorizations, nested ones included.
 * Equal when the ids are.
 */
public class CategorizationTypeEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private final List<CategorizationEntity> _categorizations = new ArrayList<CategorizationEntity>();

    public CategorizationTypeEntity( long id, String name )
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

    public String getDisplayName()
    {
        return _name;
    }

    /**
     * Every categorization of this type, top-level and nested.
     */
    public List<CategorizationEntity> getCategorizations()
    {
        return Collections.unmodifiableList( _categorizations );
    }

    void add( CategorizationEntity categorization )
    {
        _categorizations.add( categorization );
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof CategorizationTypeEntity && ( (CategorizationTypeEntity) o )._id == _id;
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
