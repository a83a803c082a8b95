// Stand-in for the maker's sync API (com.bea.sync.repmodel.query): only the members this plug-in calls.
package com.bea.sync.repmodel.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Criteria joined by AND or OR. An empty group matches every asset.
 */
public interface QueryCriteriaGroup extends QueryCriteria
{
    public enum Qualifier
    {
        AND,
        OR
    }

    List<QueryCriteria> getCriteria();

    Qualifier getQualifier();

    public static class Factory
    {
        private Factory()
        {
        }

        public static QueryCriteriaGroup newInstance( List<? extends QueryCriteria> parts, Qualifier qualifier )
        {
            if ( qualifier == null )
            {
                throw new IllegalArgumentException( "A criteria group needs a qualifier" );
            }
            return new Group( parts == null ? new ArrayList<QueryCriteria>() : new ArrayList<QueryCriteria>( parts ), qualifier );
        }
    }

    static class Group implements QueryCriteriaGroup
    {
        private static final long serialVersionUID = 1L;

        private final ArrayList<QueryCriteria> _parts;
        private final Qualifier _qualifier;

        Group( ArrayList<QueryCriteria> parts, Qualifier qualifier )
        {
            _parts = parts;
            _qualifier = qualifier;
        }

        public List<QueryCriteria> getCriteria()
        {
            return Collections.unmodifiableList( _parts );
        }

        public Qualifier getQualifier()
        {
            return _qualifier;
        }

        @Override
        public String toString()
        {
            return _qualifier + _parts.toString();
        }
    }
}
