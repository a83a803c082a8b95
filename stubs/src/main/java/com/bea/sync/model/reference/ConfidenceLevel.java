// Stand-in for the maker's sync API (com.bea.sync.model.reference): only the members this plug-in calls.
package com.bea.sync.model.reference;

/**
 * How sure a match is, in percent (0 to 100).
 */
public class ConfidenceLevel
{
    private final int _value;

    public ConfidenceLevel( int value )
    {
        _value = Math.max( 0, Math.min( 100, value ) );
    }

    public int getValue()
    {
        return _value;
    }

    @Override
    public String toString()
    {
        return _value + "%";
    }
}
