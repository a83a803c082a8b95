package com.bea.al.common.views.graph.parts;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.figures.IGraphFigure;
import com.bea.al.common.views.graph.model.IGraphElement;
import com.bea.al.common.views.graph.policies.GraphEditPolicy;

import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.draw2d.graph.Subgraph;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * A base class for graph node edit parts.
 *
 */
abstract public class GraphNodeEditPart extends AbstractGraphicalEditPart
  implements IGraphEditPart
  {
  // Data fields

  protected GraphEditPolicy _editPolicy;  // used in createEditPolicies
                                          // (initialized via constructor)
  protected IGraphElement _graphElement;  // the graph element associated with this edit part
  protected IGraphEditor _graphEditor;    // the graph editor within which this part resides

  /**
   * A constructor.
   *
   * @param graphElement associated graph element.
   * @param graphEditor owning editor
   * @param editPolicy associated editPolicy
   */
  protected GraphNodeEditPart (IGraphElement graphElement,
    IGraphEditor graphEditor, GraphEditPolicy editPolicy)
    {
    // Both must be non-null, though the assertions only run when enabled. editPolicy may be null,
    // and then createEditPolicies installs nothing.
    assert (graphElement != null);
    assert (graphEditor != null);

    _graphElement = graphElement;
    _graphEditor = graphEditor;
    _editPolicy = editPolicy;
    }

  /**
   * Get the associated graph element.
   *
   * @return associated graph element
   */
  @Override
  public IGraphElement getModel ()
    {
    return _graphElement;
    }
  // end getModel

  /**
   * Get the associated graph editor.
   *
   * @return associated graph editor
   */
  public IGraphEditor getGraphEditor ()
    {
    return _graphEditor;
    }
  // end getGraphEditor

  /**
   * Get the co-located graph figure.
   *
   * @return co-located graph figure
   */
  public IGraphFigure getGraphFigure ()
    {
    // The cast requires every subtype's figure to implement IGraphFigure, or this throws
    // ClassCastException.
    return (IGraphFigure)getFigure();
    }
  // end getGraphFigure

  /**
   * Get the model children associated with this node part.
   *
   * @return a list of child's model counterparts
   */
  @SuppressWarnings("unchecked") // GEF does not support collections.
  protected java.util.List getModelChildren ()
    {
    // Node parts never have child edit parts, so each call returns a new empty list.
    return new java.util.ArrayList();  // no children
    }
  // end getModelChildren

  /**
   * Get the model source connections associated with this node part.
   *
   * @return a list of the model source connections
   */
  public abstract java.util.List getModelSourceConnections ();

  /**
   * Get the model target connections associated with this node part.
   *
   * @return a list of the model target connections
   */
  public abstract java.util.List getModelTargetConnections ();

  /**
   * Highlight the neighborhood of this node part.
   *
   * @param highlight the neighborhood should be highlighted if true, and
   *                  the neighborhood should be unhighlighted if false.
   */
  @SuppressWarnings("unchecked") // GEF does not support collections.
  public void highlightNeighborhood (boolean highlight)
    {
    //
    // Indicate that outgoing transitions are being selected (or de-selected).
    //

    java.util.List sList = getSourceConnections();  // outgoing.
    // Each outgoing link is marked first, then the node at its far (target) end.
    for (Object linkPart : sList)
      {
      assert (linkPart instanceof GraphLinkEditPart);
      GraphLinkEditPart slp = (GraphLinkEditPart)linkPart;
      slp.sourceSelectionHasChanged(highlight);

      // Highlight neighbor if necessary.
      EditPart target = slp.getTarget();
      assert (target instanceof GraphNodeEditPart);
      GraphNodeEditPart snp = (GraphNodeEditPart)target;
      // The neighbor's flag is only changed when the editor does not count it as a neighbor of a
      // selected part. Otherwise its current state is left alone.
      if (!_graphEditor.isNeighborOfSelectedPart(this, snp))
        snp.setFigureIsWithinSelectedNeighborhood(highlight);
      }
    // end for

    //
    // Indicate that incoming transitions are being selected (or de-selected).
    //

    java.util.List tList = getTargetConnections();  // incoming.
    // This mirrors the loop above for incoming links, where the far end is the link's source.
    for (Object linkPart : tList)
      {
      assert (linkPart instanceof GraphLinkEditPart);
      GraphLinkEditPart scp = (GraphLinkEditPart)linkPart;
      scp.targetSelectionHasChanged(highlight);

      // Highlight neighbor if necessary.
      EditPart source = scp.getSource();
      // source holds the source node of the incoming link.
      assert (source instanceof GraphNodeEditPart);
      GraphNodeEditPart snp = (GraphNodeEditPart)source;
      if (!_graphEditor.isNeighborOfSelectedPart(this, snp))
        snp.setFigureIsWithinSelectedNeighborhood(highlight);
      }
    // end for
    }
  // end highlightNeighborhood

  /**
   * Set or reset the figure focus condition.
   *
   * @param focus focus condition
   */
  public void setFigureFocus (boolean focus)
    {
    getGraphFigure().setFocus(focus);
    }
  // end setFigureFocus

  /**
   * Set or reset the figure selected-neighborhood condition.
   *
   * @param isNeighbor indicates whether figure is within the currently
   * selected neighborhood.
   */
  public void setFigureIsWithinSelectedNeighborhood (boolean isNeighbor)
    {
    getGraphFigure().setIsWithinSelectedNeighborhood(isNeighbor);
    }
  // end setFigureIsWithinSelectedNeighborhood

  /**
   * Propagate graph tracing status to the figure/parent/child editparts.
   *
   * @param tracingEnabled status of the graph tracing property
   */
  @SuppressWarnings("unchecked") // GEF does not support collections.
  public void graphTracingPropertyUpdated (boolean tracingEnabled)
    {
    // Figure
    getGraphFigure().graphTracingPropertyUpdated(tracingEnabled);

    // Child (link) editparts
    for (Object linkPart: getSourceConnections())
      {
      // Only outgoing links are visited. Each link has one source node, so it is updated once
      // rather than once from each end.
      assert (linkPart instanceof GraphLinkEditPart);
      GraphLinkEditPart scp = (GraphLinkEditPart)linkPart;
      scp.getGraphFigure().graphTracingPropertyUpdated(tracingEnabled);
      }
    }
  // end graphTracingPropertyUpdated

  /**
   * Update figure label status property for all children.
   *
   * @param showLabel the label text is shown if true.
   */
  @SuppressWarnings("unchecked") // GEF does not support collections.
  public void labelPropertyUpdated (boolean showLabel)
    {
    // As in graphTracingPropertyUpdated, only outgoing links are visited, so each link is updated
    // once by its source node.
    for (Object linkPart : getSourceConnections())
      {
      assert (linkPart instanceof GraphLinkEditPart);
      GraphLinkEditPart glep = (GraphLinkEditPart)linkPart;
      glep.getGraphFigure().labelPropertyUpdated(showLabel);
      }
    // end for
    }
  // end labelPropertyUpdated

  /**
   * Apply the results derived from the graph library.
   *
   * @param graph the graph instance from which to extract the state.
   * @param partsToObjs a map that maps the editparts to the associated graph
   *                    objects.
   */
  @SuppressWarnings("unchecked") // GEF does not support maps.
  public void applyGraphResults (CompoundDirectedGraph graph,
    Map<AbstractGraphicalEditPart, Object> partsToObjs)
    {
    // Apply the bounds to the figure of this edit part.
    Node n = (Node)partsToObjs.get(this);
    // partsToObjs must map this part to a Node, or n is null and this throws NullPointerException.
    // A layout result of x=10, y=20, width=80, height=40 becomes Rectangle(10, 20, 80, 40).
    getFigure().setBounds(new Rectangle (n.x, n.y, n.width, n.height));

    // Apply the results to any children (links).
    for (int i = 0; i < getSourceConnections().size(); i++)
      {
      // Links are laid out only by their source node, so a link never receives the results twice.
      GraphLinkEditPart trans = (GraphLinkEditPart)getSourceConnections().get(i);
      trans.applyGraphResults(graph, partsToObjs);
      }
    // end for
    }
  // end applyGraphResults

  /**
   * Subtypes must supply newNodeForEditPart.
   */
  public abstract Node newNodeForEditPart (Subgraph parentSubgraph);

  /**
   * Install the selection feedback edit policy, if one was supplied.
   */
  @Override
  protected void createEditPolicies ()
    {
    // Selection handle edit policy.
    if (_editPolicy != null)
      installEditPolicy (EditPolicy.SELECTION_FEEDBACK_ROLE, _editPolicy);
    }
  // end createEditPolicies
  }
// end GraphNodeEditPart
