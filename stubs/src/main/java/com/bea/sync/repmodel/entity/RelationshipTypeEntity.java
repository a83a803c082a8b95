// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;

/**
 * A relationship type: its name, the role names of its two ends and its direction kind. Equal when the
 * ids are.
 */
public class RelationshipTypeEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private final String _sourceRoleName;
    private final String _targetRoleName;
    private final RelationshipEntity.DirectionKind _directionKind;

    public RelationshipTypeEntity( long id, String name, String sourceRoleName, String targetRoleName,
        RelationshipEntity.DirectionKind directionKind )
    {
        _id = id;
        _name = name;
        _sourceRoleName = sourceRoleName;
        _targetRoleName = targetRoleName;
        _directionKind = directionKind;
    }

    public long getID()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public String getSourceRoleName()
    {
        return _sourceRoleName;
    }

    public String getTargetRoleName()
    {
        return _targetRoleName;
    }

    public RelationshipEntity.DirectionKind getDirectionKind()
    {
        return _directionKind;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof RelationshipTypeEntity && ( (RelationshipTypeEntity) o )._id == _id;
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
