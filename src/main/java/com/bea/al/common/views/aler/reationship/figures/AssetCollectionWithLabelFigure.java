/*
 * Draws a box listing the assets of one relationship group. The constructor measures the group
 * name in bold and places the title and one row per contained asset with an XY layout. paint()
 * lays a header strip made of left, center and right images behind those children. The three
 * images and their widths are loaded once in a static initializer and shared by every instance.
 * Each row shows the part of the asset name after the last slash, plus the version in parentheses
 * when there is one, and uses the full name as its tooltip.
 */
package com.bea.al.common.views.aler.reationship.figures;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.ui.util.FontUtil;
import com.bea.workshop.common.util.StringUtil;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class AssetCollectionWithLabelFigure extends Figure {
   /**
    * Pixel widths of the header images, read from their image data in createImages; they stay 0
    * until the class initializer has run.
    */
   private static int _leftIconWidth = 0;
   private static int _rightIconWidth = 0;
   private static int _centerIconWidth = 0;
   private static Image _leftImage;
   private static Image _rightImage;
   private static Image _centerImage;

   static {
      // Runs once when the class loads, so the shared images and widths are set before any
      // instance is constructed or painted.
      createImages();
   }
   

   private RelationshipModel.RelationshipGroup _relGroup;

   public AssetCollectionWithLabelFigure(RelationshipModel.RelationshipGroup relGroup) {
      _relGroup = relGroup;
      int titleWidth = FigureUtilities.getTextExtents(_relGroup.getName(),FontUtil.getBold()).width;
      // Content width is at least 120 and otherwise the title width plus 8 pixels of padding: a
      // title 150 wide gives 158, a title 80 wide gives 120.
      int maxWidth = Math.max(120,titleWidth+8);
      setOpaque(false);
      XYLayout layout = new XYLayout();
      setBorder(new LineBorder(ColorConstants.darkBlue));
      setLayoutManager(layout);
      
      //add title label
      Label topLabel = new Label();
      topLabel.setOpaque(false);
      topLabel.setFont(FontUtil.getBold());
      topLabel.setForegroundColor(ColorConstants.white);
      topLabel.setLabelAlignment(PositionConstants.CENTER);
      topLabel.setText(_relGroup.getName());
      
      
      // Centers the title within the content width: with a content width of 120 and a title 80
      // wide, x is 20; a height of -1 lets XYLayout use the label's preferred height.
      int xPos = (maxWidth - titleWidth)/2;
      Rectangle r = new Rectangle(xPos,0,titleWidth,-1);
      add(topLabel,r);

      //add the contained assets
      List<AssetEntity> contAssets = _relGroup.getConatinedAssets();
      // Rows start 24 pixels down, below the title, and each following row is 20 pixels lower, so
      // the third asset sits at y=64.
      int yPos = 24;
      for(AssetEntity a : contAssets) {
         Label newL = new Label();
         String name = a.getName();
         // Only the last path segment is shown, so "a/b/c" becomes "c"; a name with no slash is
         // used whole.
         int slashIndex = name.lastIndexOf("/");
         String shortName = slashIndex == -1 ? name : name.substring(slashIndex+1);
         String version = a.getVersion();         
         if(StringUtil.isEmpty(version)) {
            newL.setText(shortName);
            newL.setToolTip(new Label(name));
         } else {
            newL.setText(shortName+" ("+version+")");
            newL.setToolTip(new Label(name+" ("+version+")"));
         }
         newL.setIcon(AlCommonPlugin.Images.RELATED_ASSET_IMAGE.getImage());
         newL.setOpaque(false);
         newL.setIconAlignment(PositionConstants.LEFT);
         newL.setLabelAlignment(PositionConstants.LEFT);
         // Rows are inset 4 pixels from the left and are as wide as the content width minus that
         // inset.
         Rectangle r1 = new Rectangle(4,yPos,maxWidth-4,-1);
         add(newL,r1);
         yPos +=20;
      }
}
   
   /**
    * The header is tiled from left to right. The left cap goes at the origin, then center tiles
    * repeat from the left cap's width while x stays below width minus the right cap's width, then
    * the right cap goes at that limit. Example: width 100, left 10, center 30, right 10 gives
    * tiles at 10, 40 and 70 and the right cap at 90. The cap is drawn last, so it covers the part
    * of the last tile that runs past 90.
    */
   public void paint(Graphics g) {
      if(getLocalBackgroundColor() != null) {
         g.setBackgroundColor(getLocalBackgroundColor());
      }
      if(getLocalForegroundColor() != null) {
         g.setForegroundColor(getLocalForegroundColor());
      }
      // restoreState resets the graphics to this saved state before the children and border are
      // painted; popState in finally balances the push even if painting throws.
      g.pushState();
      Rectangle r1 = getBounds() ;
      try {
         g.drawImage(_leftImage,r1.x,r1.y);
         int availableCenterWidth = r1.width - _rightIconWidth;
         for(int x = r1.x + _leftIconWidth;x < r1.x+availableCenterWidth;) {
            g.drawImage(_centerImage,x,r1.y);
            x += _centerIconWidth;
         }
         g.drawImage(_rightImage,r1.x + availableCenterWidth,r1.y);
      
         paintFigure(g);
         g.restoreState();
         paintClientArea(g);
         paintBorder(g);
      } finally {
         g.popState();
      }
   }
   
   /**
    * Widths come from each descriptor's image data, and the images come from createImage; all of
    * them are static, so every figure shares one set.
    */
   private static void createImages() {
      ImageDescriptor leftImageDescriptor = AlCommonPlugin.Images.HEADER_BACKGROUND_LEFT_IMAGE.getImageDescriptor();
      ImageDescriptor rightImageDescriptor = AlCommonPlugin.Images.HEADER_BACKGROUND_RIGHT_IMAGE.getImageDescriptor();
      ImageDescriptor centerImageDescriptor = AlCommonPlugin.Images.HEADER_BACKGROUND_CENTER_IMAGE.getImageDescriptor(); 
      _leftIconWidth = leftImageDescriptor.getImageData().width;
      _centerIconWidth = centerImageDescriptor.getImageData().width;
      _rightIconWidth = rightImageDescriptor.getImageData().width;
      _leftImage  = leftImageDescriptor.createImage();
      _rightImage = rightImageDescriptor.createImage();
      _centerImage = centerImageDescriptor.createImage();
   }
      
   
}
