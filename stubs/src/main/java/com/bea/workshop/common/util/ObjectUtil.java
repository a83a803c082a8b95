// Stand-in for the maker's IDE utility library (ObjectUtil): only the members this plug-in calls.
package com.bea.workshop.common.util;

public final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals non-null.
     */
    public static boolean areEqual( Object a, Object b )
    {
        return a == null ? b == null : a.equals( b );
    }
}
