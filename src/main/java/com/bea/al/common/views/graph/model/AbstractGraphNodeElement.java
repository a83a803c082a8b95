package com.bea.al.common.views.graph.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph node holding its parent and its incoming and outgoing links. Duplicates are kept.
 */
public abstract class AbstractGraphNodeElement implements IGraphElement {
    protected IGraphElement _parentElement;
    protected List<AbstractGraphLinkElement> _inConnections =
        new ArrayList<AbstractGraphLinkElement>();
    protected List<AbstractGraphLinkElement> _outConnection =
        new ArrayList<AbstractGraphLinkElement>();

    public AbstractGraphNodeElement(IGraphElement parent) {
        _parentElement = parent;
    }

    public IGraphElement getParent() {
        return _parentElement;
    }

    /**
     * Adds a link for which this node is the source.
     * @param connection the outgoing link for this node.
     */
    public void addOutConnection(AbstractGraphLinkElement connection) {
        if (connection == null) {
            throw new IllegalArgumentException("The link cannot be null");
        }

        _outConnection.add(connection);
    }

    /**
     * Adds a link for which this node is the target.
     * @param connection the incoming link for this node.
     */
    public void addInConnection(AbstractGraphLinkElement connection) {
        if (connection == null) {
            throw new IllegalArgumentException("The link cannot be null");
        }

        _inConnections.add(connection);
    }

    /**
     * Returns the links that have this node as their target.
     * @return the list of incoming links.
     */
    public List<AbstractGraphLinkElement> getInConnections() {
        // Returns the live list, not a copy, so changes made through it change this node.
        return _inConnections;
    }

    /**
     * Returns the links for which this node is the source.
     * @return the list of outgoing links.
     */
    public List<AbstractGraphLinkElement> getOutConnections() {
        // Returns the live list, not a copy, so changes made through it change this node.
        return _outConnection;
    }
}
