// Stand-in for the maker's IDE utility library (FontUtil): only the members this plug-in calls.
package com.bea.workshop.common.ui.util;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

public final class FontUtil
{
    private FontUtil()
    {
    }

    /**
     * The bold variant of the default font. JFace's font registry creates it once and owns it,
     * so callers must not dispose it. Call on the UI thread.
     */
    public static Font getBold()
    {
        return JFaceResources.getFontRegistry().getBold( JFaceResources.DEFAULT_FONT );
    }
}
