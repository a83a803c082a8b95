package com.bea.al.common.views.aler;

import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.repmodel.entity.ArtifactEntity;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A selection of ALER assets, associated with the connection configuration from which the 
 * assets came.  Adapts to an <code>IPropertySource</code> for the first selected asset.
 */
public class AlerBrowserSelection extends StructuredSelection implements IAdaptable
{
	// ---  Static Members

    private final static ResourceLoader _resourceLoader = new ResourceLoader(AlerBrowserSelection.class);
    
    // ---  Fields

    private AlerPreferences.AlerConnectionConfiguration _connectionConfiguration;
    private AssetEntity[] _assetEntities;

    // ---  Constructor(s)

    /**
     * Create a new AlerSelection containing the provided <code>AlerAssetPropertySource</code> 
     * objects, and associated with the connection configuration from which the object came.  
     * (Note that currently no guarantee is made concerning if the connection configuration is 
     * still valid, just that is was valid sometime in the past.)
     * @param config The connection configuration from which the provided 
     * <code>AlerAssetPropertySource</code>s came.  Cannot be <code>null</code>; cannot have 
     * <code>null</code> repository endpoint.
     * @param els The AlerAssetPropertySources that provide asset-related information that is being 
     * selected.  Cannot be <code>null</code>.
     */
    public AlerBrowserSelection(AlerPreferences.AlerConnectionConfiguration config, AlerAssetPropertySource[] els)
    {
        // The selection keeps the elements in the given order, and _assetEntities below mirrors
        // that order index by index.
        super(els);
        
        if (config == null)
            throw new IllegalArgumentException("The connection configuration cannot be null");
        // If reading the endpoint reports the connection as busy, a dialog is shown and
        // construction still completes with this config, so the endpoint check is skipped in that
        // case.
        try
        {
            if (config.getEndpoint() == null)
                throw new IllegalArgumentException("The connection configuration endpoint cannot be null");
        }
        catch (AlerPreferences.ConnectionBusyException cbe)
        {
            AlerUtil.showAlerConnectionBusyDialog();
        }

        _connectionConfiguration = config;
        
        // Entry i is the entity of element i. An element built over a null entity leaves a null
        // entry here.
        _assetEntities = new AssetEntity[els.length];
        for (int i = 0; i < els.length; i++)
        {
            _assetEntities[i] = els[i]._assetEntity;
        }
    }
    
    // ---  API Methods

    /**
     * Returns the connection configuration object for which this selection was made; this object 
     * was valid at the creation time for this AlerSelection.
     */
    public AlerPreferences.AlerConnectionConfiguration getConnectionConfiguration()
    {
        return _connectionConfiguration;
    }
    
    public AssetEntity[] getAssetEntities()
    {
        // Callers never get null. Otherwise they get the stored array itself, so writing into it
        // changes what this selection reports.
        if( _assetEntities == null )
        {
            return new AssetEntity[0];
        }
        return _assetEntities;
    }
    
    /**
     * Will return an <code>IPropertySource</code> for the first selection element, if possible.
     * @return An <code>IPropertySource</code> for the first selection element.  Can return <code>null</code>.
     */
    public Object getAdapter(Class adapter)
    {
        // For IPropertySource a new source is returned on every call, never null. With no entities
        // it wraps null and reports no descriptors. Every other adapter type gets null.
        if (adapter == IPropertySource.class)
            return new AlerAssetPropertySource( _assetEntities != null && _assetEntities.length != 0 ? 
                    _assetEntities[0] : null);
        
        return null;
    }

    // ---  Property ids

    public static final String NAME_PROP_ID = "asset.property.name";
    /**
     * These ids are what getPropertyValue matches against, and the first descriptor with an equal
     * id wins, so each id must stay distinct.
     */
    public static final String DESC_PROP_ID = "asset.property.description";
    public static final String NAMESPACE_PROP_ID = "asset.property.namespace";
    public static final String UUID_PROP_ID = "asset.property.uuid";
    public static final String ASSET_TYPE_PROP_ID = "asset.property.assertType";
    public static final String ACTIVE_STATUS_PROP_ID = "asset.property.activeStatus";
    public static final String REGISTRATION_STATUS_PROP_ID = "asset.property.registrationStatus";
    public static final String CATEGORIZATION_TYPES_PROP_ID = "asset.property.categorizationTypes";
    public static final String ARTIFACTS_PROP_ID = "asset.property.artifacts";
    public static final String LOADED_DATE_PROP_ID = "asset.property.loadedDate";
    public static final String UPDATED_DATE_PROP_ID = "asset.property.updatedDate";

    /**
     * Resolved once, when the class loads. Every descriptor built below shares this category.
     */
    public static final String COMMON_PROP_CATEGORY = _resourceLoader.resource("common-properties-category-label");

    // ---  <Inner Classes>

    /**
     * This class make ALER entity and other type information findable via the Workshop property 
     * view by implementing the <code>IPropertySource</code> interface.
     */
    public static class AlerAssetPropertySource implements IPropertySource
    {
        // ---  Fields

