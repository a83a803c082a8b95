// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** A file uploaded to an asset that the submitter has not accepted yet. */
public class SubmissionFileInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _fileName;
    private final long _size;

    public SubmissionFileInfo(String fileName, long size)
    {
        _fileName = fileName;
        _size = size;
    }
}
