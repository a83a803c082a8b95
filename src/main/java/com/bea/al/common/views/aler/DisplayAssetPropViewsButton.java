/*
 * Wraps one push button that, when pressed, opens the property sheet, the ALER relationships view
 * and the ALER browser on the page of the given site, in that order. The site is fixed at
 * construction. createControl builds the button; until it runs, setEnabled and setVisible do
 * nothing, since both skip a null button.
 */
package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;

/**
 * Convenience class for encapsulating the button that opens the property sheet, the ALER relationships view
 * and the ALER browser.
 */
public class DisplayAssetPropViewsButton {

    private static final ResourceLoader _resourceLoader = new ResourceLoader(DisplayAssetPropViewsButton.class);

    private final IWorkbenchPartSite _site;

    private Button _propsButton;

    public DisplayAssetPropViewsButton(IWorkbenchPartSite site) {
        super();
        // Rejected up front because the click handler dereferences the site on every press.
        if (site == null) {
            throw new IllegalArgumentException("Thw workbench part site cannot be null");
        }
        _site = site;
    }

    public void createControl(Composite contentPane)
    {
        _propsButton = new Button(contentPane, SWT.PUSH);
        _propsButton.setImage(AlCommonPlugin.Images.ALER_DISPLAY_PROPS_IMAGE.getImage());
        _propsButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // IWorkbenchPage.showView both shows and activates a view, so the browser,
                    // shown last, ends up active. If any call fails, the views after it are not
                    // shown and the error is only logged.
                    _site.getPage().showView("org.eclipse.ui.views.PropertySheet");
                    _site.getPage().showView("com.bea.al.common.views.aler.AlerRelationshipsView");
                    _site.getPage().showView("com.bea.al.common.views.aler.AlerBrowser");
                } catch (PartInitException pie) {
                    LoggingService.logException(AlCommonPlugin.getDefault(), pie);
                }
            }
        });

        GridData gd = new GridData();
        // Right-aligns the button in its cell; GridData takes effect only when the parent uses a
        // GridLayout.
        gd.horizontalAlignment = SWT.RIGHT;
        _propsButton.setLayoutData(gd);
        _propsButton.setToolTipText(_resourceLoader.resource("tool-tip-text"));
    }// end of createControl(Composite)

    public void setEnabled(boolean enabled) {
        if (_propsButton != null) {
            _propsButton.setEnabled(enabled);
        }
    }

    public void setVisible(boolean vis) {
        // Unlike setEnabled, this also skips a button that has already been disposed.
        if (_propsButton != null && !_propsButton.isDisposed()) {
            _propsButton.setVisible(vis);
        }
    }

}
