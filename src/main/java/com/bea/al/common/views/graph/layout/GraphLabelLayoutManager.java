package com.bea.al.common.views.graph.layout;

import com.bea.al.common.views.graph.figures.IGraphLinkFigure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * GraphLabelLayoutManager defined the APIs for laying out link labels.
 */
public abstract class GraphLabelLayoutManager {

  /**
   * Bounds of every label placed so far, keyed by label. They are used for overlap checks and
   * emptied by reset.
   */
  protected HashMap<Label, Rectangle>  _labelBounds=new HashMap<Label, Rectangle>();
  /**
   * Width removed per retry when no free spot is found, and the step size of the search, both in
   * pixels.
   */
  protected final int LABEL_WIDTH_DECREMENT = 10;
  protected final int INCREMENT = 2;
  
  // Padding from the end point of the link to the end of the link's label
  public static final int ENDPOINT_PADDING = 15;
  
  // Padding from the end point of the link (to the beginning of the link) to the beginning of the link's label
  public static final int BEGINPOINT_PADDING = 15;
  
  private static Font _selectedLabelFont;
    
  public void reset() {
    _labelBounds.clear();
  }
  
  // Make the font bold so we know which link is selected.
  public static Font getSelectedLabelFont() {
    // Created lazily once and shared by all managers. This must run on the UI thread, since it
    // uses Display.getCurrent. It takes a bold copy of the first font entry.
    if (_selectedLabelFont == null) {
      Font defaultLabelFont = Display.getCurrent().getSystemFont();
      FontData[] fontData = defaultLabelFont.getFontData(); 
      _selectedLabelFont = new Font(Display.getCurrent(), fontData[0].getName(), fontData[0].getHeight(), fontData[0].getStyle() | SWT.BOLD);
    }
    return _selectedLabelFont;
  }
  
  /** 
   * Position a non-selected link label 
   * @param linkFigure
   * @param label
   * @return the label's new boundary
   */
  public abstract Rectangle layoutLinkLabel(IGraphLinkFigure linkFigure, Label label);
  
  /**
   * Position the link label on a bendpoint for a link figure that contains bend points.
   * 
   * @param linkFigure
   * @param startLabel
   * @param endLabel
   */
  public abstract Rectangle[] layoutLinkLabel(PolylineConnection linkFigure, Label startLabel, Label endLabel);

  /**
   * Measured in the bold font, so the size covers the wider selected state and stays the same
   * across selection.
   */
  protected Dimension getLabelSize(Label label) {
     String labelText = label.getText(); 
    
     // Always compute text size in the Selected Label Font, so we don't have to deal with the font changing when this link label is selected.
     return FigureUtilities.getStringExtents(labelText, getSelectedLabelFont());
  }
  
  // Check to make sure the given bound doesn't intersect any of the existing label bounds
  protected boolean intersectExistingLabelBounds(Rectangle bound) {
      // Returns true on overlap with any stored bound; an empty map returns false.
      boolean intersect = false;
      if (_labelBounds.size() == 0)
          return intersect;
      
      Iterator<Map.Entry<Label, Rectangle>> iter = _labelBounds.entrySet().iterator();
      while (iter.hasNext()) {
          Map.Entry<Label, Rectangle> pair = iter.next();
          if (bound.intersects(pair.getValue())) {
              intersect = true;
              break;
          }
      }
      return intersect;
  }

  /**
   * Returns a list of all the bounds of link labels
   */
  public ArrayList<Rectangle> getLabelBounds() {
    // A new list, so changing it does not change the stored bounds.
    ArrayList<Rectangle> bounds = new ArrayList<Rectangle>(this._labelBounds.values());
    return bounds;
  }

  /**
   * Returns a list of all the link labels
   */
  public ArrayList<Label> getLinkLabels() {
    ArrayList<Label> labels = new ArrayList<Label>(this._labelBounds.keySet());
    return labels;
  }
}
