/*
 * Toggles the display of link labels in an IGraphEditor. The action starts checked when labels are
 * already shown as it is built, and each run flips the editor's current state.
 */
package com.bea.al.common.views.graph.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.action.Action;

public class ToggleShowLabelAction extends Action {
    private static final ResourceLoader _resourceLoader = new ResourceLoader(ToggleShowLabelAction.class);

    private final IGraphEditor _graphEditor;

    public ToggleShowLabelAction(IGraphEditor editor) {
        assert editor != null;
        _graphEditor = editor;
        setText(_resourceLoader.resource("text"));
        setImageDescriptor(AlCommonPlugin.Images.LINK_LABEL_IMAGE.getImageDescriptor());
        setChecked(_graphEditor.isShowLinkLabelEnabled());
    }

    // @see org.eclipse.jface.action.Action#run()
    public void run() {
        // The value read from isShowLinkLabelEnabled is negated and passed to setLabelDisplayed,
        // so the editor's own state, not isChecked, decides the new value.
        _graphEditor.setLabelDisplayed(! _graphEditor.isShowLinkLabelEnabled());
    }
}
