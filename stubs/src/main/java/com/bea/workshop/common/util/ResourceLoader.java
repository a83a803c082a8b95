// Stand-in for the maker's IDE utility library (ResourceLoader): only the members this plug-in calls.
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Text of one class, read from the properties bundle named after the class, i.e.
 * <code>&lt;package&gt;/&lt;SimpleName&gt;.properties</code> next to it (an inner class uses
 * <code>Outer$Inner</code>), through the owner's class loader. It never throws: a missing bundle
 * or key gives <code>!key!</code>.
 */
public class ResourceLoader
{
    private final ResourceBundle _bundle;

    public ResourceLoader( Class<?> owner )
    {
        ResourceBundle bundle;

        try
        {
            bundle = ResourceBundle.getBundle( owner.getName(), Locale.getDefault(), owner.getClassLoader() );
        }
        catch ( MissingResourceException x )
        {
            bundle = null;
        }

        _bundle = bundle;
    }

    public String resource( String key )
    {
        if ( _bundle == null || key == null )
        {
            return "!" + key + "!";
        }

        try
        {
            return _bundle.getString( key );
        }
        catch ( MissingResourceException x )
        {
            return "!" + key + "!";
        }
    }

    /**
     * The text of key with {0}, {1}... replaced by args, as java.text.MessageFormat does.
     */
    public String resource( String key, Object... args )
    {
        final String pattern = resource( key );

        try
        {
            return MessageFormat.format( pattern, args );
        }
        catch ( IllegalArgumentException x )
        {
            // A text that is not a valid pattern is shown as written.
            return pattern;
        }
    }
}
