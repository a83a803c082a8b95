// Stand-in for the maker's sync API (com.bea.sync.repmodel.entity): only the members this plug-in calls.
package com.bea.sync.repmodel.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A repository asset as the repository server sent it. Equal when the ids are; ordered by name (case
 * ignored), then version, then id.
 */
public class AssetEntity implements Serializable, Comparable<AssetEntity>
{
    private static final long serialVersionUID = 1L;

    private final long _id;
    private final String _name;
    private final String _version;
    private final AssetTypeEntity _type;
    private final UUID _uuid;
    private String _description = "";
    private String _namespace = "";
    private AssetConstants.ActiveStatus _activeStatus = AssetConstants.ActiveStatus.ACTIVE;
    private AssetConstants.RegistrationStatus _registrationStatus = AssetConstants.RegistrationStatus.REGISTERED;
    private List<ArtifactEntity> _artifacts = new ArrayList<ArtifactEntity>();
    private Date _loadedDate;
    private Date _updatedDate;
    private final Map<String, Object> _customProperties = new HashMap<String, Object>();

    public AssetEntity( long id, String name, String version, AssetTypeEntity type, UUID uuid )
    {
        _id = id;
        _name = name;
        _version = version;
        _type = type;
        _uuid = uuid;
    }

    public long getID()
    {
        return _id;
    }

    /**
     * The full name; for assets of a sync model "namespace/model/asset" (the namespace part is left out
     * when the model has none).
     */
    public String getName()
    {
        return _name;
    }

    public String getVersion()
    {
        return _version;
    }

    public AssetTypeEntity getType()
    {
        return _type;
    }

    public UUID getUUID()
    {
        return _uuid;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription( String description )
    {
        _description = description;
    }

    public String getNamespace()
    {
        return _namespace;
    }

    public void setNamespace( String namespace )
    {
        _namespace = namespace;
    }

    public AssetConstants.ActiveStatus getActiveStatus()
    {
        return _activeStatus;
    }

    public void setActiveStatus( AssetConstants.ActiveStatus activeStatus )
    {
        _activeStatus = activeStatus;
    }

    public AssetConstants.RegistrationStatus getRegistrationStatus()
    {
        return _registrationStatus;
    }

    public void setRegistrationStatus( AssetConstants.RegistrationStatus registrationStatus )
    {
        _registrationStatus = registrationStatus;
    }

    public List<ArtifactEntity> getArtifacts()
    {
        return Collections.unmodifiableList( _artifacts );
    }

    public void setArtifacts( List<ArtifactEntity> artifacts )
    {
        _artifacts = new ArrayList<ArtifactEntity>( artifacts );
    }

    public Date getLoadedDate()
    {
        return _loadedDate;
    }

    public Date getUpdatedDate()
    {
        return _updatedDate;
    }

    public void setDates( Date loaded, Date updated )
    {
        _loadedDate = loaded;
        _updatedDate = updated;
    }

    /**
     * A custom property (see CustomDataEntity.SyncProperty for the names the sync tooling uses), or null.
     */
    public Object getCustomProperty( String name )
    {
        return _customProperties.get( name );
    }

    public void setCustomProperty( String name, Object value )
    {
        _customProperties.put( name, value );
    }

    public int compareTo( AssetEntity other )
    {
        int c = String.CASE_INSENSITIVE_ORDER.compare( _name, other._name );
        if ( c == 0 )
        {
            c = String.valueOf( _version ).compareTo( String.valueOf( other._version ) );
        }
        return c != 0 ? c : Long.compare( _id, other._id );
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof AssetEntity && ( (AssetEntity) o )._id == _id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode( _id );
    }

    @Override
    public String toString()
    {
        return _name + ( _version == null || _version.isEmpty() ? "" : " " + _version );
    }
}
