/*
 * Top-level edit part for the graph view. It lazily builds a white, opaque root figure whose
 * GraphLayoutManager drives layout. After layout, it resets the editor's label layout manager and
 * passes the results to every GraphNodeEditPart child. Tracing and label property changes are
 * pushed to each child, and a label change also revalidates the root figure. Subclasses report
 * whether the model is ready and supply the contributer that adds nodes and edges to the layout
 * graph.
 */
package com.bea.al.common.views.graph.parts;

import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.layout.GraphLayoutManager;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.CompoundDirectedGraph;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;

public abstract class GraphModelPart extends AbstractGraphicalEditPart {
    protected Figure _figure = null;
    protected final IGraphEditor _graphEditor;

    public GraphModelPart(IGraphEditor graphEditor) {
        assert (graphEditor != null);
        _graphEditor = graphEditor;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
     */
    protected void createEditPolicies() {
        installEditPolicy("Snap Feedback", new SnapFeedbackPolicy());
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    protected IFigure createFigure() {
        // The figure is cached, so repeated calls return the same root with its single layout
        // manager.
        if (_figure == null) {
            _figure = new MainGraphFigure();
            _figure.setLayoutManager(new GraphLayoutManager(this, _graphEditor));
        }

        return _figure;
    }

    public boolean isSelectable() {
        return false;
    }

    public void applyGraphResults(CompoundDirectedGraph graph,
        Map<AbstractGraphicalEditPart,Object> partsToObjs) {
        // The reset happens before any child applies results, so all label placement in this pass
        // follows it.
        _graphEditor.getLabelLayoutManager().reset();

        List childParts = getChildren();

        // Apply the layout results to the child nodes
        for (int i = 0; i < childParts.size(); i++) {
            Object childPart = childParts.get(i);

            // Children that are not GraphNodeEditPart are skipped here.
            if (childPart instanceof GraphNodeEditPart) {
                GraphNodeEditPart onp = (GraphNodeEditPart) childPart;
                onp.applyGraphResults(graph, partsToObjs);
            }
        }
    }

    public void graphTracingPropertyUpdated(boolean tracingEnabled) {
        List childParts = getChildren();

        for (int i = 0; i < childParts.size(); i++) {
            Object childPart = childParts.get(i);

            // Unlike applyGraphResults, this expects every child to be a GraphNodeEditPart; the
            // cast below throws otherwise.
            assert (childPart instanceof GraphNodeEditPart);

            GraphNodeEditPart onp = (GraphNodeEditPart) childPart;
            onp.graphTracingPropertyUpdated(tracingEnabled);
        }
    }

    public void labelPropertyUpdated(boolean showLabel) {
        List childParts = getChildren();

        for (int i = 0; i < childParts.size(); i++) {
            Object childPart = childParts.get(i);

            assert (childPart instanceof GraphNodeEditPart);

            GraphNodeEditPart onp = (GraphNodeEditPart) childPart;
            onp.labelPropertyUpdated(showLabel);
        }

        // Invalidating and then validating the root figure makes its layout manager run again, so
        // the children's label changes are laid out.
        getFigure().invalidate();
        getFigure().validate();
    }

    public static class MainGraphFigure extends Figure {
        /**
         * The private constructor limits creation to the enclosing part. The figure starts at the
         * origin with 500 by 500 bounds.
         */
        private MainGraphFigure() {
            setBackgroundColor(ColorConstants.white);
            setOpaque(true);
            setBounds(new Rectangle(new Point(0, 0), new Dimension(500, 500)));
        }
    }

    public abstract boolean isModelReady();
    public abstract IGraphElementContributer getGraphElementContributer();
}
