// Stand-in for the maker's core library (com.bea.al.core.model): only the members this plug-in calls.
package com.bea.al.core.model;

import java.util.ArrayList;
import java.util.List;

import org.osoa.xmlns.sca.x10.Reference;

/**
 * Turns SCA elements of a sync model into the IDE's model objects.
 */
public final class ModelConversionUtil
{
    private ModelConversionUtil()
    {
    }

    /**
     * The reference as an IDE model object; it edits the given reference itself.
     */
    public static ISCAReference convertToSCAObject( Reference reference )
    {
        return new SCAReference( reference );
    }

    private static class SCAReference implements ISCAReference
    {
        private final Reference _reference;

        SCAReference( Reference reference )
        {
            _reference = reference;
        }

        public String getName()
        {
            return _reference.getName();
        }

        public void removeAllTargets()
        {
            if ( _reference.isSetTarget() )
            {
                _reference.unsetTarget();
            }
        }

        @SuppressWarnings( "unchecked" )
        public void addTarget( String target )
        {
            List<Object> targets = new ArrayList<Object>();
            if ( _reference.isSetTarget() )
            {
                targets.addAll( _reference.getTarget() );
            }
            if ( !targets.contains( target ) )
            {
                targets.add( target );
            }
            _reference.setTarget( targets );
        }

        @Override
        public String toString()
        {
            return "reference " + getName();
        }
    }
}
