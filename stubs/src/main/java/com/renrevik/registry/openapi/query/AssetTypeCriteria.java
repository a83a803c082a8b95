// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in and the
// repository server stand-in call.
package com.renrevik.registry.openapi.query;

import java.io.Serializable;

/** Criteria for asset types; the plug-in passes none (null), which selects every type. */
public class AssetTypeCriteria implements Serializable
{
    private static final long serialVersionUID = 1L;
}
