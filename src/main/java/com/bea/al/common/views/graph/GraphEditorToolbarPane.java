/*
 * Builds a graph editor's toolbar: a zoom combo hosted on its own canvas, plus four draw2d label
 * buttons for tracing, link labels, image export and printing. Each button press creates a fresh
 * action against the editor given to setGraphEditor, runs it, and hands focus back to the editor.
 * A shared motion listener swaps icons on hover when a per-button condition allows it.
 * updateToolItems chooses every icon from the button's enabled state and the editor's toggle
 * state, and setEnabled and the selection callbacks both end there. setGraphEditor and all four
 * create methods must run before updateToolItems or setEnabled, which use every button and the
 * combo without null checks.
 */
package com.bea.al.common.views.graph;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.graph.actions.GraphEditorExportToImageAction;
import com.bea.al.common.views.graph.actions.ToggleGraphTracingAction;
import com.bea.al.common.views.graph.actions.ToggleShowLabelAction;
import com.bea.al.common.views.graph.actions.ZoomAction;
import com.bea.al.common.views.graph.util.GraphEditorUtil;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public abstract class GraphEditorToolbarPane 
{   
    public static final int PANE_PADDING = 9;
    public static final int FIGURE_PADDING = 6;
    public static final int DEFAULT_PANE_HEIGHT = 22;
    public static final int DEFAULT_TOP_PANE_RECT_HEIGHT_1 = 8;
    public static final int DEFAULT_TOP_PANE_RECT_HEIGHT_2 = 10; 
    public static final int DEFAULT_BOTTOM_PANE_RECT_HEIGHT_1 = 9;
    public static final int DEFAULT_BOTTOM_PANE_RECT_HEIGHT_2 = 8;
    /**
     * Shared by all panes; supplies the tooltip and no-printer dialog text by key.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(GraphEditorToolbarPane.class);
    
    /**
     * Every event handler below dereferences this without a null check, so it must be set before
     * the toolbar receives input.
     */
    protected IGraphEditor _graphEditor;
    /**
     * Hosts the combo and is returned by createZoomCombo so the caller can place it; only the
     * combo inside it is given bounds here.
     */
    protected Canvas _comboParent;
    protected CCombo _zoomCombo;
    
    protected Label _graphTracingBtn;
    protected Label _linkLableBtn;
    protected Label _exportBtn;
    protected Label _printBtn;
    
    /**
     * These images are loaded once per class and shared by every pane; each dimmed variant is
     * derived from its normal image when the class loads.
     */
    protected static final Image _graphTracingImage = AlCommonPlugin.Images.GRAPH_TRACING_IMAGE.getImage();
    protected static final Image _graphTracingOnImage = AlCommonPlugin.Images.GRAPH_TRACING_ON_IMAGE.getImage();
    protected static final Image _graphTracingHoverImage = AlCommonPlugin.Images.GRAPH_TRACING_HOVER_IMAGE.getImage();
    protected static final Image _graphTracingDimmedImage = AlCommonPlugin.convertImageToDimmed(_graphTracingImage);
    
    protected static final Image _linkLabelImage = AlCommonPlugin.Images.LINK_LABEL_IMAGE.getImage();
    protected static final Image _linkLabelOnImage = AlCommonPlugin.Images.LINK_LABEL_ON_IMAGE.getImage();
    protected static final Image _linkLabelHoverImage = AlCommonPlugin.Images.LINK_LABEL_HOVER_IMAGE.getImage();
    protected static final Image _linkLabelDimmedImage = AlCommonPlugin.convertImageToDimmed(_linkLabelImage);   
    
    protected static final Image _printImage = AlCommonPlugin.Images.PRINT_IMAGE.getImage();
    protected static final Image _printHoverImage = AlCommonPlugin.Images.PRINT_HOVER_IMAGE.getImage();
    protected static final Image _printDimmedImage = AlCommonPlugin.convertImageToDimmed(_printImage);
    
    protected static final Image _exportImage = AlCommonPlugin.Images.EXPORT_TO_IMAGE_IMAGE.getImage();
    protected static final Image _exportHoverImage = AlCommonPlugin.Images.EXPORT_TO_IMAGE_HOVER_IMAGE.getImage();
    protected static final Image _exportDimmedImage = AlCommonPlugin.convertImageToDimmed(_exportImage);
       
    /**
     * Combo size in pixels, applied at the origin of its host canvas.
     */
    protected static final int ZOOM_COMBO_WIDTH = 90;
    protected static final int ZOOM_COMBO_HEIGHT = 16;
    /**
     * Heights handed to GraphEditorUtil.paintGradient by ToolBarFigure; nothing here assigns them,
     * so they stay at Java's default of 0 until set elsewhere.
     */
    protected int  _topPaneRectHeight1;
    protected int  _topPaneRectHeight2;
    protected int _topPaneRectHeight3;
    
    public void setGraphEditor( IGraphEditor editor )
    {
        // The check only runs with assertions enabled; without them a null is stored and the first
        // handler that fires fails.
        assert( editor != null );
        _graphEditor =  editor;
    }
    
    public IGraphEditor getGraphEditor()
    {
        return _graphEditor;
    }
    
    /**
     * Lists fixed percentages plus the fit-to-window entry and starts on 100%; selection, focus
     * loss and Return all feed the combo's text into runZoomAction.
     */
    protected Canvas createZoomCombo( Composite parent ) 
    {
        _comboParent = new Canvas(parent, SWT.NONE);
        _comboParent.setBackground(GraphEditorUtil.GREY_BLUE_BG_COLOR);    
        

        _zoomCombo = new CCombo( _comboParent, SWT.FLAT | SWT.BORDER | SWT.DROP_DOWN );
        _zoomCombo.setToolTipText( _resourceLoader.resource( "zoom-text") );
        _zoomCombo.add( "200%" );
        _zoomCombo.add( "150%" );
        _zoomCombo.add( "100%" );
        _zoomCombo.add( "75%" );
        _zoomCombo.add( "50%" );
        _zoomCombo.add( ZoomAction.FIT_TO_WINDOW );

        // Six matches the six entries added above, so the drop-down shows all of them at once.
        _zoomCombo.setVisibleItemCount( 6 );
        // Index 2 is "100%", the third entry added.
        _zoomCombo.select( 2 );
               
        Font oldFont = _zoomCombo.getFont();
        FontData[] fdarray = oldFont.getFontData();
                       
        assert ( fdarray.length > 0 ) : "empty font data";
        // Only the first font description is used; the new font keeps its name and style but is
        // one point smaller, so a 9-point default becomes 8-point.
        FontData fd = fdarray[ 0 ];
        final Font zoomFont = new Font( _zoomCombo.getDisplay(), fd.getName(), fd.getHeight()-1, fd.getStyle() );
        _zoomCombo.setFont( zoomFont );
        // The font lives as long as the combo and is released with it.
        _zoomCombo.addDisposeListener( new DisposeListener()
            {
                public void widgetDisposed( DisposeEvent e )
                {
                    zoomFont.dispose();
                }
            } );
        
        _zoomCombo.setBounds(0,0,ZOOM_COMBO_WIDTH, ZOOM_COMBO_HEIGHT);
        
          _zoomCombo.addSelectionListener
              (new SelectionListener() 
                  {
                      public void widgetSelected(SelectionEvent e)
                      {
                          // The index is -1 when the text does not come from a list item, for
                          // example typed text, so the typed text is used instead.
                          int index = _zoomCombo.getSelectionIndex();
                          String zoomStr;
                          if (index > -1) {
                              zoomStr = _zoomCombo.getItem(index);
                          }
                          else {
                              zoomStr = _zoomCombo.getText();
                          }
                          runZoomAction(zoomStr);
                          // If this takes focus from the combo, focusLost below runs again with
                          // the text that setCurrentZoomLevel just wrote.
                          _graphEditor.forceFocus();
                      }
                      // Return pressed in the text field arrives here and takes the same path as
                      // picking an item.
                      public void widgetDefaultSelected(SelectionEvent e)
                      {
                          widgetSelected(e);
                      }
                  });
          
          _zoomCombo.addFocusListener
              (new FocusListener()
                  {
                      public void focusGained(FocusEvent e)
                      {
                          
                      }

                      // Applies typed text when the user leaves the combo, so a value entered
                      // without pressing Return still takes effect.
                      public void focusLost(FocusEvent e)
                      {
                          String zoomStr = _zoomCombo.getText();
                          runZoomAction(zoomStr);
                          _graphEditor.forceFocus();
                      }
                  });
                  
          _zoomCombo.addTraverseListener(new TraverseListener()
              {
                  public void keyTraversed(TraverseEvent e)
                  {
                      // Return is also watched in keyReleased below and in widgetDefaultSelected;
                      // each path applies the combo text in the same way.
                      if (e.keyCode == SWT.CR)
                      {
                          String zoomStr = _zoomCombo.getText();
                          runZoomAction(zoomStr);
                          _graphEditor.forceFocus();                        
                      }
                  }
              });
                  
          _zoomCombo.addKeyListener( new KeyListener() 
              {
                  public void keyPressed(KeyEvent e) 
                  {
                      
                  }
                  public void keyReleased(KeyEvent e) 
                  {
                      if (e.keyCode == SWT.CR)
                      {
                          String zoomStr = _zoomCombo.getText();
                          runZoomAction(zoomStr);
                          _graphEditor.forceFocus();
                      }
                  }
              });
          
         return _comboParent;                
    }
    
    /**
     * Each press builds a new ToggleGraphTracingAction for the current editor and runs it; the
     * icon itself is refreshed only through updateToolItems.
     */
    protected Figure createGraphTracingToolItem()
    {    
        _graphTracingBtn = new Label(_graphTracingImage);
        
        _graphTracingBtn.setToolTip(new Label( _resourceLoader.resource("graph-tracing-text")));
        // Left non-opaque so the toolbar's gradient shows behind the icon.
        _graphTracingBtn.setOpaque(false);
        
        _graphTracingBtn.addMouseListener(new MouseListener.Stub()
            {
                public void mousePressed(MouseEvent me)
                {
                    ToggleGraphTracingAction gvAction = new ToggleGraphTracingAction(_graphEditor);                
                    gvAction.run();
                    _graphEditor.forceFocus();
                }
            });

       
        // Hover is suppressed while tracing is on, so the "on" icon chosen by updateToolItems is
        // not replaced on mouse enter or exit.
        _graphTracingBtn.addMouseMotionListener(new ToolBarMouseMotionListener( _graphTracingBtn, _graphTracingImage, _graphTracingHoverImage, new TracingButtonHoverCondition() )); 
        return _graphTracingBtn;
    }
    
    
    /**
     * Same pattern as the tracing button, but it toggles link label display, and hover is
     * suppressed while labels are shown.
     */
    protected Figure createLinkLabelToolItem()
    {
        _linkLableBtn = new Label(_linkLabelImage);
        
        _linkLableBtn.setToolTip(new Label(_resourceLoader.resource("link-label-text")));
       
        _linkLableBtn.setOpaque(false);
        
        _linkLableBtn.addMouseListener(new MouseListener.Stub()
            {
                public void mousePressed(MouseEvent me)
                {
                    ToggleShowLabelAction labelAction = new ToggleShowLabelAction(_graphEditor);
                    labelAction.run();
                    _graphEditor.forceFocus();
                }
            });
            
        _linkLableBtn.addMouseMotionListener(new ToolBarMouseMotionListener( _linkLableBtn, _linkLabelImage, _linkLabelHoverImage, new LabelButtonHoverCondition() ));
        return _linkLableBtn;
    }
    
    protected Figure createExportToImageToolItem()
    {
        _exportBtn = new Label(_exportImage);
        
        _exportBtn.setToolTip(new Label(_resourceLoader.resource("export-text")));      
        _exportBtn.setOpaque(false);
        
        _exportBtn.addMouseListener(new MouseListener.Stub()
            {
                public void mousePressed(MouseEvent me)
                {
                    // Without a model edit part there is no root figure to render, so the press
                    // does nothing, and getFigure below is never reached on null.
                    if (_graphEditor.getModelEditPart() == null)
                    {
                        return;
                    }
                    // The action gets the viewer, the root figure to draw, the project and a
                    // default file name, all read fresh from the editor at press time.
                    GraphEditorExportToImageAction egvAction = 
                        new GraphEditorExportToImageAction(_graphEditor.getGraphViewer(), 
                                                _graphEditor.getModelEditPart().getFigure(), 
                                                _graphEditor.getProject(), 
                                                _graphEditor.getDefaultImageFileName() );
                    egvAction.run();
                    _graphEditor.forceFocus();
                }
            });
        
        // The plain condition always allows the hover swap because export has no "on" state.
        _exportBtn.addMouseMotionListener(new ToolBarMouseMotionListener( _exportBtn, _exportImage, _exportHoverImage,new HoverCondition() ));
        return _exportBtn;
    }
    
    protected Figure createPrintGraphToolItem()
    {
        _printBtn = new Label(_printImage);
        _printBtn.setToolTip(new Label( _resourceLoader.resource("print-text")));
        _printBtn.setOpaque(false);
        
        _printBtn.addMouseListener(new MouseListener.Stub()
            {
                public void mousePressed(MouseEvent me)
                {
                    if (_graphEditor.getModelEditPart() == null)
                    {
                        return;
                    }
                    // The shell is fetched before the branch but is used only as the parent of the
                    // information dialog.
                    Shell s = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                    // When the editor's print action reports itself disabled, a no-printer
                    // information dialog is shown instead of printing.
                    if ( _graphEditor.getPrintAction().isEnabled() )
                    {
                        _graphEditor.getPrintAction().run();
                    }
                    else
                    {
                        MessageDialog.openInformation( 
                            s,
                            _resourceLoader.resource( "no-printer-dlg-title" ),
                            _resourceLoader.resource( "no-printer-dlg-msg" ) );
                    }
                    _graphEditor.forceFocus();
                }
            });
        
        _printBtn.addMouseMotionListener(new ToolBarMouseMotionListener( _printBtn, _printImage, _printHoverImage,new HoverCondition()));
        return _printBtn;
    }
    
    /**
     * Trims the text, runs a ZoomAction with it, then rewrites the combo. Typing " 120% " applies
     * "120%" and then shows whatever getZoomLevel returns. A null passes the trim guard untouched,
     * but the comparison after the action dereferences it, so callers must pass non-null text.
     */
    protected void runZoomAction(String zoomStr)
    {
        if ( zoomStr != null )
        {
            zoomStr = zoomStr.trim();
        }
        ZoomAction zoomAction = new ZoomAction( _graphEditor, zoomStr );
        zoomAction.run();
        // Fit-to-window is kept as the literal entry because it names a mode rather than a
        // percentage; any other input is replaced with the editor's actual level.
        String zoomLevel = zoomStr.equals( ZoomAction.FIT_TO_WINDOW ) ? zoomStr : _graphEditor.getZoomLevel();
        setCurrentZoomLevel(zoomLevel);
    }
    
    /**
     * The base condition always allows the hover icon swap; being an inner class lets subclasses
     * consult the pane's editor.
     */
    protected class HoverCondition
    {
        public HoverCondition()
        {
        }

        public boolean enableHover()
        {
            return true;
        }
    }
    
    /**
     * Returns false while tracing is on so the tracing "on" image stays visible.
     */
    protected class TracingButtonHoverCondition extends HoverCondition
    {
        public boolean enableHover()
        {
            return ( !_graphEditor.isTracingEnabled());            
        }
    }
    
    /**
     * Returns false while link labels are shown so the link label "on" image stays visible.
     */
    protected class LabelButtonHoverCondition extends HoverCondition
    {
        public boolean enableHover()
        {
            return ( !_graphEditor.isShowLinkLabelEnabled());            
        }
    }
    
    
    /**
     * Swaps a button between its normal and hover icons on mouse enter and exit; when the
     * condition vetoes, the icon is left as updateToolItems set it.
     */
    protected class ToolBarMouseMotionListener implements MouseMotionListener 
    {
        private Label _button;
        private Image _image;
        private Image _hoverImage;
        
        HoverCondition _hoverCondition;
        public ToolBarMouseMotionListener(Label button, Image image, Image hoverImage, HoverCondition hoverCondition)
        {
            _button = button;
            _image = image;
            _hoverImage = hoverImage;
            _hoverCondition = hoverCondition;
        }    
        public void mouseDragged(MouseEvent me){}
        public void mouseEntered(MouseEvent me)
        {
            if ( _hoverCondition.enableHover() )
                _button.setIcon(_hoverImage);
        }
        public void mouseExited(MouseEvent me)
        {
            // Restores the normal image, not the dimmed or "on" one, so it relies on the condition
            // to avoid overwriting those states.
            if ( _hoverCondition.enableHover() )
                _button.setIcon(_image);                    
        }
        public void mouseHover(MouseEvent me){}
        public void mouseMoved(MouseEvent me){}
    }
    
    public class ToolBarFigure extends Figure
    {    
        protected Rectangle  _bounds;
        
        /**
         * Painting order: the figure, then the gradient background over it, then the saved
         * graphics state is restored so the client area and children draw on top with clean
         * settings.
         */
        public void paint(Graphics g)
        {
            // Cached here because paintBackground reads the field; calling paintBackground outside
            // paint would see null or stale bounds.
            _bounds = getBounds();

            Color localBg = getLocalBackgroundColor();

            if ( localBg != null )
            {
                g.setBackgroundColor(localBg);
            }

            Color localFg = getLocalForegroundColor();

            if ( localFg != null )
            {
                g.setForegroundColor(localFg);
            }

            g.pushState();

            try
            {
                paintFigure(g);
                paintBackground(g);
                g.restoreState();
                paintClientArea(g);
            }
            finally
            {
                g.popState();
            }

        }      
        
        protected void paintBackground(Graphics g) 
        {   
            // The gradient fills the cached bounds, split by the three pane height fields.
            GraphEditorUtil.paintGradient(g, _bounds, _topPaneRectHeight1, _topPaneRectHeight2, _topPaneRectHeight3);           
        }
    }
    
    public class ToolBarFigureWithSeparator extends ToolBarFigure
    {
        /**
         * After the gradient, draws a full-height gray line five pixels in from the left edge and
         * a white line beside it, as a separator.
         */
        protected void paintBackground(Graphics g) 
        { 
            super.paintBackground(g);   
            g.setForegroundColor(ColorConstants.gray);  
            g.drawLine(_bounds.x+5, _bounds.y, _bounds.x+5, _bounds.y+_bounds.height);
            g.setForegroundColor(ColorConstants.white);
            g.drawLine(_bounds.x+6, _bounds.y, _bounds.x+6, _bounds.y+_bounds.height);
        }
    }
      
    /**
     * Only sets the displayed text; it does not run a zoom or change the selected index.
     */
    public void setCurrentZoomLevel(String zoom)
    {
        _zoomCombo.setText(zoom);           
    }  
  
    /**
     * Selection and deselection both only refresh the button icons.
     */
    public void selectionOccurred() 
    {      
        updateToolItems();
    }
    
    public void deselectionOccurred()
    {
        updateToolItems();
    }
    
    /**
     * Requires all four buttons to exist. A disabled button always shows its dimmed image. An
     * enabled toggle button shows its "on" image when the editor state is on, otherwise its normal
     * one. Export and print have only normal and dimmed images.
     */
    public void updateToolItems() 
    {
        if ( _linkLableBtn.isEnabled() )
        {
            if ( _graphEditor.isShowLinkLabelEnabled() )
                _linkLableBtn.setIcon(_linkLabelOnImage);
            else
                _linkLableBtn.setIcon(_linkLabelImage);
        }
        else
        {
            _linkLableBtn.setIcon(_linkLabelDimmedImage);
        }

        if ( _graphTracingBtn.isEnabled() ) {
            if ( _graphEditor.isTracingEnabled() )
                _graphTracingBtn.setIcon(_graphTracingOnImage);
            else
                _graphTracingBtn.setIcon(_graphTracingImage);
        }
        else {
            _graphTracingBtn.setIcon(_graphTracingDimmedImage);
        }

        if ( _exportBtn.isEnabled() ) {
            _exportBtn.setIcon(_exportImage);
        } else {
            _exportBtn.setIcon(_exportDimmedImage);
        }

        if ( _printBtn.isEnabled() ) {
            _printBtn.setIcon(_printImage);
        } else {
            _printBtn.setIcon(_printDimmedImage);
        }
    }

    /**
     * This and the getters below return null until the matching create method has run.
     */
    public Figure getGraphTracingButton()
    { 
        return _graphTracingBtn; 
    }
    
    public Figure getLinkLabelButton() 
    { 
        return _linkLableBtn; 
    }
    
    public Figure getExportButton() 
    { 
    	return _exportBtn; 
    }

    public Figure getPrintButton() 
    {
    	return _printBtn; 
    }
    
    public CCombo getZoomCombo()
    {
        return _zoomCombo;
    }
    
    /**
     * Enables or disables the combo and all four buttons together, then refreshes the icons so the
     * dimmed images match the new state.
     */
    public void setEnabled(boolean enabled) 
    {
        _zoomCombo.setEnabled(enabled);
        _graphTracingBtn.setEnabled(enabled);
        _linkLableBtn.setEnabled(enabled);
        _printBtn.setEnabled(enabled);
        _exportBtn.setEnabled(enabled);
        updateToolItems();
    }
}
