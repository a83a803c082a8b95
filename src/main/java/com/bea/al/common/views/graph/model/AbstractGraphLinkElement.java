/*
 * Models a directed link between two graph nodes; creating one registers it with both endpoint
 * nodes.
 */
package com.bea.al.common.views.graph.model;

public abstract class AbstractGraphLinkElement implements IGraphElement {
    protected AbstractGraphNodeElement _sourceElement;
    protected AbstractGraphNodeElement _destinationElement;

    public AbstractGraphLinkElement(AbstractGraphNodeElement source,
        AbstractGraphNodeElement dest) {
        assert (source != null);
        assert (dest != null);

        _sourceElement = source;
        _destinationElement = dest;
        // The link adds itself to the source's outgoing list and the destination's incoming list,
        // so those lists include every link constructed.
        _sourceElement.addOutConnection(this);
        _destinationElement.addInConnection(this);
    }

    public AbstractGraphNodeElement getDestinationElement() {
        return _destinationElement;
    }

    public AbstractGraphNodeElement getSourceElement() {
        return _sourceElement;
    }
}
