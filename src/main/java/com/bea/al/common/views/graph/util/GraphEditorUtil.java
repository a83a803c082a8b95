package com.bea.al.common.views.graph.util;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * A static utility library that contains common functions and resource
 * definitions that are shared throughout the graph editor package.  In
 * addition, the library provides common definitions and utilities for use
 * by the users of this graph editor package.
 */
public final class GraphEditorUtil
  {
  // Graph editor gradient colors.

  public static final Color LIGHT_BG_COLOR = new Color (null,
      255, 255, 255);
  /**
   * Aliases share one Color instance, so disposing either name disposes both. The same holds for
   * the other aliased constants below.
   */
  public static final Color TOOLBAR_LIGHT_BG_COLOR = LIGHT_BG_COLOR;

  public static final Color DARK_BG_COLOR = new Color (null,
    236, 242, 247);
  public static final Color TOOLBAR_DARK_BG_COLOR = new Color (
    null, 213, 221, 229);

  public static final Color GREY_BLUE_BG_COLOR = new Color (null,
    217, 228, 242);

  // Selected color scheme.
  public static final Color SELECTED_BACKGROUND_COLOR = new Color (null,
    new RGB (0, 75, 150));

  public static final Color SELECTED_BACKGROUND_WOUT_FOCUS_COLOR = new Color (null,
    new RGB (224, 223, 227));
  /**
   * This is the same instance as LIGHT_BG_COLOR.
   */
  public static final Color SELECTED_FOREGROUND_COLOR = LIGHT_BG_COLOR;

  // Arrow fill color.
  public static final Color ARROW_FILL_COLOR = new Color (null,
    new RGB (118, 179, 240));
    
  /**
   * Used to hi-lite drop targets
   */
  public static final Color DROP_TARGET_HIGHLIGHT_COLOR = new Color (null, 0,31,63);

  /**
   * Used upon drop targets when the source portion of the neighborhood is showing
   */
  public static final Color DOWNSTREAM_DROP_TARGET_HIGHLIGHT_COLOR = new Color (null, 243,243,243);
  
  /**
   * Used upon drop targets when the source-node portion of the neighborhood is showing 
   */
  public static final Color DOWNSTREAM_NODE_DROP_TARGET_HIGHLIGHT_COLOR = new Color (null, 198,91,17);
  
  // Border colors.
  public static final Color ARROW_BORDER_COLOR = new Color (null,
    new RGB (29, 106, 183));
  public static final Color SELECTED_BORDER_COLOR = new Color (null,
    new RGB (63, 95, 159));
  public static final Color STANDARD_BORDER_COLOR = new Color (null,
    new RGB (44, 146, 248));

  // Member colors.
  public static final Color NAV_PANE_SEPARATOR_COLOR = new Color (null,
    239, 242, 245);
  public static final Color PATH_PANE_DARK_BORDER_COLOR = new Color (null,
    185, 192, 198);
  /**
   * This is the same instance as ARROW_BORDER_COLOR.
   */
  public static final Color TOP_NAV_PANE_TOP_BORDER_COLOR = ARROW_BORDER_COLOR;
  public static final Color TOP_NAV_PANE_BOTTOM_BORDER_COLOR = new Color (null,
    185, 199, 217);
  public static final Color BOTTOM_NAV_PANE_TOP_BORDER_COLOR = ColorConstants.white;
  public static final Color BOTTOM_NAV_PANE_LIGHT_COLOR = GREY_BLUE_BG_COLOR;
  /**
   * This is the same instance as TOP_NAV_PANE_BOTTOM_BORDER_COLOR, so the bottom pane's gradient
   * ends in the top pane's border color.
   */
  public static final Color BOTTOM_NAV_PANE_DARK_COLOR = TOP_NAV_PANE_BOTTOM_BORDER_COLOR;

  
  public static final Color NON_NAVIGABLE_NODE_COLOR = new Color(
      null, new RGB(102, 102, 102));

  /**
   * Paint two swapped-color gradients, fill the remaining height and draw a
   * bottom separation line.
   *
   * @param g graphics object
   * @param bounds area bounding box
   * @param firstGradientHeight first gradient height
   * @param secondGradientHeight second gradient height
   * @param boundsHeight additional available height for filling
   */
  public static void paintGradient (Graphics g, Rectangle bounds,
    int firstGradientHeight, int secondGradientHeight, int boundsHeight)
    {
    //
    // Draw the first gradient.
    //

    int nextY = bounds.y + 1;
    // The first gradient starts one pixel below bounds.y. With y=0 and heights 10, 5 and 20, rows
    // 1-10, 11-15 and 16-35 are painted, and the line is drawn at y=36. The total covers 2 + the
    // sum of the three heights.
    g.fillGradient(bounds.x, nextY, bounds.width, firstGradientHeight, true);

    // Draw the data obtained from swapping fore- and background.
    Color curBg = g.getBackgroundColor();
    // The colors are swapped so the second gradient runs in the opposite direction to the first.
    g.setBackgroundColor(g.getForegroundColor());
    g.setForegroundColor (curBg);
    nextY += firstGradientHeight;
    g.fillGradient(bounds.x, nextY, bounds.width, secondGradientHeight, true);

    //
    // Fill in any remaining space.
    //

    g.setBackgroundColor(GREY_BLUE_BG_COLOR);
    nextY += secondGradientHeight;
    g.fillRectangle(bounds.x, nextY, bounds.width, boundsHeight);

    //
    // Draw a bottom separation line.
    //

    int lastX = bounds.x + bounds.width;
    nextY += boundsHeight;
    // The graphics colors are left changed on return: background grey-blue, foreground the border
    // color. Callers that need the previous colors must restore them.
    g.setForegroundColor(TOP_NAV_PANE_BOTTOM_BORDER_COLOR);
    g.drawLine(bounds.x, nextY, lastX, nextY);
    }
  // end paintGradient
  }
// end GraphEditorUtil
