// Stand-in for the maker's sync API (com.bea.sync.plugin.aler30): only the members this plug-in calls.
package com.bea.sync.plugin.aler30;

import com.bea.sync.api.Endpoint;
import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.model.SyncModel;
import com.bea.sync.plugin.aler30.read.ALERModelIdentifier;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.sync.repmodel.entity.RelationshipEntity;
import com.bea.sync.repmodel.entity.RelationshipTypeEntity;
import com.bea.sync.repmodel.query.QueryCriteria;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.sync.repmodel.rep.RepositoryReadInterface;
import com.bea.sync.repmodel.rep.RepositoryTypes;
import com.bea.sync.submit.SubmitException;
import com.bea.sync.submit.SyncModelSpec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.xmlbeans.XmlException;

import stubs.repository.RepositoryClient;
import stubs.repository.RepositoryErrors;

/**
 * The endpoint of a repository (3.0 API). It talks to the repository server (stand-in:
 * stubs.repository.RepositoryServer) at the configured URL: connectToRepository logs in and keeps the
 * session token that every later call sends. An unreachable server gives ConnectionException; errors
 * of the server arrive as RepositoryException (or SubmitException).
 */
public class ALER30Endpoint implements Endpoint
{
    private ALERConfiguration _config;
    private volatile String _token;
    private final RepositoryReadInterface _readInterface = new ReadInterface();

    /**
     * Takes the URL, user and password to connect with; an endpoint that was connected is disconnected
     * from its session first (locally).
     */
    public void configure( ALERConfiguration config ) throws InternalFailureException
    {
        if ( config == null || config.getUrl() == null )
        {
            throw new InternalFailureException( "The repository configuration has no URL" );
        }
        try
        {
            new URL( config.getUrl() );
        }
        catch ( MalformedURLException e )
        {
            throw new InternalFailureException( "Invalid repository URL " + config.getUrl(), e );
        }
        _config = config;
        _token = null;
    }

    /**
     * Logs in with the configured user and password. Wrong credentials give RepositoryException
     * (INVALID_CREDENTIALS).
     */
    public void connectToRepository() throws ConnectionException, RepositoryException
    {
        if ( _config == null )
        {
            throw new RepositoryException( RepositoryErrors.GENERAL, "The endpoint is not configured" );
        }
        Object token;
        try
        {
            token = send( "syncLogin", _config.getUser(), _config.getPassword() );
        }
        catch ( ConnectionException | RepositoryException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new RepositoryException( RepositoryErrors.GENERAL, String.valueOf( e.getMessage() ) );
        }
        _token = (String) token;
    }

    /**
     * Ends the session. A server that cannot be reached any more ends nothing, but the endpoint is
     * disconnected all the same.
     */
    public void disconnectFromRepository() throws RepositoryException
    {
        String token = _token;
        _token = null;
        if ( token == null )
        {
            return;
        }
        try
        {
            send( "syncLogout", token );
        }
        catch ( ConnectionException e )
        {
            // The session ends with the server.
        }
        catch ( RepositoryException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new RepositoryException( RepositoryErrors.GENERAL, String.valueOf( e.getMessage() ) );
        }
    }

    public boolean isConnected()
    {
        return _token != null;
    }

    public RepositoryReadInterface getRepositoryReadInterface()
    {
        return _readInterface;
    }

    /**
     * The repository's current asset, categorization and relationship types.
     */
    public RepositoryTypes getRepositoryTypes() throws InternalFailureException, ConnectionException
    {
        return (RepositoryTypes) call( "syncGetRepositoryTypes" );
    }

    /**
     * The assets that meet the criteria, evaluated by the repository, ordered by name.
     */
    public AssetEntity[] queryAssets( QueryCriteria criteria ) throws InternalFailureException, ConnectionException
    {
        return (AssetEntity[]) call( "syncQueryAssets", criteria );
    }

