package com.bea.al.common.views.graph.parts;

/**
 * An empty package-private class that declares no fields or methods.
 */
class GraphModelPart$1 {
}
