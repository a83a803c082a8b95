package com.bea.al.common.views.graph.layout;

import com.bea.al.common.views.graph.figures.IGraphLinkFigure;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Places link labels along a link's middle segment. It searches in small vertical steps and
 * shrinks the label until it no longer overlaps labels already placed.
 */
public class LinkLabelVerticalLayoutManager extends GraphLabelLayoutManager {
    /**
     * Search states. MIDPOINT tests the start point once, DOWNWARD walks toward larger y, UPWARD
     * walks toward smaller y.
     */
    private final int MIDPOINT_ANALYZER = 0;
    private final int DOWNWARD_ANALYZER = 1;
    private final int UPWARD_ANALYZER = 2;

    @Override
    public Rectangle layoutLinkLabel(IGraphLinkFigure linkFigure,
        Label linkLabel) {
        // Drops this label's earlier entry first. The new bounds are stored only once a place is
        // found.
        if (_labelBounds.containsKey(linkLabel)) {
            _labelBounds.remove(linkLabel);
        }

        // Searches the middle segment of the link for a location where the
        // label does not intersect existing labels. The search moves down the
        // segment, then up, and shrinks the label width each time both
        // directions are exhausted.

        PointList points = linkFigure.getPoints();
        Rectangle labelBounds = null;
        int npoints = points.size();
        // Picks the segment at the middle of the point list. With 4 points that is points 1 and 2,
        // with 5 points it is 1 and 2, and with 2 points it is 0 and 1.
        int si = (npoints / 2) - 1;
        int ei = si + 1;
        Point start = points.getPoint(si);
        Point end = points.getPoint(ei);

        // Makes start the upper point, so "downward" always means toward end, with y increasing.
        if (start.y > end.y) {
            Point temp = start;
            start = end;
            end = temp;
        }

        // Example: start (0,0) and end (10,20) give mid (5,10).
        Point mid = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        Dimension labelSize = getLabelSize(linkLabel);
        int labelWidth = labelSize.width;
        int labelHeight = labelSize.height;

        // Compute the slope of the line between the end points
        // A horizontal segment (slope 0) cannot give x from y either, so it counts as vertical.
        boolean vertical = (end.x == start.x) || (end.y == start.y);
        float slope = 0;

        // A vertical segment keeps loc.x fixed; any other segment recomputes x from y.
        if (!vertical) {
            slope = (float) (end.y - start.y) / (float) (end.x - start.x);
        }

        // Start at the mid point ( MIDPOINT_ANALYZER ), then move towards
        // the end ( DOWNWARD_ANALYZER ), then towards the start ( UPWARD_ANALYZER ).
        int state = MIDPOINT_ANALYZER;
        boolean placed = false;
        // A copy, so moving loc never moves mid.
        Point loc = new Point(mid);

        while (!placed) {
            // Check to see where this bounds box is relative to other
            // labels.
            labelBounds = new Rectangle(0, 0, 0, 0);
            labelBounds.x = loc.x - (labelWidth / 2);
            labelBounds.y = loc.y - (labelHeight / 2);
            labelBounds.height = labelHeight;
            labelBounds.width = labelWidth;

            switch (state) {
            case MIDPOINT_ANALYZER:

                if (intersectExistingLabelBounds(labelBounds)) {
                    // Move down the line from the midpoint.
                    loc.y = loc.y + INCREMENT;

                    // Keeps loc on the segment: x = (y - start.y) / slope + start.x. With start
                    // (0,0) and slope 2, y = 12 gives x = 6.
                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }

                    state = DOWNWARD_ANALYZER;
                } else {
                    placed = true;
                }

                break;

            case DOWNWARD_ANALYZER:

                // On a two-point link the search stops 15 px short of each end. Links with more
                // points may run to the segment ends.
                if (loc.y >= (end.y - (points.size() == 2 ? ENDPOINT_PADDING : 0))) {
                    // Reached the end; continue upward from just above the mid point.
                    loc.y = mid.y - INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }

                    state = UPWARD_ANALYZER;
                } else if (intersectExistingLabelBounds(labelBounds)) {
                    loc.y = loc.y + INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }
                } else {
                    placed = true;
                }

                break;

            case UPWARD_ANALYZER:

