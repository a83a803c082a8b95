// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;

/**
 * One categorization of a categorization type, possibly nested in another (its super categorization).
 * Equal when the ids are.
 */
public class CategorizationEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private final CategorizationTypeEntity _type;
    private CategorizationEntity _super;

    /**
     * Creates the categorization and adds it to its type.
     */
    public CategorizationEntity( long id, String name, CategorizationTypeEntity type )
    {
        _id = id;
        _name = name;
        _type = type;
        type.add( this );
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

    public CategorizationTypeEntity getType()
    {
        return _type;
    }

    /**
     * The categorization this one is nested in, or null for a top-level one.
     */
    public CategorizationEntity getSuper()
    {
        return _super;
    }

    public void setSuper( CategorizationEntity superCategorization )
    {
        _super = superCategorization;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof CategorizationEntity && ( (CategorizationEntity) o )._id == _id;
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
