package com.bea.al.common.views.aler.reationship.model;

import com.bea.sync.repmodel.entity.RelationshipEntity;

/**
 * Representation of an asset relationship.
 */
public class AssetRelationship {
	/**
	 * Depending on direction, one end is an asset and the other a RelationshipGroup. All three
	 * constructor arguments must be non-null, which is checked only when assertions are enabled.
	 */
	public Object _source;
	public Object _target;
	private RelationshipEntity _relationshipEntity;



	/**
	 * Constructor.
	 * @param source starting object of the connection.
	 * @param target ending object of the connection.
	 * @param re relationship entity of the connection.
	 */
	public AssetRelationship(Object source, Object target, RelationshipEntity re) {
		super();
		assert source != null;
		assert target != null;
		assert re != null;
		_source = source;
		_target = target;
		_relationshipEntity = re;
	}

	
	public RelationshipEntity getRelationshipEntity()
	{
		return _relationshipEntity;
	}

}
