// Stand-in for the model editor of another product (see ModelEditor): the graph it draws from a sync model.
package stubs.modeleditor;

import com.bea.al.common.views.graph.model.AbstractGraphLinkElement;
import com.bea.al.common.views.graph.model.AbstractGraphNodeElement;
import com.bea.al.common.views.graph.model.IGraphElement;
import com.bea.sync.model.SyncModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;
import org.osoa.xmlns.sca.x10.Component;
import org.osoa.xmlns.sca.x10.Composite;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;

/**
 * The graph of a sync model: an item for each composite and for each of its services, components and
 * references. Wires run from a composite to its members, from a service to the component it promotes, from a
 * component to the reference that promotes one of its references, and from a reference to the service it
 * targets ("Composite/Service", or a service of its own composite); targets outside the model are not drawn.
 */
public class ModelGraph implements IGraphElement
{
    public enum Kind
    {
        COMPOSITE( new RGB( 48, 99, 147 ) ), SERVICE( new RGB( 230, 140, 30 ) ),
        COMPONENT( new RGB( 40, 152, 96 ) ), REFERENCE( new RGB( 140, 70, 170 ) );

        final RGB _rgb;

        Kind( RGB rgb )
        {
            _rgb = rgb;
        }
    }

    private final List<Item> _items = new ArrayList<Item>();

    public ModelGraph( SyncModel model )
    {
        Map<String, Item> components = new HashMap<String, Item>();
        Map<String, Item> services = new HashMap<String, Item>();
        List<Runnable> targets = new ArrayList<Runnable>();
        for ( Composite composite : model.getCompositeArray() )
        {
            String name = composite.getName();
            Item c = add( Kind.COMPOSITE, name );
            for ( Component component : composite.getComponentArray() )
            {
                Item item = add( Kind.COMPONENT, component.getName() );
                components.put( name + "/" + component.getName(), item );
                new Wire( c, item, "contains" );
            }
            for ( Service service : composite.getServiceArray() )
            {
                Item item = add( Kind.SERVICE, service.getName() );
                services.put( name + "/" + service.getName(), item );
                new Wire( c, item, "contains" );
                Item promoted = components.get( name + "/" + firstSegment( service.getPromote() ) );
                if ( promoted != null )
                    new Wire( item, promoted, "promotes" );
            }
            for ( Reference reference : composite.getReferenceArray() )
            {
                Item item = add( Kind.REFERENCE, reference.getName() );
                new Wire( c, item, "contains" );
                if ( reference.isSetPromote() )
                    for ( Object promote : reference.getPromote() )
                    {
                        Item from = components.get( name + "/" + firstSegment( String.valueOf( promote ) ) );
                        if ( from != null )
                            new Wire( from, item, "promoted by" );
                    }
                if ( reference.isSetTarget() )
                    targets.add( () -> {
                        for ( Object target : reference.getTarget() )
                        {
                            Item service = services.get( String.valueOf( target ) );
                            if ( service == null )
                                service = services.get( name + "/" + target );
                            if ( service != null )
                                new Wire( item, service, "wire" );
                        }
                    } );
            }
        }
        // targets last: a reference may target a service of a composite read after its own
        for ( Runnable wire : targets )
            wire.run();
    }

    private Item add( Kind kind, String name )
    {
        Item item = new Item( this, kind, name );
        _items.add( item );
        return item;
    }

    private static String firstSegment( String uri )
    {
        return uri == null ? "" : uri.split( "/" )[ 0 ];
    }

    public List<Item> getItems()
    {
        return _items;
    }

    /**
     * A composite, service, component or reference.
     */
    public static class Item extends AbstractGraphNodeElement
    {
        private final Kind _kind;
        private final String _name;

        Item( ModelGraph graph, Kind kind, String name )
        {
            super( graph );
            _kind = kind;
            _name = name;
        }

        public Kind getKind()
        {
            return _kind;
        }

        public String getName()
        {
            return _name;
        }
    }

    public static class Wire extends AbstractGraphLinkElement
    {
        private final String _label;

        Wire( Item source, Item target, String label )
        {
            super( source, target );
            _label = label;
        }

        public String getLabel()
        {
            return _label;
        }
    }
}
