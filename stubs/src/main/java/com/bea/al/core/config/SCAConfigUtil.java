// Stand-in for the maker's core library (com.bea.al.core.config): only the members this plug-in calls.
package com.bea.al.core.config;

import com.bea.al.core.SyncPluginMgr;
import com.bea.sync.model.SyncModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.osoa.xmlns.sca.x10.CompositeDocument;

/**
 * Keeps a sync model in line with the project it stands for.
 */
public final class SCAConfigUtil
{
    private SCAConfigUtil()
    {
    }

    /**
     * Ties each composite of the model to the project's composite file that defines it (found by
     * composite name), so that changes to the model are saved to the right files.
     */
    public static void updateSyncModelConfiguration( SyncModel model, IProject project ) throws CoreException
    {
        for ( IFile file : SyncPluginMgr.findCompositeFiles( project ) )
        {
            CompositeDocument document = SyncPluginMgr.readComposite( file );
            if ( document != null && model.getComposites().containsKey( document.getComposite().getName() ) )
            {
                model.setCompositeFile( document.getComposite().getName(), file.getProjectRelativePath().toString() );
            }
        }
    }
}
