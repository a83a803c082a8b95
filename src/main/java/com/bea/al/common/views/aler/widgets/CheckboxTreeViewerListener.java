package com.bea.al.common.views.aler.widgets;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Keeps tri-state checks (unchecked, white and gray) on a lazily expanded tree. Child state is
 * only pushed to children of nodes that have been expanded. Elements are keys in HashSets, so they
 * need stable equals and hashCode.
 */
public class CheckboxTreeViewerListener implements ICheckStateListener, ITreeViewerListener {
    private final CheckboxTreeViewer _treeViewer;
    private final ITreeContentProvider _treeContentProvider;
    /**
     * Holds nodes expanded at least once. It is never pruned, so collapsing a node does not stop
     * its children from following checks.
     */
    private Collection _expandedTreeNodes = new HashSet();
    /**
     * Holds every checked element. An element here that is not white-checked counts as gray.
     */
    private Collection _checkedStateStore = new HashSet(); // Used to track checked state across expansions.
    private Collection _whiteCheckedTreeItems = new HashSet();

    public CheckboxTreeViewerListener(CheckboxTreeViewer treeViewer) {
        if (treeViewer != null) {
            _treeViewer = treeViewer;
        } else {
            throw new IllegalArgumentException("The tree viewer cannot be null");
        }

        // The viewer must already have an ITreeContentProvider. Any other provider type fails this
        // cast.
        _treeContentProvider = (ITreeContentProvider) _treeViewer.getContentProvider();
        if (_treeContentProvider == null) {
            throw new IllegalStateException("Expected the tree view to have a content provider");
        }

    }

    public void checkStateChanged(final CheckStateChangedEvent event) {
        BusyIndicator.showWhile(_treeViewer.getControl().getDisplay(), new Runnable() {

            public void run() {
                // Only events from this viewer change state, but validate() runs for every event.
                if (event.getCheckable().equals(_treeViewer)) {

                    treeItemChecked(event.getElement(),event.getChecked());

                }
                validate();
            }
        });

    }

    public void setInitialExpandedElements(Object[] expandedEls) {
        if (expandedEls != null && expandedEls.length > 0) {
            for (Object o : expandedEls) {
                if (_expandedTreeNodes.contains(o)) {
                    // Skip it
                    ;
                } else {
                    _expandedTreeNodes.add(o);
                }
            }
        }
    }

    public void treeCollapsed(TreeExpansionEvent event) {
    }

    /**
     * Called in response to an expansion event for the TreeViewer.
     * 
     * @param event
     *            The TreeExpansionEvent that was fired.
     */
    public void treeExpanded(TreeExpansionEvent event) {
        expandTreeElement(event.getElement());
    }

    public void validate() {

    }

    /**
     * Clear all items in the tree. Used by the owning view when a tree must be refreshed.
     * 
     */
    public void clearAllQueryCriteria() {
        _treeViewer.setCheckedElements(new Object[0]);
        _checkedStateStore.clear();
        _whiteCheckedTreeItems.clear();
    }

    /**
     * The order matters. First the element and its expanded descendants are set. Then the
     * ancestors' store membership is updated. Last, grayUpdateHierarchy draws the ancestors, and
     * it reads that membership.
     */
    private void treeItemChecked(Object treeElement,boolean state) {

        // set the tree item state
        setTreeChecked(treeElement, state);

        // walk up the tree checking parents as we go
        Object parent = _treeContentProvider.getParent(treeElement);
        if (parent == null) {
            return;
        }
        // Checking an element adds every ancestor to the store. Unchecking removes an ancestor
        // only when none of its expanded children is still checked.
        if (state) {
            grayCheckHierarchy(parent);
        } else {
            ungrayCheckHierarchy(parent);
        }
        // Every ancestor loses its white state here, even when all of its children end up checked.
        grayUpdateHierarchy(parent);
    }

    private void ungrayCheckHierarchy(Object treeElement) {
        /*
         * A branch stays in the checked store only while at least one of its expanded children is still checked;
         * otherwise it is removed. The same check is repeated for every ancestor.
         */
        boolean shouldBeAtLeastGray = determineShouldBeAtLeastGrayChecked(treeElement);
        if (!shouldBeAtLeastGray) {
            _checkedStateStore.remove(treeElement);
        }
        Object parent = _treeContentProvider.getParent(treeElement);
        if (parent != null) {
            ungrayCheckHierarchy(parent);
        }
    }

