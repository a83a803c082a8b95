package com.bea.al.common.views.graph.figures;

/**
 * A figure of a graph element that shows selection, focus, neighbourhood and tracing state.
 */
public interface IGraphFigure
{
    void setFocus(boolean focus);

    void setSelectedAndFocusState(boolean selected, boolean focus);

    void setIsWithinSelectedNeighborhood(boolean isNeighbor);

    void graphTracingPropertyUpdated(boolean tracingEnabled);

    /**
     * True when the figure counts as part of a selected neighbourhood.
     */
    boolean isEnabledAsANeighbor();
}