        private final AssetEntity _assetEntity;
        /**
         * Stays null until the first getPropertyDescriptors call on a non-null entity, then is
         * built once and reused.
         */
        List<PropertyDescriptor> _propertyDescriptors = null;

        // ---  Constructor(s)

        /**
         * This class is for internal use only.  
         * @param entity 
         */
        public AlerAssetPropertySource(AssetEntity entity)
        {
            _assetEntity = entity;
        }

        // ---  API Methods

        public Object getEditableValue()
        {
            return null;
        }

        public IPropertyDescriptor[] getPropertyDescriptors()
        {
            // A null entity gets an empty array, and its descriptor list is never built.
            if (_assetEntity == null)
                return new IPropertyDescriptor[0];
            
            if (_propertyDescriptors == null)
            {
                establishPropertyDescriptors();
            }
            
            // Each call returns a new array, so callers cannot alter the cached list through it.
            return _propertyDescriptors.toArray(new IPropertyDescriptor[0]);
        }

        public Object getPropertyValue(Object id)
        {
            // Precondition: getPropertyDescriptors has already built the list for this entity.
            assert (_propertyDescriptors != null);
            assert (id != null);

            // The description is read from the entity on every call, not from the value captured
            // in its descriptor.
            if (id.equals(DESC_PROP_ID))
               return _assetEntity.getDescription();
            {
                for (PropertyDescriptor pdwv : _propertyDescriptors)
                {
                    if (pdwv.getId().equals(id) && pdwv instanceof PropertyDescriptorWithValue)
                    {
                        return ((PropertyDescriptorWithValue)pdwv).getPropertyValue();
                    }
                }
            }

            // An id with no matching descriptor yields its own string form as the value.
            return id.toString();
         }

        /**
         * The source is read-only: every property counts as set, and reset and set do nothing.
         */
        public boolean isPropertySet(Object id)
        {
            return true;
        }

        public void resetPropertyValue(Object id)
        {
            return;
        }

        public void setPropertyValue(Object id, Object value)
        {
            return;
        }

        // ---  <Private and Protected>

        private void establishPropertyDescriptors()
        {
            // Only reached from getPropertyDescriptors after its null check on the entity.
            assert (_assetEntity != null);

            _propertyDescriptors = new ArrayList<PropertyDescriptor>();

            PropertyDescriptorWithValue pd;

            // The order in which descriptors are added here is the order getPropertyDescriptors
            // returns them.
            pd = new PropertyDescriptorWithValue(NAME_PROP_ID, _resourceLoader.resource("name-property-label"), _assetEntity.getName());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(DESC_PROP_ID, _resourceLoader.resource("desc-property-label"), _assetEntity.getDescription());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(NAMESPACE_PROP_ID, _resourceLoader.resource("namespace-property-label"), _assetEntity.getNamespace());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            // Requires the entity's type to be non-null, and below its UUID too; either being null
            // throws here.
            pd = new PropertyDescriptorWithValue(ASSET_TYPE_PROP_ID, _resourceLoader.resource("asset-type-property-label"), _assetEntity.getType().getName());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(ACTIVE_STATUS_PROP_ID, _resourceLoader.resource("active-status-property-label"), _assetEntity.getActiveStatus());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(REGISTRATION_STATUS_PROP_ID, _resourceLoader.resource("registration-status-property-label"), _assetEntity.getRegistrationStatus());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(UUID_PROP_ID, _resourceLoader.resource("uuid-property-label"), _assetEntity.getUUID().toString());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            // Artifact names are joined with ", ", so A, B, C gives "A, B, C". A null or empty
            // list gives "".
            StringBuffer artsSb = new StringBuffer();
            List<ArtifactEntity> arts = _assetEntity.getArtifacts();
            if( arts != null )
            {
                for( int i = 0; i < arts.size(); i++ )
                {
                    if( i > 0 ) 
                    {
                        artsSb.append(", ");
                    }
                    artsSb.append(arts.get(i).getName());
                }
            }
            pd = new PropertyDescriptorWithValue(ARTIFACTS_PROP_ID, _resourceLoader.resource("artifacts-property-label"), artsSb.toString());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(LOADED_DATE_PROP_ID, _resourceLoader.resource("loaded-date-property-label"), _assetEntity.getLoadedDate());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);

            pd = new PropertyDescriptorWithValue(UPDATED_DATE_PROP_ID, _resourceLoader.resource("updated-date-property-label"), _assetEntity.getUpdatedDate());
            pd.setCategory(COMMON_PROP_CATEGORY);
            _propertyDescriptors.add(pd);
        }        
    }
    
    /**
     * This extension of <code>PropertyDescriptor</code> gives said object a value.
     */
    public static class PropertyDescriptorWithValue extends PropertyDescriptor
    {
        // ---  Fields

        private final Object _propertyValue;

        // ---  Constructor(s)

        public PropertyDescriptorWithValue(Object id, String displayName, Object value)
        {
            super(id, displayName);
            // The value is fixed when the descriptor is created and never refreshed from the
            // entity.
            _propertyValue = value;
        }

        // ---  API Methods

        public Object getPropertyValue()
        {
            return _propertyValue;
        }
    }
}
