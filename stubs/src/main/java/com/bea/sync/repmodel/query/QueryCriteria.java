// Stand-in for the maker's sync API (com.bea.sync.repmodel.query): only the members this plug-in calls.
package com.bea.sync.repmodel.query;

import java.io.Serializable;

/**
 * Any part of an asset query. Criteria travel to the repository server, which evaluates them.
 */
public interface QueryCriteria extends Serializable
{
}
