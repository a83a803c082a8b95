/*
 * A connection line between two figures whose arrowheads follow the relationship's direction kind.
 * For ordered bidirectional relationships it also creates source and target role-name labels. A
 * figure listener puts these labels on the view's link label layer and asks the view's label
 * layout manager where to place them each time the connection moves.
 */
package com.bea.al.common.views.aler.reationship.figures;

import com.bea.al.common.views.aler.AlerRelationshipsView;
import com.bea.al.common.views.aler.reationship.model.AssetRelationship;
import com.bea.sync.repmodel.entity.RelationshipEntity;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class AssetRelationFigure extends PolylineConnection  {


   private Label    _sourceLabel       = null;
   private Label    _targetLabel       = null;
   private Rectangle _targetLabelBounds = new Rectangle(0,0,0,0);
   private Rectangle _sourceLabelBounds = new Rectangle(0,0,0,0);
   private AlerRelationshipsView _assetViewer;
   
   
   // Colors
   private static final Color TextColor = new Color(null, 23, 66, 140);
   


	public AssetRelationFigure(AssetRelationship ar,AlerRelationshipsView assetViewer) {
		super();
		assert ar != null;
	    _assetViewer = assetViewer;
	    RelationshipEntity relEntity = ar.getRelationshipEntity();
	   	
		// The target end always gets an arrowhead; bidirectional and ordered bidirectional
		// relationships also get one at the source end.
		setTargetDecoration(new PolygonDecoration());
		
		if (relEntity.getDirectionKind() == RelationshipEntity.DirectionKind.BIDIRECTIONAL ||
				relEntity.getDirectionKind() == RelationshipEntity.DirectionKind.ORDERED_BIDIRECTIONAL) {
			setSourceDecoration(new PolygonDecoration());
			if(relEntity.getDirectionKind() == RelationshipEntity.DirectionKind.ORDERED_BIDIRECTIONAL) {
				_targetLabel = new Label(relEntity.getTargetRoleName());
				_targetLabel.setForegroundColor(TextColor);
				_sourceLabel = new Label(relEntity.getSourceRoleName());
				_sourceLabel.setForegroundColor(TextColor);
				// The listener is attached only when both labels exist, so figureMoved never works
				// with null labels.
				addFigureListener();
			}
		}

		setConnectionRouter(new BendpointConnectionRouter());
	}

	
	
    private void addFigureListener(){
    	addFigureListener(new FigureListener() {
    		
			 public void figureMoved(IFigure source) {
			     PointList points =  AssetRelationFigure.this.getPoints();
			     Point start = points.getFirstPoint();
			     // Labels are added and laid out only when both coordinates of the first point are
			     // non-zero; a start at x=0 or y=0 skips the update.
			     if(start.x !=0 && start.y !=0) {
			    	 AssetRelationFigure.this._assetViewer.getLinkLabelLayer().add(_sourceLabel);
			    	 AssetRelationFigure.this._assetViewer.getLinkLabelLayer().add(_targetLabel);
			     	// The layout manager returns two rectangles, source bounds first and target
			     	// bounds second, which the asserts check.
			     	Rectangle[] bounds = AssetRelationFigure.this._assetViewer.getLabelLayoutManager().layoutLinkLabel(AssetRelationFigure.this,_sourceLabel,_targetLabel);
			     	assert bounds != null; 
			     	assert bounds.length == 2;
			     	_sourceLabelBounds = bounds[0];
			     	_targetLabelBounds = bounds[1];
			     	setLabelState();
			     
			     }
			 }
 	    	
    	});
    	
    }

	
	/**
	 * Each label gets a copy of its stored rectangle, so later changes to a label's bounds don't
	 * alter the fields kept here.
	 */
	private void setLabelState(){
		if(_sourceLabel != null)
		{
			_sourceLabel.setBounds(_sourceLabelBounds.getCopy());
		}
		if(_targetLabel != null)
		{
			_targetLabel.setBounds(_targetLabelBounds.getCopy());
		}
		
	}

}
