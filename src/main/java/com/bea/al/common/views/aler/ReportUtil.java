package com.bea.al.common.views.aler;

import com.bea.sync.common.report.ReportItem;
import com.bea.sync.repmodel.download.DownloadReportItem;

import java.util.List;

public class ReportUtil
{
	private ReportUtil() {}

	/**
	 * Simple log formatter. Used to log, in detail, the reports obtained from a call to WLAL's
	 * Sync libs. 
	 * 
	 * @param items
	 */
	public static final String getDetailsReport( List<ReportItem> items )
	{
		// Null or empty input gives "", so callers can log the result unconditionally.
		if ((items == null) || items.size() == 0)
		{
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (ReportItem item : items)
		{
			// Each item is followed by a blank line to keep entries apart in the log.
			sb.append(item.getType()).append(": ").append(item.getMessage()).append("\n\n");
		}
		return sb.toString();
	}

	/**
	 * Simple log formatter. Used to log, in detail, the reports obtained from a call to WLAL's
	 * Sync libs. Applies getVerboseMessage if ReportItem is actually a DownloadReportItem. 
	 * 
	 * @param items
	 */
	public static final String getFullDetailsReport(List<ReportItem> items)
	{
        if ((items == null) || items.size() == 0)
		{
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (ReportItem item : items) 
        {
            // Download items are written as their verbose message alone, without the type prefix.
            if (item instanceof DownloadReportItem) 
            {
            	DownloadReportItem dri = (DownloadReportItem) item;
            	sb.append(dri.getVerboseMessage()).append("\n\n");
            }
            else
            {
                sb.append(item.getType()).append(": ").append(item.getMessage()).append("\n\n");
            }
        }
        
        return sb.toString();

    }

}
