/*
 * Checks, inside a running workbench, that the plug-in's two repository views open, that the
 * plug-in and the stubs bundle are both active, and that every entry of the plug-in's image enum
 * yields an image.
 */
package com.bea.al.common.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerBrowser;

/** Start: the plug-in and the stubs bundle start in the workbench and its views open. */
@RunWith(InEclipse.class)
public class PluginStartTest
{
    @Test
    public void viewsOpenAndBundlesAreActive() throws Exception
    {
        IViewPart[] views = new IViewPart[2];
        // Views must be shown on the display thread, so both open through syncExec; the array
        // carries the parts out of the lambda, and any failure is rethrown unchecked so it still
        // fails the test.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            try
            {
                views[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(AlerBrowser.VIEW_ID);
                views[1] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .showView("com.bea.al.common.views.aler.AlerRelationshipsView");
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        assertEquals(AlerBrowser.class, views[0].getClass());
        assertNotNull(views[1]);
        assertEquals(Bundle.ACTIVE, Platform.getBundle(AlCommonPlugin.PLUGIN_ID).getState());
        assertEquals(Bundle.ACTIVE, Platform.getBundle("stubs").getState());
        for (AlCommonPlugin.Images image : AlCommonPlugin.Images.values())
            assertNotNull(image.name(), image.getImage());
    }
}