    /**
     * If the branch element is expanded and some of its children are checked then it should be "grayed"
     * 
     * @param treeElement
     *            The tree element being checked/unchecked
     * @return boolean <code>true</code> if the tree element is expanded and some of its children are checked, <code>false</code> otherwise
     */
    private boolean determineShouldBeAtLeastGrayChecked(Object treeElement) {
        // An element that has never been expanded is never reported as gray, even if it is in the
        // store.
        if (_expandedTreeNodes.contains(treeElement)) {
            Object[] children = _treeContentProvider.getChildren(treeElement);
            for (int i = 0; i < children.length; i++) {
                if (_checkedStateStore.contains(children[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    private boolean determineShouldBeWhiteChecked(Object treeElement) {
        return areAllChildrenWhiteChecked(treeElement);
    }

    private void checkNewTreeElements(Object[] elements) {
        for (int i = 0; i < elements.length; i++) {
            Object currentElement = elements[i];
            boolean checked = _checkedStateStore.contains(currentElement);
            _treeViewer.setChecked(currentElement, checked);
            // Checked elements that are not white checked are shown gray
            _treeViewer.setGrayed(currentElement, checked && !_whiteCheckedTreeItems.contains(currentElement));
        }
    }

    /**
     * True if all child items of the tree element are "white" checked.
     * 
     * @param treeElement
     *            The tree element being examined.
     */
    private boolean areAllChildrenWhiteChecked(Object treeElement) {
        Object[] children = _treeContentProvider.getChildren(treeElement);
        for (int i = 0; i < children.length; i++) {
            if (!_whiteCheckedTreeItems.contains(children[i])) {
                return false;
            }
        }
        return true;
    }

    private void setTreeChecked(Object treeElement,boolean state) {

        if (state) { // check it
            if (!_checkedStateStore.contains(treeElement)) {
                _checkedStateStore.add(treeElement);
            }
        } else { // uncheck it
            _checkedStateStore.remove(treeElement);
        }

        setWhiteChecked(treeElement, state);

        _treeViewer.setChecked(treeElement, state);
        _treeViewer.setGrayed(treeElement, false);

        // The recursion reaches only expanded nodes. Unexpanded children get their state on first
        // expansion in expandTreeElement.
        if (_expandedTreeNodes.contains(treeElement)) {
            Object[] children = _treeContentProvider.getChildren(treeElement);
            for (int i = 0; i < children.length; i++) {
                setTreeChecked(children[i], state);
            }
        }

    }

    /**
     * Set the tree element to be "white" checked or unchecked.
     * 
     * @param treeElement
     *            The tree element to be any of three states: unchecked, white or gray
     */
    private void setWhiteChecked(Object treeElement, boolean isWhiteChecked) {

        if (isWhiteChecked) { // set it "white" checked
            if (!_whiteCheckedTreeItems.contains(treeElement)) {
                _whiteCheckedTreeItems.add(treeElement);
            }
        } else { // "white' unchecked it
            _whiteCheckedTreeItems.remove(treeElement);
        }
    }

    private void expandTreeElement(final Object item) {
        BusyIndicator.showWhile(_treeViewer.getControl().getDisplay(), new Runnable() {

            public void run() {
                // On a repeat expansion, the stored sets are re-applied to the children.
                if (_expandedTreeNodes.contains(item)) {
                    // Already processed; restore the children's check state.
                    checkNewTreeElements(_treeContentProvider.getChildren(item));
                } else {
                    // Add this item to a list of processed nodes
                    _expandedTreeNodes.add(item);
                    // We were white checked; all of the new items should be checked and white
                    if (_whiteCheckedTreeItems.contains(item)) {
                        Object[] children = _treeContentProvider.getChildren(item);
                        for (int i = 0; i < children.length; i++) {
                            if (!_whiteCheckedTreeItems.contains(children[i])) {
                                Object child = children[i];
                                setWhiteChecked(child, true);
                                _treeViewer.setChecked(child, true);
                                if (!_checkedStateStore.contains(child)) {
                                    _checkedStateStore.add(child);
                                }
                            }
                        }
                    }
                }
            }

        });
    }

    private void grayCheckHierarchy(final Object treeElement) {
        // Each ancestor is marked expanded before it is added, so
        // determineShouldBeAtLeastGrayChecked will inspect its children. The climb stops at the
        // first ancestor already in the store.
        expandTreeElement(treeElement);
        if (_checkedStateStore.contains(treeElement)) {
            return;
        }

        _checkedStateStore.add(treeElement);

        Object parent = _treeContentProvider.getParent(treeElement);
        if (parent != null) {
            grayCheckHierarchy(parent);
        }
    }

    private void grayUpdateHierarchy(Object treeElement) {
        boolean shouldBeAtLeastGray = determineShouldBeAtLeastGrayChecked(treeElement);
        _treeViewer.setGrayChecked(treeElement, shouldBeAtLeastGray);
        if (_whiteCheckedTreeItems.contains(treeElement)) {
            _whiteCheckedTreeItems.remove(treeElement);
        }
        Object parent = _treeContentProvider.getParent(treeElement);
        if (parent != null) {
            grayUpdateHierarchy(parent);
        }
    }

    /**
     * Returns all the nodes that have been expanded at least once, plus those set as initially expanded.
     * 
     * @return Collection of tree elements
     */
    public Collection getExpandedTreeNodes() {
        // The getters return the live internal collections.
        return _expandedTreeNodes;
    }

    /**
     * Returns all the checked elements in the tree including those elements that are white checked and checked but not white checked.
     * 
     * @return Collection of tree elements
     */
    public Collection getCheckedStateStore() {
        return _checkedStateStore;
    }

    /**
     * Returns the objects in the tree that are white checked.
     * 
     * @return Collection of tree elements
     */
    public Collection getWhiteCheckedTreeItems() {
        return _whiteCheckedTreeItems;
    }
}
