// Stand-in for the maker's sync API (com.bea.sync.repmodel.types): only the members this plug-in calls.
package com.bea.sync.repmodel.types;

/**
 * Names of the repository metadata the sync tooling relies on.
 */
public final class RepModelTypes
{
    private RepModelTypes()
    {
    }

    /**
     * The relationship types the sync tooling creates and follows.
     */
    public enum RelationshipType
    {
        /** A model contains its services. */
        CONTAINS( "contains" ),
        /** An asset needs another one to work. */
        DEPENDS_ON( "depends on" );

        private final String _name;

        private RelationshipType( String name )
        {
            _name = name;
        }

        /**
         * The relationship type's name in the repository.
         */
        public String getName()
        {
            return _name;
        }
    }
}
