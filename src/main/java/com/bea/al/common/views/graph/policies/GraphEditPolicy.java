package com.bea.al.common.views.graph.policies;

import com.bea.al.common.views.graph.parts.IGraphEditPart;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * A resize-prohibiting specialized editing policy used to display selection
 * and focus feedback on graph figures.
 *
 */
public class GraphEditPolicy extends NonResizableEditPolicy
  {
  /**
   * Create source figure feedback.  The feedback consists of an empty
   * figure, so no visible drag feedback is shown.
   *
   * @return the drag source feedback figure.
   */
  @Override
  protected IFigure createDragSourceFeedbackFigure ()
    {
    // Added as feedback so the superclass moves and removes it like any feedback figure, but it
    // paints nothing.
    Figure f = new Figure ();
    addFeedback(f);
    return f;
    }
  // end createDragSourceFeedbackFigure

  /**
   * Hide focus.
   */
  @Override
  protected void hideFocus ()
    {
    getGraphEditPart().getGraphFigure().setFocus(false);
    }
  // end hideFocus

  /**
   * Hide selection and notify the editor of the deselection.
   */
  @Override
  protected void hideSelection ()
    {
    IGraphEditPart part = getGraphEditPart();
    part.getGraphFigure().setSelectedAndFocusState(false, false);
    // The editor is notified only after the figure has been cleared.
    part.getGraphEditor().deselectionOccurred(part);
    }
  // end hideSelection

  /**
   * Show focus.
   */
  @Override
  protected void showFocus ()
    {
    getGraphEditPart().getGraphFigure().setFocus(true);
    }
  // end showFocus

  /**
   * Show primary selection.
   */
  @Override
  protected void showPrimarySelection ()
    {
    IGraphEditPart part = getGraphEditPart();
    // Primary selection always shows focus, unlike showSelection below.
    part.getGraphFigure().setSelectedAndFocusState(true, true);
    // Both selection kinds highlight the neighborhood. Only hideSelection notifies the editor.
    part.highlightNeighborhood(true);
    }
  // end showPrimarySelection

  /**
   * Show selection.
   */
  @Override
  protected void showSelection ()
    {
    IGraphEditPart part = getGraphEditPart();
    // Show focus iff the graph viewer has the focus.
    part.getGraphFigure().setSelectedAndFocusState(true,
      part.getGraphEditor().getGraphViewer().getControl().isFocusControl());

    part.highlightNeighborhood(true);
    }
  // end showSelection

  /**
    * Get the graph edit part to which this policy is installed.  The asserion
    * insures that the returned type can be cast to an IGraphEditPart.
    */
  private IGraphEditPart getGraphEditPart ()
    {
    // The host must implement IGraphEditPart, as GraphNodeEditPart does; otherwise the cast fails.
    assert (getHost() instanceof IGraphEditPart);
    return (IGraphEditPart)getHost();
    }
  // end getGraphEditPart
  }
// end GraphEditPolicy