    /**
     * The model kept for a model asset.
     */
    public SyncModel read( ALERModelIdentifier identifier ) throws InternalFailureException, ConnectionException
    {
        String xml = (String) call( "syncReadModel", identifier.getAssetID() );
        try
        {
            return SyncModel.fromXml( xml );
        }
        catch ( XmlException e )
        {
            throw new InternalFailureException( "The repository sent an unreadable model for " + identifier, e );
        }
    }

    /**
     * Submits a model: the repository keeps it as a model asset with one asset per composite service.
     * The answer holds the stored name, version and UUID. The repository refuses with SubmitException
     * 50001 (a first submission names an existing model), 50002 (the model cannot be replaced) or 50003
     * (the model submitted before is gone).
     */
    public SyncModelSpec submit( SyncModel model, SyncModelSpec spec, SCMSpec scm )
        throws InternalFailureException, ConnectionException, SubmitException
    {
        try
        {
            return (SyncModelSpec) send( "syncSubmit", token(), model.toXml(), spec, scm );
        }
        catch ( InternalFailureException | ConnectionException | SubmitException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new InternalFailureException( "The submission failed: " + e.getMessage(), e );
        }
    }

    /**
     * Calls a repository operation with the session token and these arguments (for the helpers of this
     * API). Errors of the server other than RepositoryException are given as InternalFailureException.
     */
    public Object call( String op, Object... args ) throws ConnectionException, InternalFailureException
    {
        Object[] withToken = new Object[args.length + 1];
        withToken[0] = token();
        System.arraycopy( args, 0, withToken, 1, args.length );
        try
        {
            return send( op, withToken );
        }
        catch ( ConnectionException | InternalFailureException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new InternalFailureException( "Repository operation " + op + " failed: " + e.getMessage(), e );
        }
    }

    /**
     * Like call, for the operations that may only fail with ConnectionException or RepositoryException.
     */
    private Object callForRepository( String op, Object... args ) throws ConnectionException, RepositoryException
    {
        try
        {
            return call( op, args );
        }
        catch ( RepositoryException e )
        {
            throw e;
        }
        catch ( InternalFailureException e )
        {
            throw new RepositoryException( RepositoryErrors.GENERAL, String.valueOf( e.getMessage() ) );
        }
    }

    private String token() throws ConnectionException
    {
        String token = _token;
        if ( token == null )
        {
            throw new ConnectionException( "Not connected to the repository" );
        }
        return token;
    }

    private Object send( String op, Object... args ) throws Exception
    {
        String url = _config.getUrl();
        try
        {
            return RepositoryClient.call( url, op, args );
        }
        catch ( IOException e )
        {
            throw new ConnectionException( "Cannot reach the repository at " + url + ": " + e.getMessage(), e );
        }
    }

    private class ReadInterface implements RepositoryReadInterface
    {
        public ProjectEntity[] getUserProjects() throws ConnectionException, RepositoryException
        {
            return (ProjectEntity[]) callForRepository( "syncGetUserProjects" );
        }

        public ProjectEntity[] getAllProjects() throws ConnectionException, InternalFailureException
        {
            return (ProjectEntity[]) call( "syncGetAllProjects" );
        }

        public AssetEntity[] getProjectAssets( ProjectEntity project ) throws ConnectionException, InternalFailureException
        {
            return (AssetEntity[]) call( "syncGetProjectAssets", project.getID() );
        }

        public RelationshipEntity[] getRelationships( AssetEntity asset ) throws ConnectionException, InternalFailureException
        {
            return (RelationshipEntity[]) call( "syncGetRelationships", asset.getID(), 0L, null );
        }

        public RelationshipEntity[] getRelationships( AssetEntity asset, RelationshipTypeEntity type,
            RelationshipEntity.Direction direction ) throws ConnectionException, InternalFailureException
        {
            return (RelationshipEntity[]) call( "syncGetRelationships", asset.getID(), type.getID(),
                direction == null ? null : direction.name() );
        }

        @SuppressWarnings( "unchecked" )
        public Set<SCMSpec> getExternalArtifactStores() throws ConnectionException, RepositoryException
        {
            return (Set<SCMSpec>) callForRepository( "syncGetExternalArtifactStores" );
        }
    }
}
