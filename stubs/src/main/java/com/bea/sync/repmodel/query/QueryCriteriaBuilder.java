// Stand-in for the maker's sync API (com.bea.sync.repmodel.query): only the members this plug-in calls.
package com.bea.sync.repmodel.query;

/**
 * What a query term may say about each field.
 */
public final class QueryCriteriaBuilder
{
    private QueryCriteriaBuilder()
    {
    }

    /**
     * The operators a term on this key may use: the source info is only compared whole; every other
     * field also takes LIKE.
     */
    public static QueryCriteriaTerm.Operator[] getSupportedOperators( QueryCriteriaTerm.Key key )
    {
        if ( key == QueryCriteriaTerm.Key.ENTITY_SOURCE_INFO )
        {
            return new QueryCriteriaTerm.Operator[] { QueryCriteriaTerm.Operator.EQ, QueryCriteriaTerm.Operator.NEQ };
        }
        return QueryCriteriaTerm.Operator.values();
    }
}
