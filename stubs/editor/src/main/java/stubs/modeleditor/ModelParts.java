// Stand-in for the model editor of another product (see ModelEditor): the edit parts of the graph it draws.
package stubs.modeleditor;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.figures.GraphLinkFigure;
import com.bea.al.common.views.graph.figures.GraphNodeFigure;
import com.bea.al.common.views.graph.parts.GraphEditorElementContributer;
import com.bea.al.common.views.graph.parts.GraphLinkEditPart;
import com.bea.al.common.views.graph.parts.GraphModelPart;
import com.bea.al.common.views.graph.parts.GraphNodeEditPart;
import com.bea.al.common.views.graph.parts.IGraphElementContributer;
import com.bea.al.common.views.graph.policies.GraphEditPolicy;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.draw2d.graph.Subgraph;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Makes the parts of a ModelGraph: the graph part, a node part per item and a link part per wire.
 */
public class ModelParts implements EditPartFactory
{
    /** One icon per kind, a filled square of its colour, shared by all editors. */
    private static final Map<ModelGraph.Kind, Image> IMAGES = new EnumMap<ModelGraph.Kind, Image>( ModelGraph.Kind.class );

    private final IGraphEditor _editor;

    public ModelParts( IGraphEditor editor )
    {
        _editor = editor;
    }

    public EditPart createEditPart( EditPart context, Object model )
    {
        EditPart part;
        if ( model instanceof ModelGraph )
            part = new GraphPart( _editor );
        else if ( model instanceof ModelGraph.Item )
            part = new ItemPart( (ModelGraph.Item) model, _editor );
        else
            part = new WirePart( _editor );
        part.setModel( model );
        return part;
    }

    static Image image( ModelGraph.Kind kind )
    {
        Image image = IMAGES.get( kind );
        if ( image == null )
        {
            image = new Image( Display.getCurrent(), 16, 16 );
            GC gc = new GC( image );
            gc.setBackground( new Color( kind._rgb ) );
            gc.fillRoundRectangle( 1, 1, 14, 14, 5, 5 );
            gc.dispose();
            IMAGES.put( kind, image );
        }
        return image;
    }

    static class GraphPart extends GraphModelPart
    {
        private final IGraphElementContributer _contributer = new GraphEditorElementContributer( this );

        GraphPart( IGraphEditor editor )
        {
            super( editor );
        }

        protected List<ModelGraph.Item> getModelChildren()
        {
            return ( (ModelGraph) getModel() ).getItems();
        }

        public boolean isModelReady()
        {
            return true;
        }

        public IGraphElementContributer getGraphElementContributer()
        {
            return _contributer;
        }
    }

    static class ItemPart extends GraphNodeEditPart
    {
        ItemPart( ModelGraph.Item item, IGraphEditor editor )
        {
            super( item, editor, new GraphEditPolicy() );
        }

        private ModelGraph.Item item()
        {
            return (ModelGraph.Item) getModel();
        }

        protected IFigure createFigure()
        {
            return new GraphNodeFigure( image( item().getKind() ), item().getName(), _graphEditor.isTracingEnabled() );
        }

        public List getModelSourceConnections()
        {
            return item().getOutConnections();
        }

        public List getModelTargetConnections()
        {
            return item().getInConnections();
        }

        public Node newNodeForEditPart( Subgraph parentSubgraph )
        {
            Node node = new Node( this, parentSubgraph );
            Dimension size = getFigure().getPreferredSize();
            node.width = size.width;
            node.height = size.height;
            return node;
        }
    }

    static class WirePart extends GraphLinkEditPart
    {
        WirePart( IGraphEditor editor )
        {
            super( editor, new GraphEditPolicy() );
        }

        protected IFigure createFigure()
        {
            return new GraphLinkFigure( _graphEditor, this, _graphEditor.isTracingEnabled(),
                _graphEditor.isShowLinkLabelEnabled(), null, ( (ModelGraph.Wire) getModel() ).getLabel() );
        }
    }
}
