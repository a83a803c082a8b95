// Stand-in for the maker's product-location library (com.bea.al.lib): only the members this plug-in calls.
package com.bea.al.lib;

import java.io.File;

/**
 * Tells where an installed server product lives. This stand-in knows one home folder, given by
 * the system property <code>al.product.home</code> or else the environment variable
 * <code>AL_PRODUCT_HOME</code>.
 */
public class Activator
{
    private static final Activator _default = new Activator();

    public static Activator getDefault()
    {
        return _default;
    }

    /**
     * The absolute path of the home folder, whatever the product, version and component, or
     * null when no folder is set or the folder does not exist.
     */
    public String getBEAHomeForProduct( String product, String version, String component )
    {
        String home = System.getProperty( "al.product.home" );

        if ( home == null || home.length() == 0 )
        {
            home = System.getenv( "AL_PRODUCT_HOME" );
        }

        if ( home == null || home.length() == 0 )
        {
            return null;
        }

        final File folder = new File( home );

        return folder.isDirectory() ? folder.getAbsolutePath() : null;
    }
}
