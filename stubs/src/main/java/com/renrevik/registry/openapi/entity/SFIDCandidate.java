// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/**
 * A file a project uses, identified by its fingerprint (SFID), for the registry's usage detection.
 */
public class SFIDCandidate implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String _filepath;
    private long _generatedByID;
    private String _hostIP;
    private String _hostname;
    private String _sfid;
    private String _sfidAlgorithm;
    private String _source;
    private SFIDAttribute[] _attributes;

    public SFIDCandidate()
    {
    }

    public String getFilepath()
    {
        return _filepath;
    }

    public void setFilepath(String filepath)
    {
        _filepath = filepath;
    }

    /** The id of the registry user who uses the file. */
    public long getGeneratedByID()
    {
        return _generatedByID;
    }

    public void setGeneratedByID(long generatedByID)
    {
        _generatedByID = generatedByID;
    }

    public void setHostIP(String hostIP)
    {
        _hostIP = hostIP;
    }

    public void setHostname(String hostname)
    {
        _hostname = hostname;
    }

    public String getSFID()
    {
        return _sfid;
    }

    public void setSFID(String sfid)
    {
        _sfid = sfid;
    }

    /** null for the registry's own algorithm. */
    public String getSFIDAlgorithm()
    {
        return _sfidAlgorithm;
    }

    public void setSFIDAlgorithm(String sfidAlgorithm)
    {
        _sfidAlgorithm = sfidAlgorithm;
    }

    public void setSource(String source)
    {
        _source = source;
    }

    public void setAttributes(SFIDAttribute[] attributes)
    {
        _attributes = attributes;
    }
}
