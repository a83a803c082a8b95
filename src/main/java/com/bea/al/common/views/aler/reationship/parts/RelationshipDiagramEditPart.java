package com.bea.al.common.views.aler.reationship.parts;

import com.bea.al.common.views.aler.AlerRelationshipsView;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The contents of the relationships diagram. Top to bottom: a row with the upstream relationship
 * groups, the selected asset, and a row with the downstream groups. Each row is centred, so the
 * links run downwards as the view's vertical link-label layout expects.
 */
public class RelationshipDiagramEditPart extends AbstractGraphicalEditPart
{
    /**
     * Distance of the diagram from the origin. It also keeps link end points off x = 0 and y = 0,
     * where AssetRelationFigure does not lay out its role labels.
     */
    private static final int MARGIN = 20;
    private static final int ROW_GAP = 80;
    private static final int COLUMN_GAP = 40;

    private final AlerRelationshipsView _view;

    public RelationshipDiagramEditPart(AlerRelationshipsView view)
    {
        _view = view;
    }

    private RelationshipModel getRelationshipModel()
    {
        return (RelationshipModel) getModel();
    }

    @Override
    protected IFigure createFigure()
    {
        FreeformLayer layer = new FreeformLayer();
        layer.setLayoutManager(new FreeformLayout());
        return layer;
    }

    /**
     * The diagram is read-only: no edit policies.
     */
    @Override
    protected void createEditPolicies()
    {
    }

    /**
     * Upstream groups, then the selected asset, then downstream groups; layoutChildren relies on
     * this order.
     */
    @Override
    protected List getModelChildren()
    {
        RelationshipModel model = getRelationshipModel();
        List<Object> children = new ArrayList<Object>();
        children.addAll(model.getUpstreamRelationshipGroups());
        children.add(model.getSelectedAsset());
        children.addAll(model.getDownstreamRelationshipGroups());
        return children;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        layoutChildren();
    }

    /**
     * The role labels of the links live in the view's link-label layer, outside the link figures,
     * so they are removed with the diagram they belong to.
     */
    @Override
    public void deactivate()
    {
        super.deactivate();
        FreeformLayer labelLayer = _view.getLinkLabelLayer();
        if (labelLayer != null)
        {
            labelLayer.removeAll();
        }
        _view.getLabelLayoutManager().reset();
    }

    /**
     * Places every child figure at its preferred size.
     */
    private void layoutChildren()
    {
        List children = getChildren();
        int upstreamCount = getRelationshipModel().getUpstreamRelationshipGroups().size();
        if (children.size() <= upstreamCount)
        {
            return;
        }
        List upstream = children.subList(0, upstreamCount);
        List asset = children.subList(upstreamCount, upstreamCount + 1);
        List downstream = children.subList(upstreamCount + 1, children.size());

        int width = Math.max(rowWidth(upstream), Math.max(rowWidth(asset), rowWidth(downstream)));

        int y = MARGIN;
        if (!upstream.isEmpty())
        {
            // Upstream groups are aligned on their bottom edge, where their links start.
            int height = rowHeight(upstream);
            placeRow(upstream, width, y, height, true);
            y += height + ROW_GAP;
        }
        int assetHeight = rowHeight(asset);
        placeRow(asset, width, y, assetHeight, false);
        y += assetHeight + ROW_GAP;
        placeRow(downstream, width, y, rowHeight(downstream), false);
    }

    private void placeRow(List row, int diagramWidth, int y, int rowHeight, boolean alignBottom)
    {
        int x = MARGIN + (diagramWidth - rowWidth(row)) / 2;
        for (Object o : row)
        {
            GraphicalEditPart child = (GraphicalEditPart) o;
            Dimension size = child.getFigure().getPreferredSize();
            int childY = alignBottom ? y + rowHeight - size.height : y;
            setLayoutConstraint(child, child.getFigure(), new Rectangle(x, childY, size.width, size.height));
            x += size.width + COLUMN_GAP;
        }
    }

    private static int rowWidth(List row)
    {
        int width = 0;
        for (Object o : row)
        {
            width += ((GraphicalEditPart) o).getFigure().getPreferredSize().width;
        }
        return row.isEmpty() ? 0 : width + COLUMN_GAP * (row.size() - 1);
    }

    private static int rowHeight(List row)
    {
        int height = 0;
        for (Object o : row)
        {
            height = Math.max(height, ((GraphicalEditPart) o).getFigure().getPreferredSize().height);
        }
        return height;
    }
}
