package com.bea.al.common.views.graph.layout;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.parts.GraphModelPart;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.draw2d.graph.CompoundDirectedGraphLayout;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * GraphLayoutManager is called to layout the entire graph.
 * 
 * The main purpose of this class is to use CompoundDirectedGraphLayout to 
 * calculate the layout and then call GraphModelPart to apply the results.
 */
public class GraphLayoutManager extends AbstractLayout {

    private GraphModelPart  _graphModelPart;
    private Map<AbstractGraphicalEditPart, Object> _partToGraphObjectMap;
    private final IGraphEditor _graphEditor;
    
    public GraphLayoutManager(GraphModelPart pageFlowModelPart, IGraphEditor graphEditor) {
        this._graphModelPart = pageFlowModelPart;        
        this._graphEditor = graphEditor;
    }

    @Override
    protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
        // Validated first so that the children's bounds are current before the union.
        container.validate();
        List children = container.getChildren();
        // The union starts at the client-area origin, so the result always covers that point; the
        // insets are then added to the size.
        Rectangle result = new Rectangle().setLocation(container.getClientArea().getLocation());
        for (int i = 0; i < children.size(); i++)
            result.union(((IFigure)children.get(i)).getBounds());
        result.resize(container.getInsets().getWidth(), container.getInsets().getHeight());
        return result.getSize();
    }

    @SuppressWarnings("deprecation")
    public void layout(IFigure container) {
      // Until the model is ready, nothing is laid out and the container bounds stay unchanged.
      if (!_graphModelPart.isModelReady()) {
        return;
      }
      
      //-- Create the directed graph data structure
      CompoundDirectedGraph graph = new CompoundDirectedGraph();
      
      // Otherwise the graph's default direction is kept.
      if (_graphEditor.isLayoutWestToEast()) {
        graph.setDirection(PositionConstants.EAST);
      }
      
      if (_graphEditor.isShowLinkLabelEnabled()) {
        if (!_graphEditor.isLayoutWestToEast()) { 
          graph.setDefaultPadding(new Insets(32, 32, 32, 32));
        }
        else { 
          // Wider horizontal padding (48) leaves room for labels along the links of a west-to-east
          // layout.
          graph.setDefaultPadding(new Insets(32, 48, 32, 48));
        }
      }
      else {
        graph.setDefaultPadding(new Insets(32, 32, 32, 32));
      }
      

      //-- Add graph edit parts' bounds and links to the graph object
      _partToGraphObjectMap = new HashMap<AbstractGraphicalEditPart, Object>();
      // Nodes are contributed before edges, and both fill the same part-to-object map.
      _graphModelPart.getGraphElementContributer().contributeNodesToGraph(graph, _partToGraphObjectMap);
      _graphModelPart.getGraphElementContributer().contributeEdgesToGraph (graph, _partToGraphObjectMap);

      //-- Call the Layout manager in Draw2D package
      CompoundDirectedGraphLayout layout = new CompoundDirectedGraphLayout();
      
      
      layout.visit(graph);

      //-- Now that we have the new results, let's ask the GraphModelPart object to apply 
      // results on the corresponding GraphNodeEditParts.
      _graphModelPart.applyGraphResults(graph, _partToGraphObjectMap);
      
      int height=-1;
      int width = -1;
      // The minimums start at 0, so only negative node coordinates move the origin.
      int minY=0;
      int minX=0;
      
      for (Iterator it = graph.nodes.iterator(); it.hasNext();) { 
        Object next = it.next();
        assert next instanceof Node;
        org.eclipse.draw2d.graph.Node node = (org.eclipse.draw2d.graph.Node)next;
        minY = Math.min(node.y, minY);
        minX = Math.min(node.x, minX);
        height = Math.max(height, node.y + node.height);
        width = Math.max(width, node.x + node.width);
      }       
      //add some padding to the width
      height += 50; width += 50;
      width += Math.abs(minX);
      height += Math.abs(minY);
      container.setBounds(new Rectangle(minX, minY, width, height));      
    }

    // Return all the edit parts viewed in the current view.
    public Set<AbstractGraphicalEditPart> getAllEditParts() {
        return this._partToGraphObjectMap.keySet(); 
    }
    
    // Lookup the corresponding graph object (a graph's Node or an Edge object)
    public Object getGraphObjectForPart(AbstractGraphicalEditPart part) {
      if (_partToGraphObjectMap == null) {
        return null;
      }
      return _partToGraphObjectMap.get(part);
    }
}
