// Stand-in for the maker's sync API (com.bea.sync.common.scm): only the members this plug-in calls.
package com.bea.sync.common.scm;

import java.io.Serializable;
import java.util.Objects;

/**
 * An artifact store (SCM) where submitted files are kept: its name, host, base path and download URI,
 * and the path of one project in it. Equal when name, host, base path and download URI are.
 */
public class SCMSpec implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _name;
    private final String _host;
    private final String _basePath;
    private final String _downloadURI;
    private String _projectPath;

    public SCMSpec( String name, String host, String basePath, String downloadURI )
    {
        _name = name;
        _host = host;
        _basePath = basePath;
        _downloadURI = downloadURI;
    }

    /**
     * The repository itself as the store: the files are kept with the assets. Its name is empty, so it
     * is never taken for an external store.
     */
    public static SCMSpec getLocalSCMSpec()
    {
        return new SCMSpec( "", null, null, null );
    }

    /**
     * True for the repository's own store (see getLocalSCMSpec).
     */
    public boolean isLocal()
    {
        return _name == null || _name.isEmpty();
    }

    public String getName()
    {
        return _name;
    }

    public String getHost()
    {
        return _host;
    }

    public String getBasePath()
    {
        return _basePath;
    }

    /**
     * The URI files are downloaded from, or null.
     */
    public String getDownloadURI()
    {
        return _downloadURI;
    }

    public String getProjectPath()
    {
        return _projectPath;
    }

    public void setProjectPath( String projectPath )
    {
        _projectPath = projectPath;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( !( o instanceof SCMSpec ) )
        {
            return false;
        }
        SCMSpec other = (SCMSpec) o;
        return Objects.equals( _name, other._name ) && Objects.equals( _host, other._host )
            && Objects.equals( _basePath, other._basePath ) && Objects.equals( _downloadURI, other._downloadURI );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( _name, _host, _basePath, _downloadURI );
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
