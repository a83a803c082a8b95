package com.renrevik.registry.eclipse.monitoring.preferences;

import com.bea.workshop.common.util.ResourceLoader;

/**
 * Externalized strings of this package, read from Messages.properties beside this class.
 * A missing bundle or key never throws: the key comes back as "!key!".
 */
public final class Messages
{
    private static final ResourceLoader LOADER = new ResourceLoader(Messages.class);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        return LOADER.resource(key);
    }
}
