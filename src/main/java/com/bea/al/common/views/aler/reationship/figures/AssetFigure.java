/*
 * A label for a single asset: the short name after the last slash, with the version in parentheses
 * when present, beside the selected-asset icon. The full name and version appear as the tooltip,
 * just as in the rows of the collection figure.
 */
package com.bea.al.common.views.aler.reationship.figures;

import com.bea.al.common.AlCommonPlugin;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.StringUtil;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;

public class AssetFigure extends Label {
   private AssetEntity _asset;
   
   public AssetFigure(AssetEntity asset) {
      _asset = asset;
      String name = _asset.getName();
      int slashIndex = name.lastIndexOf("/");
      String shortName = slashIndex == -1 ? name : name.substring(slashIndex+1);
      String version = _asset.getVersion();         
      if(StringUtil.isEmpty(version)) {
         setText(shortName);
         setToolTip(new Label(name));
       } else {
         setText(shortName+" ("+version+")");
         setToolTip(new Label(name+" ("+version+")"));
       }
      setIcon(AlCommonPlugin.Images.SELECTED_ASSET_IMAGE.getImage());
      setTextPlacement(PositionConstants.RIGHT);
   }

}
