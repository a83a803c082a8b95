/*
 * Toggles tracing in an IGraphEditor. The action starts checked when tracing is already on as it
 * is built, and each run flips the editor's current tracing state.
 */
package com.bea.al.common.views.graph.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.action.Action;

public class ToggleGraphTracingAction extends Action {
    private static final ResourceLoader _resourceLoader = new ResourceLoader(ToggleGraphTracingAction.class);

    private final IGraphEditor _graphEditor;

    public ToggleGraphTracingAction(IGraphEditor samEditor) {
        assert samEditor != null;
        _graphEditor = samEditor;
        setText(_resourceLoader.resource("text"));
        setImageDescriptor(AlCommonPlugin.Images.GRAPH_TRACING_IMAGE.getImageDescriptor());
        setChecked(_graphEditor.isTracingEnabled());
    }

    // @see org.eclipse.jface.action.Action#run()
    public void run() {
        // The new value comes from the editor's own state rather than from isChecked, so the
        // editor decides what is toggled.
        _graphEditor.setTracingEnabled(! _graphEditor.isTracingEnabled());
    }
}
