// Stand-in for the maker's sync API (com.bea.sync.repmodel.query): only the members this plug-in calls.
package com.bea.sync.repmodel.query;

/**
 * A condition on the categorizations of an asset. EQ: the asset carries the categorization or one nested
 * in it; NEQ: it does not; LIKE: it carries one whose name matches the value.
 */
public interface QueryCriteriaCategorizationTerm extends QueryCriteriaTerm
{
    /**
     * The name of the categorization type.
     */
    String getCategorizationTypeName();

    /**
     * The name of the categorization (the same as getValue()).
     */
    String getCategorizationName();

    public static class Factory
    {
        private Factory()
        {
        }

        public static QueryCriteriaCategorizationTerm newInstance( String categorizationTypeName,
            QueryCriteriaTerm.Operator op, String categorizationName )
        {
            if ( categorizationTypeName == null || op == null || categorizationName == null )
            {
                throw new IllegalArgumentException( "A categorization term needs a type, an operator and a name" );
            }
            return new CategorizationTerm( categorizationTypeName, op, categorizationName );
        }
    }

    static class CategorizationTerm implements QueryCriteriaCategorizationTerm
    {
        private static final long serialVersionUID = 1L;

        private final String _typeName;
        private final Operator _operator;
        private final String _name;

        CategorizationTerm( String typeName, Operator operator, String name )
        {
            _typeName = typeName;
            _operator = operator;
            _name = name;
        }

        public Key getKey()
        {
            return null;
        }

        public Operator getOperator()
        {
            return _operator;
        }

        public String getValue()
        {
            return _name;
        }

        public String getCategorizationTypeName()
        {
            return _typeName;
        }

        public String getCategorizationName()
        {
            return _name;
        }

        @Override
        public String toString()
        {
            return _typeName + " " + _operator + " \"" + _name + "\"";
        }
    }
}
