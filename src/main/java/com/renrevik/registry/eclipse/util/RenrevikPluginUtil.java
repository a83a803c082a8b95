package com.renrevik.registry.eclipse.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * Utility functions for the Renrevik Registry Eclipse plugins
 * 
 *
 */
public class RenrevikPluginUtil {
	/**
	 * Class instantiation is not allowed
	 */
	private RenrevikPluginUtil() {
	}

	/**
	 * Any Throwable from the lookup is printed, and the option is reported as false.
	 */
	public static boolean getDebugOptionBoolean(String pOption) {
		boolean lRet = false;
		try {
			// A missing option gives null, which becomes false; only "true", in any case, gives
			// true.
			lRet = Boolean.valueOf(Platform.getDebugOption(pOption));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return lRet;
	}
	

    /**
     * Write trace info to System.err if the given trace option is enabled. 
     * Trace options are defined in the .options file, and are specified with 
     * their full names, e.g. "com.renrevik.registry.client/showSelectPanel" 
     * 
     * @param pPlugin
     * @param pOption - Trace Option
     * @param pMsg - Trace Message to Display
     */
    public static void trace(Plugin pPlugin, String pOption, String pMsg) {
        // For example, bundle "x" and option "y" give "x/y".
        String lOption = pPlugin.getBundle().getSymbolicName() + "/" + pOption;
        if (getDebugOptionBoolean(lOption))
            System.err.println(pMsg);
    }

}
