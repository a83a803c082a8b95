// Stand-in for the maker's core library (com.bea.al.core): only the members this plug-in calls.
package com.bea.al.core;

import com.bea.al.core.event.SCAModelEvent;
import com.bea.sync.model.SyncModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osoa.xmlns.sca.x10.CompositeDocument;

/**
 * The sync models of workspace projects. A project's model is made of its SCA composite files
 * (*.composite, outside derived and hidden folders).
 */
public final class SyncPluginMgr
{
    private static final String PLUGIN_ID = "com.bea.al.core";
    private static final String COMPOSITE_EXTENSION = "composite";

    private SyncPluginMgr()
    {
    }

    /**
     * True for an open project with at least one SCA composite file.
     */
    public static boolean isSamEnabledProject( IProject project ) throws CoreException
    {
        return project != null && project.isAccessible() && !findCompositeFiles( project ).isEmpty();
    }

    /**
     * The model read from the project's composite files, or null when the project has none. An empty
     * file (a composite not yet written) adds no composite; a file that is not a readable composite
     * gives CoreException.
     */
    public static SyncModel getSyncModelForProject( IProject project ) throws CoreException
    {
        if ( project == null || !project.isAccessible() )
        {
            return null;
        }
        List<IFile> files = findCompositeFiles( project );
        if ( files.isEmpty() )
        {
            return null;
        }
        SyncModel model = new SyncModel();
        for ( IFile file : files )
        {
            CompositeDocument document = readComposite( file );
            if ( document != null )
            {
                model.addComposite( document, file.getProjectRelativePath().toString() );
            }
        }
        return model;
    }

    /**
     * Writes the changes the events tell of back to the project: each composite named by an event is
     * saved from the model to the file it was read from (the event's project, else the given one). The
     * source (who changed the model) may be null. Failures are logged.
     */
    public static void fireEvents( List<SCAModelEvent> events, IProject project, Object source, SyncModel model )
    {
        if ( events == null || model == null )
        {
            return;
        }
        Map<IProject, Set<String>> changed = new LinkedHashMap<IProject, Set<String>>();
        for ( SCAModelEvent event : events )
        {
            IProject target = event.getProject() != null ? event.getProject() : project;
            if ( target != null && event.getComposite() != null )
            {
                changed.computeIfAbsent( target, p -> new LinkedHashSet<String>() ).add( event.getComposite() );
            }
        }
        for ( Map.Entry<IProject, Set<String>> entry : changed.entrySet() )
        {
            for ( String composite : entry.getValue() )
            {
                String path = model.getCompositeFile( composite );
                CompositeDocument document = model.getCompositeDocument( composite );
                if ( path == null || document == null )
                {
                    log( IStatus.WARNING, "The composite " + composite + " has no file in project "
                        + entry.getKey().getName() + "; its changes are not saved", null );
                    continue;
                }
                IFile file = entry.getKey().getFile( path );
                try
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    document.save( out, new XmlOptions().setCharacterEncoding( "UTF-8" ) );
                    if ( file.exists() )
                    {
                        file.setContents( new ByteArrayInputStream( out.toByteArray() ), IResource.FORCE | IResource.KEEP_HISTORY, null );
                    }
                    else
                    {
                        file.create( new ByteArrayInputStream( out.toByteArray() ), true, null );
                    }
                }
                catch ( IOException | CoreException e )
                {
                    log( IStatus.ERROR, "Cannot save the composite " + composite + " to " + file.getFullPath(), e );
                }
            }
        }
    }

    /**
     * The SCA composite files of a project, by path.
     */
    public static List<IFile> findCompositeFiles( IProject project ) throws CoreException
    {
        final List<IFile> files = new ArrayList<IFile>();
        project.accept( new IResourceProxyVisitor()
        {
            public boolean visit( IResourceProxy proxy )
            {
                if ( proxy.isDerived() || proxy.isTeamPrivateMember()
                    || ( proxy.getType() == IResource.FOLDER && proxy.getName().startsWith( "." ) ) )
                {
                    return false;
                }
                if ( proxy.getType() == IResource.FILE && proxy.getName().endsWith( "." + COMPOSITE_EXTENSION ) )
                {
                    files.add( (IFile) proxy.requestResource() );
                }
                return true;
            }
        }, IResource.NONE );
        files.sort( Comparator.comparing( f -> f.getProjectRelativePath().toString() ) );
        return files;
    }

    /**
     * Reads an SCA composite file; null for an empty one (only white space).
     */
    public static CompositeDocument readComposite( IFile file ) throws CoreException
    {
        try ( InputStream in = file.getContents() )
        {
            byte[] content = in.readAllBytes();
            if ( new String( content, StandardCharsets.ISO_8859_1 ).trim().isEmpty() )
            {
                return null;
            }
            return CompositeDocument.Factory.parse( new ByteArrayInputStream( content ) );
        }
        catch ( XmlException | IOException e )
        {
            throw new CoreException( new Status( IStatus.ERROR, PLUGIN_ID, "Cannot read the SCA composite "
                + file.getFullPath() + ": " + e.getMessage(), e ) );
        }
    }

    private static void log( int severity, String message, Throwable e )
    {
        Platform.getLog( SyncPluginMgr.class ).log( new Status( severity, PLUGIN_ID, message, e ) );
    }
}
