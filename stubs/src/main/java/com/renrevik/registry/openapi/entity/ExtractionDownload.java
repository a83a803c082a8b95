// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.entity;

import java.io.Serializable;

/** What an extraction of one asset hands out: the extraction and the asset's files. */
public class ExtractionDownload implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long _extractionID;
    private final long _assetID;
    private final FileInfo[] _files;

    public ExtractionDownload(long extractionID, long assetID, FileInfo[] files)
    {
        _extractionID = extractionID;
        _assetID = assetID;
        _files = files;
    }
}
