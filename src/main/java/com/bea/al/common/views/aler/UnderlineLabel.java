/*
 * Draws a draw2d label that, while underlining is on, paints its text blue with a one-pixel line
 * under it and shows a hand cursor over the text. The flag is read only when painting and on mouse
 * moves, so setUnderline alone neither repaints nor changes the cursor.
 */
package com.bea.al.common.views.aler;

import com.bea.workshop.common.ui.util.LinkConstants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class UnderlineLabel extends Label
{
	private boolean _shouldUnderline = false;
	
	public UnderlineLabel( String text )
	{
		super( text );
		
		// Update the cursor as the mouse moves over the label
		addMouseMotionListener( new MouseMotionListener.Stub(){
			
			public void mouseEntered(MouseEvent me)
			{
				setCursor( me );
			}
			
			public void mouseExited(MouseEvent me)
			{
				UnderlineLabel.this.setCursor( LinkConstants.ARROW_CURSOR );
			}
			
			public void mouseHover(MouseEvent me)
			{
				setCursor( me );
			}
			
			public void mouseMoved(MouseEvent me)
			{
				setCursor( me );
			}
			
			private void setCursor( MouseEvent me )
			{
				// Only the text bounds count, so the pointer over any icon or padding keeps the
				// arrow cursor.
				if( _shouldUnderline && getTextBounds().contains( me.x, me.y ) )
					UnderlineLabel.this.setCursor( LinkConstants.HAND_CURSOR );
				else
					UnderlineLabel.this.setCursor( LinkConstants.ARROW_CURSOR );
			}
			
		});
	}
	
	public void setUnderline( boolean underline )
	{
		_shouldUnderline = underline;
	}
	
	public boolean isUnderline()
	{
		return _shouldUnderline;
	}

	protected void paintFigure(Graphics graphics)
	{
		Color fg = _shouldUnderline ? ColorConstants.blue : ColorConstants.black;
		setForegroundColor( fg );
		super.paintFigure(graphics);
		
		Rectangle r = getTextBounds();
		if( _shouldUnderline )
		{
			// The line sits on the last pixel row of the text; for bounds y=10 and height=15 it is
			// drawn at y=24, from x to x+width.
			int y = r.y + r.height - 1;
			graphics.drawLine( r.x, y, r.width + r.x, y );
		}
	}
}
