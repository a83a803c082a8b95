package com.bea.al.common.preferences;

import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Top-level page that only shows a message. It has no preference fields to load or store.
 */
public class AquaLogicSuitePreferencePage
    extends PreferencePage
    implements IWorkbenchPreferencePage
{
    private static final ResourceLoader _resourceLoader =
        new ResourceLoader(AquaLogicSuitePreferencePage.class);

    /**
     * Nothing to set up, because the page holds no state.
     */
    public AquaLogicSuitePreferencePage()
    {
        // do nothing.
    }

    /**
     * Initializes this preference page using the passed desktop.
     * 
     * @param workbench the current workbench
     * 
     * @see IWorkbenchPreferencePage#init(IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
        // do nothing.
    }

    /**
     * Creates preference page controls on demand.
     * 
     * @param composite the parent for the preference page
     * @return the container for the control widgets.
     */
    protected Control createContents(Composite composite)
    {
        // The label is the page's whole control, so nothing else is laid out. Its text comes from
        // the "msg" resource.
        Label msgLabel = new Label(composite, SWT.NONE);
        msgLabel.setText(_resourceLoader.resource("msg"));
        return msgLabel;
    }
}
