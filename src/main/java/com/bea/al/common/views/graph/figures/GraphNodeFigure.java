package com.bea.al.common.views.graph.figures;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.graph.util.GraphEditorUtil;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * 
 * GraphNodeFigure is the base class of all Graph Node Figures.
 */
public class GraphNodeFigure extends Label implements IGraphFigure {

  protected boolean _hasFocus = false;
  protected boolean _isSelected     = false;
  protected boolean _isNeighborSelected  = false;
  protected Image   _dimmedImage    = null;
  protected Image _image = null;

  protected boolean _tracingEnabled;
  
  public GraphNodeFigure(Image image, String text, boolean tracing) {
     super ();

     // An image is required; the dimmed variant is derived from it.
     assert image != null; 
     
     _image = image;
     _tracingEnabled = tracing;
     
     _dimmedImage = AlCommonPlugin.convertImageToDimmed(_image);
     setText(text);
     _isNeighborSelected = false;
     // The dimmed icon is used while tracing is on, until the node is selected or becomes a
     // neighbor.
     if (_tracingEnabled) {
       this.setIcon(_dimmedImage);  
     }
     else {
       this.setIcon(image);
     }
     // Not opaque, so that only the selection rectangle drawn in paintFigure is filled.
     this.setOpaque(false);
     this.setTextPlacement(PositionConstants.SOUTH);
     this.setBackgroundColor(GraphEditorUtil.SELECTED_BACKGROUND_COLOR);
     this.setForegroundColor(GraphEditorUtil.NON_NAVIGABLE_NODE_COLOR);      
  }
  
  /** 
   * Change the node icon to use the given image instead
   */
  public void changeImageIcon(Image image) {
    _image = image; 
    _dimmedImage = AlCommonPlugin.convertImageToDimmed(_image);
    if (!_isSelected && !_isNeighborSelected && _tracingEnabled) {
      this.setIcon(_dimmedImage);  
    }
    else {
      this.setIcon(image);
    }
  }
  
  /**
   * Get the selection rectangle for the node
   * 
   * @return a selection rectangle for the node.
   */
  private Rectangle getSelectionRectangle() {
    Rectangle bounds = getTextBounds();
    // The text area grows by 2 px at top and left, is converted to parent coordinates, and is
    // clipped to the figure bounds.
    bounds.expand(new Insets(2, 2, 0, 0));
    translateToParent(bounds);
    bounds.intersect(getBounds());
    return bounds;
  }

  /** 
   * Paint the node
   * 
   * @see org.eclipse.draw2d.Label#paintFigure(org.eclipse.draw2d.Graphics)
   */
  @Override
  protected void paintFigure(Graphics graphics) {
    if (_isSelected) {
      Rectangle selRectangle = getSelectionRectangle();
      Color bgColor, fgColor;
      
      if (_hasFocus) {
        // -- draw a focus rectangle on top the selection rectangle. Use XOR mode such that
        // it shows up on top of the selection rectangle. (drawn in gray). 
        // Note: Focus rectangle is drawn only when the Graph View has focus
        graphics.pushState();
        graphics.setXORMode(true);
        // resize changes selRectangle in place, so the fill below also uses the rectangle shrunk
        // by 1 px.
        graphics.drawFocus(selRectangle.resize(-1, -1)); 
        graphics.popState();
        
        // -- Fill the rectangle with the default selected background color
        bgColor = GraphEditorUtil.SELECTED_BACKGROUND_COLOR;
        
        // -- Select the text with the selected foreground color
        fgColor = GraphEditorUtil.SELECTED_FOREGROUND_COLOR;      
      } else {
        bgColor = GraphEditorUtil.SELECTED_BACKGROUND_WOUT_FOCUS_COLOR;
        fgColor = ColorConstants.black;
      }

      // Fill the rectangle with the background color
      graphics.setBackgroundColor(bgColor);
      graphics.fillRectangle(selRectangle);
     
      // Select the text with the right foreground color
      graphics.setForegroundColor(fgColor);
    }
    
    // The foreground color set above is still active when super draws the text.
    super.paintFigure(graphics);    
  }

  /**
   * Set the figure focus state
   * 
   * @param focus
   */
  public void setFocus(boolean focus) {
    setSelectedAndFocusState(_isSelected, focus);
  }

  /**
   * Set the node's selected & focus state
   * 
   * @see com.bea.al.common.views.graph.figures.IGraphFigure#setSelectedAndFocusState(boolean, boolean)
   */
  public void setSelectedAndFocusState(boolean selected, boolean focus) {
    _isSelected = selected;
    _hasFocus = focus;
    
    // The icon is dimmed only when tracing is on and the node is neither selected nor a neighbor.
    if (!_isSelected && !_isNeighborSelected && _tracingEnabled) {
      this.setIcon(_dimmedImage);
    }
    else {
      this.setIcon(_image);
    }  
    
    repaint();    
  }
  
  /** 
   * Set whether this node is enabled a neighbor of a selected node.
   * @param isNeighbor
   */
  public void setIsWithinSelectedNeighborhood(boolean isNeighbor)  {
    _isNeighborSelected = isNeighbor;
    // A selected node keeps its full icon; the neighbor flag is still recorded for later.
    if (_isSelected) {
      return;
    }
    if (!_isNeighborSelected && _tracingEnabled) {
      this.setIcon(_dimmedImage);
    }
    else {
      this.setIcon(_image);
    }  
  }

  /**
   * @see com.bea.al.common.views.graph.figures.IGraphFigure#isEnabledAsANeighbor()
   */
  public boolean isEnabledAsANeighbor() {
    return _isNeighborSelected;
  }
  
  public void graphTracingPropertyUpdated(boolean tracingEnabled) {
    _tracingEnabled = tracingEnabled;
    // Reapplies the icon rule with the current neighbor flag under the new tracing setting.
    setIsWithinSelectedNeighborhood(_isNeighborSelected);
  }
}
