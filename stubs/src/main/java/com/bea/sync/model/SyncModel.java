// Stand-in for the maker's sync API (com.bea.sync.model): only the members this plug-in calls.
package com.bea.sync.model;

import com.bea.xmlns.sync.x30.AquaLogicExtension;
import com.bea.xmlns.sync.x30.ExtensionDocument;
import com.bea.xmlns.sync.x30.ModelContent;
import com.bea.xmlns.sync.x30.ModelDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.osoa.xmlns.sca.x10.Composite;
import org.osoa.xmlns.sca.x10.CompositeDocument;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;

/**
 * A sync model: the SCA composites of a project (or of a model asset read from the repository), each
 * keyed by its name, with the project file it was read from when there is one, and the product it was
 * made with.
 */
public class SyncModel
{
    private final Map<String, CompositeDocument> _composites = new LinkedHashMap<String, CompositeDocument>();
    private final Map<String, String> _compositeFiles = new HashMap<String, String>();
    private ProductInfo _productInfo;

    /**
     * Adds (or replaces) the composite of this document, keyed by its name.
     *
     * @param file the project-relative path of the file it was read from, or null
     */
    public void addComposite( CompositeDocument document, String file )
    {
        String name = document.getComposite().getName();
        _composites.put( name, document );
        if ( file != null )
        {
            _compositeFiles.put( name, file );
        }
    }

    /**
     * The composites by name, in the order they were added. The composites are the model's own: changing
     * them changes the model.
     */
    public Map<String, Composite> getComposites()
    {
        Map<String, Composite> composites = new LinkedHashMap<String, Composite>();
        for ( Map.Entry<String, CompositeDocument> e : _composites.entrySet() )
        {
            composites.put( e.getKey(), e.getValue().getComposite() );
        }
        return composites;
    }

    public Composite[] getCompositeArray()
    {
        return getComposites().values().toArray( new Composite[0] );
    }

    /**
     * The document holding the named composite, or null.
     */
    public CompositeDocument getCompositeDocument( String compositeName )
    {
        return _composites.get( compositeName );
    }

    /**
     * The project-relative path of the file the named composite was read from, or null.
     */
    public String getCompositeFile( String compositeName )
    {
        return _compositeFiles.get( compositeName );
    }

    public void setCompositeFile( String compositeName, String file )
    {
        _compositeFiles.put( compositeName, file );
    }

    public void setProductInfo( ProductInfo productInfo )
    {
        _productInfo = productInfo;
    }

    /**
     * The model as the XML the repository keeps: a model element holding the composites.
     */
    public String toXml()
    {
        ModelDocument document = ModelDocument.Factory.newInstance();
        ModelContent content = document.addNewModel();
        if ( _productInfo != null )
        {
            if ( _productInfo.getProduct() != null )
            {
                content.setProduct( _productInfo.getProduct() );
            }
            if ( _productInfo.getVersion() != null )
            {
                content.setProductVersion( _productInfo.getVersion() );
            }
        }
        for ( CompositeDocument composite : _composites.values() )
        {
            content.addNewComposite().set( composite.getComposite() );
        }
        return document.xmlText( new XmlOptions().setSaveAggressiveNamespaces() );
    }

    /**
     * Reads a model from the XML written by toXml().
     */
    public static SyncModel fromXml( String xml ) throws XmlException
    {
        ModelContent content = ModelDocument.Factory.parse( xml ).getModel();
        SyncModel model = new SyncModel();
        if ( content.getProduct() != null )
        {
            model.setProductInfo( new ProductInfo( content.getProduct(), content.getProductVersion() ) );
        }
        for ( Composite composite : content.getCompositeArray() )
        {
            CompositeDocument document = CompositeDocument.Factory.newInstance();
            document.setComposite( composite );
            model.addComposite( document, null );
        }
        return model;
    }

    /**
     * Sets the targets of a reference; null or an empty list removes them.
     */
    public static void setTarget( Reference reference, List<String> targets )
    {
        if ( targets == null || targets.isEmpty() )
        {
            if ( reference.isSetTarget() )
            {
                reference.unsetTarget();
            }
        }
        else
        {
            reference.setTarget( new ArrayList<String>( targets ) );
        }
    }

    /**
     * Access to the sync extension of SCA elements.
     */
    public static class Extension
    {
        private Extension()
        {
        }

        /**
         * The sync extension of a service (which asset it is), or null when it has none.
         */
        public static AquaLogicExtension getExtension( Service service )
        {
            XmlObject[] found = service.selectChildren( ExtensionDocument.type.getDocumentElementName() );
            if ( found.length == 0 )
            {
                return null;
            }
            return found[0] instanceof AquaLogicExtension ? (AquaLogicExtension) found[0]
                : (AquaLogicExtension) found[0].changeType( AquaLogicExtension.type );
        }
    }
}
