// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30.download): only the members this plug-in calls.
package com.bea.sync.plugin.aler30.download;

import com.bea.sync.common.report.ReportItem;
import com.bea.sync.common.report.StatusReport;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.repmodel.artifact.Artifact;
import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.download.DownloadReportItem;
import com.bea.sync.repmodel.download.RepositoryDownloadable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads repository artifacts into a folder: each file goes to the folder plus the artifact's relative
 * URI (or its name). An existing file is overwritten or skipped, as asked. The repository then records
 * the download as an extraction of the assets for the downloadable's project, and subscribes the user to
 * the assets when the downloadable asks for it. The report has one item per artifact (and nothing else).
 */
public class ALERArtifactDownloader
{
    private final ALER30Endpoint _endpoint;
    private final String _basePath;
    private final boolean _overwriteExistingFiles;

    /**
     * @param basePath the absolute path of the folder to download into
     */
    public ALERArtifactDownloader( ALER30Endpoint endpoint, String basePath, boolean overwriteExistingFiles )
    {
        _endpoint = endpoint;
        _basePath = basePath;
        _overwriteExistingFiles = overwriteExistingFiles;
    }

    public StatusReport download( RepositoryDownloadable downloadable ) throws ConnectionException, InternalFailureException
    {
        StatusReport report = new StatusReport();
        Path base = new File( _basePath ).toPath().toAbsolutePath().normalize();
        Set<Long> extracted = new LinkedHashSet<Long>();
        Set<Long> assets = new LinkedHashSet<Long>();

        List<RepositoryArtifact> artifacts = new ArrayList<RepositoryArtifact>( downloadable.getArtifacts() );
        artifacts.sort( Comparator.comparing( RepositoryArtifact::getAssetName ).thenComparing( RepositoryArtifact::getName ) );
        for ( RepositoryArtifact artifact : artifacts )
        {
            assets.add( artifact.getAssetID() );
            String what = artifact.getName() + " of " + artifact.getAssetName();
            if ( artifact.getDownloadableState() != Artifact.DownloadableState.DOWNLOADABLE )
            {
                String where = artifact.getDownloadURI() == null ? "" : " (it is at " + artifact.getDownloadURI() + ")";
                report.add( new DownloadReportItem( ReportItem.Type.WARNING, artifact.getName() + " cannot be downloaded",
                    what + " is kept outside the repository and was not downloaded" + where + "." ) );
                continue;
            }
            String relative = artifact.getRelativeURI() == null || artifact.getRelativeURI().isEmpty() ? artifact.getName()
                : artifact.getRelativeURI();
            Path target = base.resolve( relative ).normalize();
            if ( !target.startsWith( base ) || target.equals( base ) )
            {
                report.add( new DownloadReportItem( ReportItem.Type.ERROR, artifact.getName() + " has an invalid path",
                    what + " would go to " + target + ", outside " + base + "; it was not downloaded." ) );
                continue;
            }
            if ( Files.exists( target ) && !_overwriteExistingFiles )
            {
                report.add( new DownloadReportItem( ReportItem.Type.INFO, artifact.getName() + " skipped",
                    what + " was not downloaded: " + target + " exists and is kept." ) );
                continue;
            }
            byte[] content = (byte[]) _endpoint.call( "syncReadArtifact", artifact.getID() );
            try
            {
                Files.createDirectories( target.getParent() );
                Files.write( target, content );
            }
            catch ( IOException e )
            {
                report.add( new DownloadReportItem( ReportItem.Type.ERROR, artifact.getName() + " could not be written",
                    what + " could not be written to " + target + ": " + e ) );
                continue;
            }
            extracted.add( artifact.getAssetID() );
            report.add( new DownloadReportItem( ReportItem.Type.INFO, artifact.getName() + " downloaded",
                what + " was downloaded to " + target + " (" + content.length + " bytes)." ) );
        }

        long projectID = downloadable.getProject() == null ? -1 : downloadable.getProject().getID();
        long[] subscribe = downloadable.isSubscribeAll() ? toArray( assets ) : new long[0];
        if ( ( projectID > 0 && !extracted.isEmpty() ) || subscribe.length > 0 )
        {
            _endpoint.call( "syncRecordDownload", projectID, toArray( extracted ), subscribe );
        }
        return report;
    }

    private static long[] toArray( Set<Long> ids )
    {
        long[] array = new long[ids.size()];
        int i = 0;
        for ( Long id : ids )
        {
            array[i++] = id;
        }
        return array;
    }
}
