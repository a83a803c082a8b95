package com.bea.al.common.views.graph.layout;

import com.bea.al.common.views.graph.figures.IGraphLinkFigure;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * LinkLabelHorizontalLayoutManager is used for a horizontal graph layout (left to right).
 * Labels are centered around the link midpoint.
 */
public class LinkLabelHorizontalLayoutManager extends GraphLabelLayoutManager {
    
    // Defines the regions of the analysis
    private final int MIDPOINT_ANALYZER = 0;
    private final int EASTWARD_ANALYZER = 1;
    private final int WESTWARD_ANALYZER = 2;

    public LinkLabelHorizontalLayoutManager() {
      super();  
    }
    
    /*
     * @see com.bea.al.common.views.graph.layout.GraphLabelLayoutManager#layoutLinkLabel(com.bea.al.common.views.graph.figures.IGraphLinkFigure, org.eclipse.draw2d.Label)
     */
    @Override
    public Rectangle layoutLinkLabel(IGraphLinkFigure linkFigure, Label linkLabel) {
        // Own old bounds are dropped so that the label does not collide with itself.
        if (_labelBounds.containsKey(linkLabel))
            _labelBounds.remove(linkLabel);

        PointList points = linkFigure.getPoints();
        Rectangle labelBounds = null;

        // Find a suitable midpoint to position the label around
        int npoints = points.size();        
        // Get the midpoint
        int si = npoints/2 - 1; 
        int ei = si + 1;
        
        // If there are more than 2 points, make sure they are on the same line before
        // choosing them as the start and end point to position the label between.
        if (npoints > 2) { 
          //walk {si,ei} left or right depending on the direction of X
          while (si > 0 && points.getPoint(si-1).y == points.getPoint(si).y) {
            si --;
          }
          while (ei < npoints -1 && points.getPoint(ei+1).y == points.getPoint(ei).y) {
            ei++;
          }
        }      
        
        Point start = points.getPoint(si);
        Point end = points.getPoint(ei);
        
        // Swap the two points if necessary
        if (start.x > end.x) {
            Point temp = start;
            start = end;
            end = temp;            
        }

        // Get the "x" location of the midpoint
        Point mid = new Point((start.x+end.x)/2, (start.y+end.y)/2);
        
        Dimension labelSize = getLabelSize(linkLabel);
        
        // If there are only two end points, then leave padding off of the end points. Otherwise, use the maximum allowable range.
        // Ends closer than the padding, or at the same x, leave no room: zero, never a negative width.
        int allowedWidth = Math.max(0, end.x - start.x - ((points.size()>2) ? 0 : 2 * ENDPOINT_PADDING));
        int labelWidth = Math.min(labelSize.width, allowedWidth);
        int labelHeight = labelSize.height;

        // A vertical run leaves slope at 0, so loc.y stays fixed while stepping.
        boolean vertical = (end.x == start.x);
        boolean horizontal = (end.y == start.y);
        float slope = 0.0f;
        
        if (!vertical) {
            slope = ((float)(end.y-start.y)) / ((float)(end.x - start.x));
        }
        
        int state = MIDPOINT_ANALYZER;        
        boolean placed = false;
        
        Point loc = mid.getCopy();
        // The label is tried at the midpoint, then stepped 2 px east toward the end, then west
        // from the midpoint. If neither works, it is narrowed by 10 px and the search starts
        // again.
        while (!placed) {
            labelBounds = new Rectangle (0,0,0,0);
            labelBounds.x = loc.x - labelWidth/2;
            labelBounds.y = loc.y - labelHeight/2;
            labelBounds.height = labelHeight;
            labelBounds.width = labelWidth;
            
            // The following is a simply state machine for finding an empty spot to position the label
            
            switch (state) {
              case MIDPOINT_ANALYZER: 
                if (intersectExistingLabelBounds(labelBounds)) {
                    loc.x += INCREMENT;
                    if (!horizontal)
                        loc.y = (int) ((loc.x - start.x) * slope + start.y);
                    state = EASTWARD_ANALYZER;
                } else {
                    placed = true;
                }
                break;
                
            case EASTWARD_ANALYZER: 
                if (loc.x >= end.x-((points.size()==2) ? ENDPOINT_PADDING : 0)) {
                    loc.x = mid.x - INCREMENT;
                    if (!horizontal)
                        loc.y = (int) ((loc.x - start.x) * slope + start.y);
                    state = WESTWARD_ANALYZER;
                }
                else {
                    if (intersectExistingLabelBounds(labelBounds)) {
                        loc.x += INCREMENT;
                        if (!horizontal)
                            loc.y = (int) ((loc.x - start.x) * slope + start.y);
                    }
                    else {
                        placed = true;
                    }
                }    
                break;
                
            case WESTWARD_ANALYZER:
                if (loc.x <= start.x+((points.size()==2) ? ENDPOINT_PADDING : 0)) {
                    labelWidth = labelWidth-LABEL_WIDTH_DECREMENT;
                    if (labelWidth < 0) {
                        labelBounds.width=0;
                        // Zero-width bounds are returned without being stored or applied to the
                        // label.
                        return labelBounds;
                    }
                    
                    loc = mid.getCopy();
                    state = MIDPOINT_ANALYZER;
                } else {
                    if (intersectExistingLabelBounds(labelBounds)) {
                        loc.x -= INCREMENT;
                        if (!horizontal)
                            loc.y = (int) ((loc.x - start.x) * slope + start.y);
                    } else {
                        placed = true;
                    }
                }
                break;
            }
        }
        
        // Recorded so that labels laid out later avoid this one.
        _labelBounds.put(linkLabel, labelBounds);
        linkLabel.setBounds(labelBounds);
        return labelBounds;
    }

    /*
     * @see com.bea.al.common.views.graph.layout.GraphLabelLayoutManager#layoutLinkLabel(org.eclipse.draw2d.PolylineConnection, org.eclipse.draw2d.Label, org.eclipse.draw2d.Label)
     */
    @Override
    public Rectangle[] layoutLinkLabel(PolylineConnection linkFigure,
            Label sourceLabel, Label targetLabel) {
        // Bendpoint label pairs are not laid out by this manager.
        throw new IllegalStateException("Operation not supported");
    }
}
