package com.bea.al.common.views.graph.figures;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.layout.GraphLabelLayoutManager;
import com.bea.al.common.views.graph.parts.GraphLinkEditPart;
import com.bea.al.common.views.graph.util.GraphEditorUtil;

import java.util.List;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * A GraphLinkFigure represents a conceptual link between two or more graph elements.
 */
public class GraphLinkFigure extends PolylineConnection implements IGraphLinkFigure {

    protected final static Color DEFAULT_OVERVIEW_FWD_COLOR = new Color(null, 48, 99, 147);
    protected final static Color INCOMING_LINK_COLOR = new Color(null, 40, 152, 96);

    protected final IGraphEditor  _graphEditor;
    protected Label               _label             = null;
    protected Rectangle           _labelBounds       = new Rectangle (0,0,0,0);
    protected final Color         _defaultFgColor;
    
    protected boolean             _isSelected;
    protected boolean             _sourceSelected;
    protected boolean             _targetSelected;
    private PolygonDecoration     _targetDecoration = new PolygonDecoration();
    protected boolean _tracingEnabled;
    protected boolean _showLabel;
    protected final GraphLinkEditPart _linkEditPart;

    /**
     * linkPart must not be null. A null defaultFgColor falls back to DEFAULT_OVERVIEW_FWD_COLOR,
     * and a null linkName means the link has no label.
     */
    public GraphLinkFigure(IGraphEditor overview, GraphLinkEditPart linkPart, boolean tracing, boolean showLabel, Color defaultFgColor, String linkName) {
        super();

        if (linkPart == null) {
            throw new IllegalArgumentException("Link part is null");
        }

        _graphEditor = overview;
        _linkEditPart = linkPart;
        _tracingEnabled = tracing;
        _showLabel = showLabel;
        
        // The decoration is kept in a field so that selection changes can rescale the arrowhead.
        setTargetDecoration(_targetDecoration);
        setConnectionRouter(new BendpointConnectionRouter());
        
        _defaultFgColor = defaultFgColor != null ? defaultFgColor : DEFAULT_OVERVIEW_FWD_COLOR;

        // Create the label. 
        // Do not add it to any layer. 
        // We will be notified when the link figure is added to the parent, 
        // at which time we will add the label to the appropriate layer and layout the label via
        // the figureMoved() method listener.
        if (linkName != null ) {
          addLabel(linkName);
        }

        // With tracing on, a link starts light gray until a selection change at one of its ends
        // recolors it.
        if (_tracingEnabled) {
          setForegroundColor(ColorConstants.lightGray);
        }
        else {
          setForegroundColor(_defaultFgColor);          
        }

        // Registered last so that the label already exists when the first figureMoved notification
        // arrives.
        addFigureListener();
    }
    
    private void addLabel(String linkName) {
      _label = new Label(linkName);
      _label.setTextAlignment(PositionConstants.CENTER);
      _label.setOpaque(true);
      _label.setVisible(_showLabel);
 
      _label.addMouseListener(new MouseListener.Stub() {
        public void mousePressed(MouseEvent me) {
          ScrollingGraphicalViewer viewer = _graphEditor.getGraphViewer();
          List selectedObjects = viewer.getSelectedEditParts();
          
          // Ctrl toggles this link in the selection, Shift only adds it, and a plain click
          // replaces the selection.
          if ((me.getState() & SWT.CTRL) != 0) {
            if (selectedObjects.contains(_linkEditPart))
              viewer.deselect(_linkEditPart);
            else 
              viewer.appendSelection(_linkEditPart);
          }
          else if ((me.getState() & SWT.SHIFT) != 0) {
            _graphEditor.getGraphViewer().appendSelection(_linkEditPart);
          }
          else 
            _graphEditor.getGraphViewer().select(_linkEditPart);
          // Consumed so that the press is not handled again by other listeners.
          me.consume();
        }
      });
    }
    
    /** 
     * @return the label instance for this link figure
     */
    public Label getLinkLabel() {
        return (_label);
    }

    public IGraphEditor getGraphEditor() {
      return _graphEditor;
    }

    public void setIsWithinSelectedNeighborhood(boolean isNeigh) {
    }

    public void sourceSelectionHasChanged(boolean isSelected) {
        _sourceSelected = isSelected;
        updateLinkColor();
    }
    
    public void targetSelectionHasChanged(boolean isSelected) {
        _targetSelected = isSelected;
        updateLinkColor();
    }           
     
