package com.renrevik.registry.eclipse.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings of this package, read from the bundle "com.renrevik.registry.eclipse.util.messages".
 * A missing bundle or key never throws: the key comes back as "!key!".
 */
public final class Messages
{
    private static final String BUNDLE_NAME = "com.renrevik.registry.eclipse.util.messages"; //$NON-NLS-1$

    /**
     * Null when the bundle cannot be found; every lookup then returns the "!key!" marker.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = loadBundle();

    private Messages()
    {
    }

    private static ResourceBundle loadBundle()
    {
        try
        {
            return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), Messages.class.getClassLoader());
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    public static String getString(String key)
    {
        try
        {
            if (RESOURCE_BUNDLE != null)
            {
                return RESOURCE_BUNDLE.getString(key);
            }
        }
        catch (MissingResourceException e)
        {
            // falls through to the marker
        }
        return '!' + key + '!';
    }
}
