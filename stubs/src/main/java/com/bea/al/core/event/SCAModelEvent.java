// Stand-in for the maker's core library (com.bea.al.core.event): only the members this plug-in calls.
package com.bea.al.core.event;

import org.eclipse.core.resources.IProject;

/**
 * A change of one property of an SCA element (e.g. the target of a reference) in a composite of a
 * project's model. SyncPluginMgr.fireEvents writes such changes back to the project.
 */
public class SCAModelEvent
{
    public enum Type
    {
        Added,
        Removed,
        Updated
    }

    private final Type _type;
    private final Object _source;
    private final String _property;
    private final Object _oldValue;
    private final Object _newValue;
    private String _composite;
    private IProject _project;

    /**
     * @param source the IDE model object that changed (e.g. an ISCAReference)
     */
    public SCAModelEvent( Type type, Object source, String property, Object oldValue, Object newValue )
    {
        _type = type;
        _source = source;
        _property = property;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * The name of the composite the changed element is in.
     */
    public String getComposite()
    {
        return _composite;
    }

    public void setComposite( String composite )
    {
        _composite = composite;
    }

    public IProject getProject()
    {
        return _project;
    }

    public void setProject( IProject project )
    {
        _project = project;
    }

    @Override
    public String toString()
    {
        return _type + " " + _source + " " + _property + ": " + _oldValue + " -> " + _newValue;
    }
}
