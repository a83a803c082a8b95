// Stand-in for the maker's sync API (com.bea.sync.common.report): only the members this plug-in calls.
package com.bea.sync.common.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What an operation did, item by item.
 */
public class StatusReport
{
    private final List<ReportItem> _items = new ArrayList<ReportItem>();

    public void add( ReportItem item )
    {
        _items.add( item );
    }

    public List<ReportItem> getItems()
    {
        return Collections.unmodifiableList( _items );
    }

    public boolean hasErrors()
    {
        for ( ReportItem item : _items )
        {
            if ( item.getType() == ReportItem.Type.ERROR )
            {
                return true;
            }
        }
        return false;
    }
}
