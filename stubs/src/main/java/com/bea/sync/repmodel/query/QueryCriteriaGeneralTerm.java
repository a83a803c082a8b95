// Stand-in for the maker's sync API (com.bea.sync.repmodel.query): only the members this plug-in calls.
package com.bea.sync.repmodel.query;

/**
 * A keyword search: every word must occur in the asset's name or description (case ignored).
 */
public interface QueryCriteriaGeneralTerm extends QueryCriteriaTerm
{
    public static class Factory
    {
        private Factory()
        {
        }

        public static QueryCriteriaGeneralTerm newInstance( String keywords )
        {
            return new GeneralTerm( keywords == null ? "" : keywords.trim() );
        }
    }

    static class GeneralTerm implements QueryCriteriaGeneralTerm
    {
        private static final long serialVersionUID = 1L;

        private final String _keywords;

        GeneralTerm( String keywords )
        {
            _keywords = keywords;
        }

        public Key getKey()
        {
            return null;
        }

        public Operator getOperator()
        {
            return Operator.LIKE;
        }

        /**
         * The keywords, separated by blanks.
         */
        public String getValue()
        {
            return _keywords;
        }

        @Override
        public String toString()
        {
            return "keywords \"" + _keywords + "\"";
        }
    }
}
