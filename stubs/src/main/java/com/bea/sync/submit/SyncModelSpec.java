// Stand-in for the maker's sync API (com.bea.sync.submit): only the members this plug-in calls.
package com.bea.sync.submit;

import com.bea.sync.repmodel.entity.ProjectEntity;

import java.io.Serializable;
import java.util.UUID;

/**
 * How a model is submitted: its name and namespace, the business project it belongs to, a comment, and,
 * when it was submitted before, its version and UUID. The submit answers with the stored name, version
 * and UUID.
 */
public class SyncModelSpec implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _modelName;
    private final String _modelNamespace;
    private ProjectEntity _businessProject;
    private String _submissionComment;
    private String _modelVersion;
    private String _modelUUID;

    public SyncModelSpec( String modelName, String modelNamespace )
    {
        _modelName = modelName;
        _modelNamespace = modelNamespace;
    }

    public String getModelName()
    {
        return _modelName;
    }

    public String getModelNamespace()
    {
        return _modelNamespace;
    }

    public ProjectEntity getBusinessProject()
    {
        return _businessProject;
    }

    public void setBusinessProject( ProjectEntity businessProject )
    {
        _businessProject = businessProject;
    }

    public String getSubmissionComment()
    {
        return _submissionComment;
    }

    public void setSubmissionComment( String submissionComment )
    {
        _submissionComment = submissionComment;
    }

    public String getModelVersion()
    {
        return _modelVersion;
    }

    public void setModelVersion( String modelVersion )
    {
        _modelVersion = modelVersion;
    }

    /**
     * The UUID of the model, or null when it is not known (first submission) or not a UUID.
     */
    public UUID getModelUUID()
    {
        try
        {
            return _modelUUID == null ? null : UUID.fromString( _modelUUID );
        }
        catch ( IllegalArgumentException e )
        {
            return null;
        }
    }

    public void setModelUUID( String modelUUID )
    {
        _modelUUID = modelUUID;
    }
}
