// Stand-in for the maker's sync API (com.bea.sync.repmodel.query): only the members this plug-in calls.
package com.bea.sync.repmodel.query;

/**
 * One condition on an asset field: key, operator, value. Keyword and categorization terms are terms of
 * their own kind and have no key.
 */
public interface QueryCriteriaTerm extends QueryCriteria
{
    /**
     * The asset fields a term can test.
     */
    public enum Key
    {
        NAME( "Name" ),
        VERSION( "Version" ),
        DESCRIPTION( "Description" ),
        NAMESPACE( "Namespace" ),
        UUID( "UUID" ),
        ASSET_TYPE( "Asset Type" ),
        ACTIVE_STATUS( "Active Status" ),
        REGISTRATION_STATUS( "Registration Status" ),
        /** "ALSync" for assets that come from a sync model, "" for the others. */
        ENTITY_SOURCE_INFO( "Source Info" );

        private final String _displayName;

        private Key( String displayName )
        {
            _displayName = displayName;
        }

        public String getDisplayName()
        {
            return _displayName;
        }
    }

    /**
     * EQ and NEQ compare ignoring case; LIKE matches a pattern ("*" or "%" any text, "?" or "_" one
     * character, case ignored) or, without wildcards, any value containing the text.
     */
    public enum Operator
    {
        EQ( "=" ),
        NEQ( "!=" ),
        LIKE( "like" );

        private final String _displayName;

        private Operator( String displayName )
        {
            _displayName = displayName;
        }

        public String getDisplayName()
        {
            return _displayName;
        }
    }

    /**
     * The two registration states a search can ask for: registered, or anything else.
     */
    public enum RegistrationStatus
    {
        REGISTERED( "Registered" ),
        UNREGISTERED( "Unregistered" );

        private final String _displayName;

        private RegistrationStatus( String displayName )
        {
            _displayName = displayName;
        }

        public String getDisplayName()
        {
            return _displayName;
        }
    }

    /**
     * The field tested, or null for keyword and categorization terms.
     */
    Key getKey();

    Operator getOperator();

    String getValue();

    public static class Factory
    {
        private Factory()
        {
        }

        public static QueryCriteriaTerm newInstance( Key key, Operator op, String value )
        {
            if ( key == null || op == null )
            {
                throw new IllegalArgumentException( "A query term needs a key and an operator" );
            }
            return new Term( key, op, value == null ? "" : value );
        }

        /**
         * REGISTERED: registration status = Registered; UNREGISTERED: registration status != Registered.
         */
        public static QueryCriteriaTerm newInstance( RegistrationStatus status )
        {
            return new Term( Key.REGISTRATION_STATUS, status == RegistrationStatus.REGISTERED ? Operator.EQ : Operator.NEQ,
                RegistrationStatus.REGISTERED.getDisplayName() );
        }
    }

    static class Term implements QueryCriteriaTerm
    {
        private static final long serialVersionUID = 1L;

        private final Key _key;
        private final Operator _operator;
        private final String _value;

        Term( Key key, Operator operator, String value )
        {
            _key = key;
            _operator = operator;
            _value = value;
        }

        public Key getKey()
        {
            return _key;
        }

        public Operator getOperator()
        {
            return _operator;
        }

        public String getValue()
        {
            return _value;
        }

        @Override
        public String toString()
        {
            return _key.getDisplayName() + " " + _operator + " \"" + _value + "\"";
        }
    }
}