    private void updateLinkColor() {

      // If we are selected, then let setFocus() to handle the state change.
      if (_isSelected) {
        return;
      }
      
      // With tracing on: neither end selected gives gray, and only the target selected gives
      // INCOMING_LINK_COLOR. A selected source, or tracing off, gives the default color.
      if (!_sourceSelected && !_targetSelected &&_tracingEnabled) {
        setForegroundColor(ColorConstants.lightGray);
      }
      else if (!_sourceSelected &&_tracingEnabled) {
        setForegroundColor(INCOMING_LINK_COLOR);
      }
      else {
        setForegroundColor(_defaultFgColor);
      }
    }

    /**
     * Keeps the current selection flag and changes only the focus.
     */
    public void setFocus(boolean b) {
        setSelectedAndFocusState(_isSelected, b);
    }

    public void setSelectedAndFocusState(boolean selected, boolean focus) {
        _isSelected = selected;
        
        if (_isSelected) {
            if(focus) {
                setForegroundColor (GraphEditorUtil.SELECTED_BACKGROUND_COLOR);
            } else {
                setForegroundColor(_defaultFgColor);                     
            }
            // A selected link is drawn 2 px wide with a larger arrowhead (10.5 x 4.5 against 7 x 3
            // when unselected).
            setLineWidth(2);
            _targetDecoration.setScale(10.5, 4.5);
        } else {
            // Unselected links take the colors of updateLinkColor: gray when tracing is on and
            // neither end is selected, INCOMING_LINK_COLOR when only the target is; otherwise
            // the default color.
            if (!_sourceSelected && !_targetSelected && _tracingEnabled ) {
               setForegroundColor(ColorConstants.lightGray);
            } else if (!_sourceSelected && _tracingEnabled) {
               setForegroundColor(INCOMING_LINK_COLOR);
            } else {
              setForegroundColor(_defaultFgColor);                
            }
            setLineWidth(1);
            _targetDecoration.setScale(7, 3);
        }
        
        // The label font and bounds follow the selection state, so this must run after _isSelected
        // is set.
        setLabelState();
        repaint();        
    }
    
    // If the source or dest is selected, then we assume that this
    // link is enabled.
    public boolean isEnabledAsANeighbor() {
      return _sourceSelected || _targetSelected;
    }

    @Override
    public void setForegroundColor(Color fg) {
        super.setForegroundColor(fg);
        // The label text always takes the same color as the link line.
        if (_label != null) {
            _label.setForegroundColor(fg);
        }
    }

    public void graphTracingPropertyUpdated(boolean tracingEnabled) {
        _tracingEnabled = tracingEnabled; 
        updateLinkColor();
    }
    
    public void labelPropertyUpdated(boolean showLabel) {
      _showLabel = showLabel;
      // Only visibility changes here. A hidden label is not laid out, because figureMoved checks
      // _showLabel.
      if (_label != null) {
        _label.setVisible(showLabel);
      }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /// Private Methods 
    ////////////////////////////////////////////////////////////////////////////////////////  
 
    // Listen to the link's size and location. When the size and location is finally layed out,
    // then layout the label itself.
    private void addFigureListener() {
        addFigureListener(new FigureListener() {

            public void figureMoved(IFigure source) {
                assert source instanceof GraphLinkFigure ;              
                Label label = getLinkLabel();
                
                if (label != null && _showLabel) {
                  PointList points = getPoints();
                  Point start = points.getFirstPoint();
                  // Placement is skipped while the first point has a zero x or a zero y, which is
                  // taken as not yet routed.
                  if ((start.x != 0) && (start.y != 0)) {      
                    _graphEditor.getLinkLabelLayer().add(label);
                    // Layout the label
                    _labelBounds = _graphEditor.getLabelLayoutManager().layoutLinkLabel(GraphLinkFigure.this, label);
                  }
                }
            }
        });
    }
    
    private void setLabelState() {
      if (_label != null && _showLabel) {       
        if (_isSelected) {
          _label.setFont(GraphLabelLayoutManager.getSelectedLabelFont());
            // The selected label keeps its laid-out location but takes the text size of the bold
            // font.
            Rectangle rect = _label.getTextBounds().getCopy();
            rect.x = _labelBounds.x;
            rect.y = _labelBounds.y;
            
            if (_graphEditor.isLayoutWestToEast()) {
              final PointList points = getPoints();
              if (points.size() == 2) {
                // For a straight two-point link, the width is clipped so the label ends
                // ENDPOINT_PADDING before the target. Example: end x 300 and label x 200 give at
                // most 85; a label with no room left gets zero width, never a negative one.
                rect.width = Math.max(0, Math.min(rect.width, points.getPoint(points.size()-1).x - rect.x - GraphLabelLayoutManager.ENDPOINT_PADDING));
              }     
            }
            _label.setBounds(rect);  
        } 
        else {
          // Unselected labels return to the system font and to the bounds from the last layout.
          _label.setFont(Display.getCurrent().getSystemFont()); 
          _label.setBounds(_labelBounds.getCopy());
        }
      }
    }           
}
