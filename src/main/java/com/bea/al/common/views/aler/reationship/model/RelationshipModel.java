/*
 * Groups one asset's relationships by role name. The constructor rejects a null asset and fetches
 * every relationship of the asset from the connected repository. A relationship whose source ID
 * equals the asset's ID goes into the downstream map, keyed by target role name; all others go
 * upstream, keyed by source role name. Each group holds the assets at the other end and a single
 * connection between the selected asset and the group. Connection, internal and busy failures are
 * shown in a dialog or logged instead of thrown, which leaves the maps empty or partly filled.
 */
package com.bea.al.common.views.aler.reationship.model;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.RelationshipEntity;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains all the relevant data of an Asset's relationships.
 */
public class RelationshipModel {
	private AssetEntity _asset;
	/**
	 * Keyed by role name, so all relationships that share a role end up in one group.
	 */
	private Map<String, RelationshipGroup> _upstreamRelationshipGroups = new HashMap<String, RelationshipGroup>();
	private Map<String, RelationshipGroup> _downstreamRelationshipGroups = new HashMap<String, RelationshipGroup>();	

	/**
	 * Constructor.
	 * @param asset The asset whose relationships are represented by this object.
	 */
	public RelationshipModel(AssetEntity asset) {
        if (asset == null) {
        	throw new IllegalArgumentException("asset cannot be null");
        }
        _asset = asset;
        buildRelationshipGroups();
	}
	
	public AssetEntity getSelectedAsset() {
		return _asset;
	}
	
	public Collection<RelationshipGroup> getUpstreamRelationshipGroups() {
		return _upstreamRelationshipGroups.values();
	}

	public Collection<RelationshipGroup> getDownstreamRelationshipGroups() {
		return _downstreamRelationshipGroups.values();
	}
	
	private void buildRelationshipGroups() {
		AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
		// Precondition: the connection is expected to be open before a model is built.
		assert config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected;
		try {
			RelationshipEntity[] rels = config.getEndpoint().getRepositoryReadInterface().getRelationships(_asset);
			for(RelationshipEntity re:rels) {
				if(re.getSource().getID() == _asset.getID()) {
					addDownstreamConnection(re);
				} else {
					addUpstreamConnection(re);
				}
			}
		} catch(ConnectionException ife) {
			AlerUtil.showConnectionLostDialog(ife);	   
		} catch(InternalFailureException re) {
			LoggingService.logException(AlCommonPlugin.getDefault(),re);			
			
		} catch(AlerPreferences.ConnectionBusyException cbe) {
			AlerUtil.showAlerConnectionBusyDialog();
		}
		

	}
	/**
	 * Only the first relationship for a role creates the group, keeps that relationship's entity
	 * and adds one in-connection from the asset to the group. Later relationships with the same
	 * role only add their opposite asset. Example: three relationships with target role "uses"
	 * give one group with three contained assets and one in-connection.
	 */
	private void addDownstreamConnection(RelationshipEntity re) {
		assert re != null;
		RelationshipGroup rg = null;
		String name = re.getTargetRoleName();
		rg = _downstreamRelationshipGroups.get(name);
		if (rg == null) {
			rg = new RelationshipGroup(name,re);
			rg.addInConnection(_asset);
		}
		rg.addContainedAsset(re.getOpposite(_asset));
		// The group is put back on every call; for an existing name this just replaces the entry
		// with the same object.
		_downstreamRelationshipGroups.put(name,rg);
	}

	/**
	 * Mirrors addDownstreamConnection, except that it keys on the source role name and the
	 * connection runs from the group to the asset.
	 */
	private void addUpstreamConnection(RelationshipEntity re) {
		assert re != null;
		RelationshipGroup rg = null;
		String name = re.getSourceRoleName();
		rg = _upstreamRelationshipGroups.get(name);
		if (rg == null) {
			rg = new RelationshipGroup(name,re);
			rg.addOutConnection(_asset);
		}
		rg.addContainedAsset(re.getOpposite(_asset));
		_upstreamRelationshipGroups.put(name,rg);
	}
	
	/**
	 * In-connections run from an asset to the group and out-connections from the group to an
	 * asset. The getters return the live lists, not copies.
	 */
	public static class RelationshipGroup {
		private String _name;
		private RelationshipEntity _relationshipEntity;
		private List<AssetRelationship> _inConnections = new ArrayList<AssetRelationship>();
		private List<AssetRelationship> _outConnections = new ArrayList<AssetRelationship>();
		private List<AssetEntity> _containedAssets = new ArrayList<AssetEntity>();

		public RelationshipGroup(String name,RelationshipEntity re) {
			_name = name;
			_relationshipEntity = re;
		}
		/**
		 * The parameter is an asset, despite its name, and becomes the connection's source, with
		 * this group as the target.
		 */
		public void addInConnection(AssetEntity relEntity) {
			if(relEntity == null) {
				throw new IllegalArgumentException("relationship entity cannot be null");
			}
			_inConnections.add(new AssetRelationship(relEntity,this,_relationshipEntity));
		}
		
		public void addOutConnection(AssetEntity relEntity) {
			if(relEntity == null) {
				throw new IllegalArgumentException("relationship entity cannot be null");
			}
			_outConnections.add(new AssetRelationship(this,relEntity,_relationshipEntity));
		}
		
		public void addContainedAsset(AssetEntity asset) {
			if(asset == null) {
				throw new IllegalArgumentException("Contained asset cannot be null");
			}
			_containedAssets.add(asset);
		}
		public List<AssetRelationship> getInConnections() {
			return _inConnections;
		}
		public List<AssetRelationship> getOutConnections() {
			return _outConnections;
		}
		public List<AssetEntity> getConatinedAssets() {
			return _containedAssets;
		}
		public String getName() {
			return _name;
		}
	
		public RelationshipEntity getRelationshipEntity()
		{
			return _relationshipEntity;
		}

		
		
	}
	
}
