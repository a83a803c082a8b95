package com.bea.al.common.views.graph.layout;

/**
 * Factory for returning instances of GraphLabelLayoutManagers based on
 * the layout orientation of a graph.
 */
public class GraphLabelLayoutManagerFactory {

    /**
     * Returns a new manager on each call, so stored label bounds are not shared between callers.
     */
    public static GraphLabelLayoutManager getOverviewLabelLayoutManager(boolean isWestToEast) {        
        if (isWestToEast) {
            return new LinkLabelHorizontalLayoutManager();
        } else {
            return new LinkLabelVerticalLayoutManager();
        }
    }
    
}
