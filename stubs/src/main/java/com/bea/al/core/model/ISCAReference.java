// Stand-in for the maker's core library (com.bea.al.core.model): only the members this plug-in calls.
package com.bea.al.core.model;

/**
 * An SCA reference of a project's model, as the IDE edits it.
 */
public interface ISCAReference
{
    String getName();

    void removeAllTargets();

    /**
     * Adds a target ("namespace/name" of a service) to the reference.
     */
    void addTarget( String target );
}
