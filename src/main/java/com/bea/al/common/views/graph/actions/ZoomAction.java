/*
 * Applies one zoom level to an IGraphEditor's viewer through its ZoomManager and records the
 * applied level on the editor. Both fit-to-window texts map to ZoomManager.FIT_ALL. Any other text
 * is used as a zoom string once its mnemonic marker is removed.
 */
package com.bea.al.common.views.graph.actions;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.Action;

public class ZoomAction extends Action {
    private static final ResourceLoader _resourceLoader =
            new ResourceLoader(ZoomAction.class);

    // Fit-to-window zoom text; it may carry a mnemonic.
    public static final String FIT_TO_WINDOW =
            _resourceLoader.resource("fit-to-window");

    // Fit-to-window zoom text used by the context menu item.
    public static final String FIT_TO_WINDOW_CONTEXT_MENU =
            _resourceLoader.resource("fit-to-window-context-menu-text");

    private final IGraphEditor _graphEditor;
    private final ZoomManager _zoomManager;
    private final String _zoomLevel;

    /**
     * The editor's viewer must have a ScalableFreeformRootEditPart as its root, or the cast throws
     * ClassCastException; the zoom manager is fetched once here and reused on each run.
     */
    public ZoomAction(IGraphEditor editor, String zoomLevel) {
        assert editor != null;
        assert zoomLevel != null;
        _graphEditor = editor;
        ScrollingGraphicalViewer viewer = _graphEditor.getGraphViewer();
        ScalableFreeformRootEditPart rootEditPart =
            (ScalableFreeformRootEditPart)viewer.getRootEditPart();
        _zoomManager = rootEditPart.getZoomManager();
        _zoomLevel = zoomLevel;
        // The text is shown as given, so an '&' in it serves as the menu mnemonic.
        setText(_zoomLevel);
    }

    public void run() {
        if (_zoomLevel.equals(FIT_TO_WINDOW) ||
            _zoomLevel.equals(FIT_TO_WINDOW_CONTEXT_MENU))
        {
            _zoomManager.setZoomAsText(ZoomManager.FIT_ALL);
            // Both fit-to-window entries record the same FIT_TO_WINDOW value on the editor.
            _graphEditor.setCurrentZoomLevel(FIT_TO_WINDOW);
        }
        else
        {
            // strip the mnemonic marker, if any
            int ampIndex = _zoomLevel.indexOf('&');
            // Example: "&200%" becomes "200%" and "1&50%" becomes "150%"; only the first '&' is
            // removed.
            String zl = ampIndex == -1 ? _zoomLevel :
                (_zoomLevel.substring(0, ampIndex) +
                 _zoomLevel.substring(ampIndex + 1));

            _zoomManager.setZoomAsText(zl);
            // The editor records the cleaned text, the same string given to the zoom manager.
            _graphEditor.setCurrentZoomLevel(zl);
        }
    }
}
