// Stand-in for the maker's sync API (com.bea.sync.common.report): only the members this plug-in calls.
package com.bea.sync.common.report;

/**
 * One line of a status report.
 */
public class ReportItem
{
    public enum Type
    {
        INFO,
        WARNING,
        ERROR
    }

    private final Type _type;
    private final String _message;

    public ReportItem( Type type, String message )
    {
        _type = type;
        _message = message;
    }

    public Type getType()
    {
        return _type;
    }

    public String getMessage()
    {
        return _message;
    }

    @Override
    public String toString()
    {
        return _type + ": " + _message;
    }
}
