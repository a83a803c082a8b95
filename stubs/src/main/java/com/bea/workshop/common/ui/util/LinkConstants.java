// Stand-in for the maker's IDE utility library (LinkConstants): only the members this plug-in calls.
package com.bea.workshop.common.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

/**
 * Cursors for link-like controls. The system cursors belong to the display, so they are never
 * disposed here. First use must be on the UI thread.
 */
public final class LinkConstants
{
    public static final Cursor HAND_CURSOR = Display.getDefault().getSystemCursor( SWT.CURSOR_HAND );
    public static final Cursor ARROW_CURSOR = Display.getDefault().getSystemCursor( SWT.CURSOR_ARROW );

    private LinkConstants()
    {
    }
}
