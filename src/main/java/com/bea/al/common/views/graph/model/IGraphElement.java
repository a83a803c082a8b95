package com.bea.al.common.views.graph.model;

/**
 * Marker for the model objects of a graph (nodes and links).
 */
public interface IGraphElement
{
}
