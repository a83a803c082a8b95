package com.bea.al.common.views.aler.browser;

import com.bea.sync.repmodel.entity.AssetEntity;

import org.eclipse.jface.operation.IRunnableContext;

/*
 * This interface allows the backing asset result list to be managed by the
 * host by allowing the host to override operations on the results list. This
 * is useful when panes are stacked, and allows the upper pane to manage its
 * results without the lower pane having to get involved.
 */

public interface ISearchPaneContainer {

    /**
     * Hands a new result set to the host, which may manage it instead of this pane.
     */
    public void newQueryResults(AssetEntity[] results);

    public IRunnableContext getRunnableContext();

    /**
     * Lets the host clear the results it manages.
     */
    public void clearQueryResults();

}
