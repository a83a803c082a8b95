// Stand-in for the maker's sync API (com.bea.sync.model.reference): only the members this plug-in calls.
package com.bea.sync.model.reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The matches found for something, each with its confidence level, in the order they were added.
 * Matches are told apart by identity.
 */
public class MatchResults<T> implements Iterable<T>
{
    private final List<T> _matches = new ArrayList<T>();
    private final Map<T, ConfidenceLevel> _confidence = new IdentityHashMap<T, ConfidenceLevel>();

    public void add( T match, ConfidenceLevel confidence )
    {
        if ( !_confidence.containsKey( match ) )
        {
            _matches.add( match );
        }
        _confidence.put( match, confidence );
    }

    public int size()
    {
        return _matches.size();
    }

    public List<T> getAll()
    {
        return Collections.unmodifiableList( _matches );
    }

    /**
     * The confidence of a match, or null for something that is not one of the matches.
     */
    public ConfidenceLevel getConfidenceLevel( T match )
    {
        return _confidence.get( match );
    }

    public Iterator<T> iterator()
    {
        return getAll().iterator();
    }
}
