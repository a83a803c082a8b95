// Stand-in for the maker's IDE utility library (StringUtil): only the members this plug-in calls.
package com.bea.workshop.common.util;

public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * True for null or "". Blanks are not trimmed.
     */
    public static boolean isEmpty( String s )
    {
        return s == null || s.length() == 0;
    }
}
