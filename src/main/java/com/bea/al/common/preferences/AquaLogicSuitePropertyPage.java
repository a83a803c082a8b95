package com.bea.al.common.preferences;

import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page counterpart of the preference page: a single message label, with no properties to
 * read or apply.
 */
public class AquaLogicSuitePropertyPage
    extends PropertyPage
{
    private static final ResourceLoader _resourceLoader =
        new ResourceLoader( AquaLogicSuitePropertyPage.class );

    public AquaLogicSuitePropertyPage()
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
        // The label is returned as the page's whole contents.
        Label msgLabel = new Label( composite, SWT.NONE );
        msgLabel.setText( _resourceLoader.resource( "msg" ) );
        return msgLabel;
    }
}
