// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;

/**
 * A relationship of a given type from a source asset to a target asset. Equal when the ids are.
 */
public class RelationshipEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Which relationships of an asset to read: those where it is the source (TO_TARGET) or the target
     * (TO_SOURCE).
     */
    public enum Direction
    {
        TO_TARGET,
        TO_SOURCE
    }

    /**
     * How a relationship type reads: one way, both ways alike, or both ways with different roles.
     */
    public enum DirectionKind
    {
        UNIDIRECTIONAL,
        BIDIRECTIONAL,
        ORDERED_BIDIRECTIONAL
    }

    private final long _id;
    private final RelationshipTypeEntity _type;
    private final AssetEntity _source;
    private final AssetEntity _target;

    public RelationshipEntity( long id, RelationshipTypeEntity type, AssetEntity source, AssetEntity target )
    {
        _id = id;
        _type = type;
        _source = source;
        _target = target;
    }

    public long getID()
    {
        return _id;
    }

    public RelationshipTypeEntity getType()
    {
        return _type;
    }

    public AssetEntity getSource()
    {
        return _source;
    }

    public AssetEntity getTarget()
    {
        return _target;
    }

    /**
     * The other end: the target when the given asset is the source, otherwise the source.
     */
    public AssetEntity getOpposite( AssetEntity end )
    {
        return end != null && end.getID() == _source.getID() ? _target : _source;
    }

    public String getSourceRoleName()
    {
        return _type.getSourceRoleName();
    }

    public String getTargetRoleName()
    {
        return _type.getTargetRoleName();
    }

    public DirectionKind getDirectionKind()
    {
        return _type.getDirectionKind();
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof RelationshipEntity && ( (RelationshipEntity) o )._id == _id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode( _id );
    }

    @Override
    public String toString()
    {
        return _source + " " + _type.getName() + " " + _target;
    }
}
