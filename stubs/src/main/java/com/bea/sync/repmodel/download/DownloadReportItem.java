// Stand-in for the maker's sync API (com.bea.sync.repmodel.download): only the members this plug-in calls.
package com.bea.sync.repmodel.download;

import com.bea.sync.common.report.ReportItem;

/**
 * The report line of one downloaded (or skipped) artifact, with a longer form naming the asset and file.
 */
public class DownloadReportItem extends ReportItem
{
    private final String _verboseMessage;

    public DownloadReportItem( Type type, String message, String verboseMessage )
    {
        super( type, message );
        _verboseMessage = verboseMessage;
    }

    public String getVerboseMessage()
    {
        return _verboseMessage;
    }
}
