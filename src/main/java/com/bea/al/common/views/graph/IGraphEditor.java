package com.bea.al.common.views.graph;

import com.bea.al.common.views.graph.layout.GraphLabelLayoutManager;
import com.bea.al.common.views.graph.parts.GraphModelPart;
import com.bea.al.common.views.graph.parts.GraphNodeEditPart;
import com.bea.al.common.views.graph.parts.IGraphEditPart;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;

/**
 * The editor that hosts a graph: its viewer, toolbar state (zoom, tracing, link labels), layout
 * direction, link-label layer and selection-neighbourhood bookkeeping.
 */
public interface IGraphEditor
{
    /**
     * Gives the keyboard focus back to the graph viewer's control.
     */
    void forceFocus();

    /**
     * The viewer; its root edit part is a ScalableFreeformRootEditPart.
     */
    ScrollingGraphicalViewer getGraphViewer();

    /**
     * The contents edit part, or null while there is no graph.
     */
    GraphModelPart getModelEditPart();

    /**
     * Default folder for exported images; may be null.
     */
    IProject getProject();

    String getDefaultImageFileName();

    IAction getPrintAction();

    boolean isTracingEnabled();

    void setTracingEnabled(boolean tracingEnabled);

    boolean isShowLinkLabelEnabled();

    void setLabelDisplayed(boolean showLabel);

    /**
     * The current zoom as text, for example "150%".
     */
    String getZoomLevel();

    /**
     * Records the zoom text just applied by a ZoomAction.
     */
    void setCurrentZoomLevel(String zoomLevel);

    boolean isLayoutWestToEast();

    /**
     * Layer above the connections that holds the link labels.
     */
    IFigure getLinkLabelLayer();

    GraphLabelLayoutManager getLabelLayoutManager();

    /**
     * True when neighbor must stay highlighted because it is selected or next to a selected part
     * other than part.
     */
    boolean isNeighborOfSelectedPart(IGraphEditPart part, GraphNodeEditPart neighbor);

    /**
     * Called after the figure of part has been shown as deselected.
     */
    void deselectionOccurred(IGraphEditPart part);
}