                if (loc.y <= (start.y + (points.size() == 2 ? BEGINPOINT_PADDING : 0))) {
                    // We've come so far. Return to the mid point and try
                    // a smaller label. If the size goes below zero, this
                    // indicates that the link is fully crowded.
                    labelWidth = labelWidth - LABEL_WIDTH_DECREMENT;

                    // Width drops by 10 per full down-and-up pass, so 35 goes to 25, 15, 5, then
                    // -5 and gives up. The zero-width result is neither stored nor set on the
                    // label.
                    if (labelWidth < 0) {
                        // A zero width indicates that the label could not
                        // be nicely placed.
                        labelBounds.width = 0;
                        return labelBounds;
                    } else {
                        loc = new Point(mid);
                        state = MIDPOINT_ANALYZER;
                    }
                } else if (intersectExistingLabelBounds(labelBounds)) {
                    loc.y = loc.y - INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }
                } else {
                    placed = true;
                }
            }
        }

        // Stored so later searches on this manager avoid this label.
        _labelBounds.put(linkLabel, labelBounds);
        linkLabel.setBounds(labelBounds);

        return labelBounds;
    }
    
    /**
     * Same search as layoutLinkLabel, but it starts at startPoint in state startDir. startDir must
     * be one of the three analyzer constants; any other value matches no case and the loop never
     * ends.
     */
    public Rectangle xlayoutLinkLabel(PolylineConnection linkFigure,
            Label linkLabel, Point startPoint, int startDir) {
        if (_labelBounds.containsKey(linkLabel)) {
            _labelBounds.remove(linkLabel);
        }

        // Searches the middle segment of the link for a location where the
        // label does not intersect existing labels, starting at the given
        // point and direction. The label width shrinks each time both
        // directions are exhausted.

        PointList points = linkFigure.getPoints();
        Rectangle labelBounds = null;
        int npoints = points.size();
        int si = (npoints / 2) - 1;
        int ei = si + 1;
        Point start = points.getPoint(si);
        Point end = points.getPoint(ei);

        if (start.y > end.y) {
            Point temp = start;
            start = end;
            end = temp;
        }

        Point mid = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        Dimension labelSize = getLabelSize(linkLabel);
        int labelWidth = labelSize.width;
        int labelHeight = labelSize.height;

        // Compute the slope of the line between the end points
        // A horizontal segment (slope 0) cannot give x from y either, so it counts as vertical.
        boolean vertical = (end.x == start.x) || (end.y == start.y);
        float slope = 0;

        if (!vertical) {
            slope = (float) (end.y - start.y) / (float) (end.x - start.x);
        }

        // The middle segment still supplies start, end, mid, slope and the stop limits, even when
        // startPoint lies on another segment.
        int state = startDir;
        boolean placed = false;
        // Not a copy: the search moves the caller's Point in place until a width reset replaces it
        // with a copy of mid.
        Point loc = startPoint;

        while (!placed) {
            // Check to see where this bounds box is relative to other
            // labels.
            labelBounds = new Rectangle(0, 0, 0, 0);
            labelBounds.x = loc.x - (labelWidth / 2);
            labelBounds.y = loc.y - (labelHeight / 2);
            labelBounds.height = labelHeight;
            labelBounds.width = labelWidth;

            switch (state) {
            case MIDPOINT_ANALYZER:

                if (intersectExistingLabelBounds(labelBounds)) {
                    // Move down the line from the midpoint.
                    loc.y = loc.y + INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }

                    state = DOWNWARD_ANALYZER;
                } else {
                    placed = true;
                }

                break;

            case DOWNWARD_ANALYZER:

                if (loc.y >= (end.y - (points.size() == 2 ? ENDPOINT_PADDING : 0))) {
                    // Reached the end; continue upward from just above the mid point.
                    loc.y = mid.y - INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }

                    state = UPWARD_ANALYZER;
                } else if (intersectExistingLabelBounds(labelBounds)) {
                    loc.y = loc.y + INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }
                } else {
                    placed = true;
                }

                break;

            case UPWARD_ANALYZER:

                if (loc.y <= (start.y + (points.size() == 2 ? BEGINPOINT_PADDING : 0))) {
                    // We've come so far. Return to the mid point and try
                    // a smaller label. If the size goes below zero, this
                    // indicates that the link is fully crowded.
                    labelWidth = labelWidth - LABEL_WIDTH_DECREMENT;

                    if (labelWidth < 0) {
                        // A zero width indicates that the label could not
                        // be nicely placed.
                        labelBounds.width = 0;
                        return labelBounds;
                    } else {
                        loc = new Point(mid);
                        state = MIDPOINT_ANALYZER;
                    }
                } else if (intersectExistingLabelBounds(labelBounds)) {
                    loc.y = loc.y - INCREMENT;

                    if (!vertical) {
                        loc.x = (int) ((float) (loc.y - start.y) / slope +
                                start.x);
                    }
                } else {
                    placed = true;
                }
            }
        }

        _labelBounds.put(linkLabel, labelBounds);
        linkLabel.setBounds(labelBounds);

        return labelBounds;
    }

    @Override
    public Rectangle[] layoutLinkLabel(PolylineConnection linkFigure,
            Label sourceLabel, Label targetLabel) {
        Rectangle[] bounds = new Rectangle[2];

        PointList points = linkFigure.getPoints();

        // The source label starts 8 px below the first point and searches downward. The target
        // label starts 8 px above the last point and searches upward. Each call gets a fresh Point
        // because the search mutates it.
        Point first = new Point(points.getFirstPoint().x, points.getFirstPoint().y+8);
        bounds[0] = xlayoutLinkLabel(linkFigure, sourceLabel, first, DOWNWARD_ANALYZER);
    
        Point last = new Point(points.getLastPoint().x, points.getLastPoint().y-8);        
        bounds[1] = xlayoutLinkLabel(linkFigure, targetLabel, last, UPWARD_ANALYZER);

        return bounds;
    }
    
}
