// Stand-in for the model editor of another product, which the repository browser's "show model" item opens by
// id NewSAMModelEditor on a SyncModelEditorInput. It draws the model with the plug-in's graph toolkit
// (com.bea.al.common.views.graph) and keeps to what the toolkit needs; it is also the toolkit's short example.
package stubs.modeleditor;

import com.bea.al.common.views.aler.actions.SyncModelEditorInput;
import com.bea.al.common.views.graph.GraphEditorToolbarPane;
import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.actions.GraphicalEditorPrintAction;
import com.bea.al.common.views.graph.layout.GraphLabelLayoutManager;
import com.bea.al.common.views.graph.layout.GraphLabelLayoutManagerFactory;
import com.bea.al.common.views.graph.parts.GraphLinkEditPart;
import com.bea.al.common.views.graph.parts.GraphModelPart;
import com.bea.al.common.views.graph.parts.GraphNodeEditPart;
import com.bea.al.common.views.graph.parts.IGraphEditPart;
import com.bea.al.common.views.graph.util.GraphEditorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * A read-only view of a sync model: the toolkit's toolbar above a viewer that lays the model out from west to
 * east. It adapts to GraphicalViewer (for printing) and to its GraphEditorToolbarPane.
 */
public class ModelEditor extends EditorPart implements IGraphEditor
{
    private static final String LINK_LABEL_LAYER = "LINK LABEL LAYER";

    private ScrollingGraphicalViewer _viewer;
    private Toolbar _toolbar;
    private FreeformLayer _linkLabelLayer;
    private GraphLabelLayoutManager _labelLayoutManager;
    private IAction _printAction;
    private boolean _tracingEnabled;
    private boolean _showLinkLabel;

    public void init( IEditorSite site, IEditorInput input ) throws PartInitException
    {
        if ( !( input instanceof SyncModelEditorInput ) )
            throw new PartInitException( "Not a model: " + input.getName() );
        setSite( site );
        setInput( input );
        setPartName( input.getName() );
    }

    public void createPartControl( Composite parent )
    {
        Composite pane = new Composite( parent, SWT.NONE );
        GridLayout layout = new GridLayout();
        layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
        pane.setLayout( layout );
        _toolbar = new Toolbar();
        _toolbar.setGraphEditor( this );
        _toolbar.create( pane );

        _viewer = new ScrollingGraphicalViewer();
        _viewer.setRootEditPart( new ScalableFreeformRootEditPart() );
        _viewer.setEditDomain( new DefaultEditDomain( this ) );
        _viewer.createControl( pane );
        _viewer.getControl().setLayoutData( new GridData( GridData.FILL_BOTH ) );
        _viewer.getControl().setBackground( ColorConstants.white );
        // the link labels go above the links, among the layers that are printed and exported
        LayerManager layers = (LayerManager) _viewer.getEditPartRegistry().get( LayerManager.ID );
        IFigure connections = layers.getLayer( LayerConstants.CONNECTION_LAYER );
        _linkLabelLayer = new FreeformLayer();
        ( (LayeredPane) connections.getParent() ).add( _linkLabelLayer, LINK_LABEL_LAYER, -1 );
        _viewer.setEditPartFactory( new ModelParts( this ) );
        _viewer.addSelectionChangedListener( e -> _toolbar.selectionOccurred() );
        _viewer.setContents( new ModelGraph( ( (SyncModelEditorInput) getEditorInput() ).getSyncModel() ) );
        getSite().setSelectionProvider( _viewer );
        _toolbar.updateToolItems();
    }

    public <T> T getAdapter( Class<T> adapter )
    {
        if ( adapter == GraphicalViewer.class )
            return adapter.cast( _viewer );
        if ( adapter == GraphEditorToolbarPane.class )
            return adapter.cast( _toolbar );
        return super.getAdapter( adapter );
    }

    public void setFocus()
    {
        _viewer.getControl().setFocus();
    }

    public boolean isDirty()
    {
        return false;
    }

    public boolean isSaveAsAllowed()
    {
        return false;
    }

    public void doSave( IProgressMonitor monitor )
    {
    }

    public void doSaveAs()
    {
    }

    public void forceFocus()
    {
        _viewer.getControl().forceFocus();
    }

    public ScrollingGraphicalViewer getGraphViewer()
    {
        return _viewer;
    }

    public GraphModelPart getModelEditPart()
    {
        return (GraphModelPart) _viewer.getContents();
    }

    /**
     * None: the model was read from the repository, so the export dialog starts without a folder.
     */
    public IProject getProject()
    {
        return null;
    }

    public String getDefaultImageFileName()
    {
        return getPartName();
    }

    public IAction getPrintAction()
    {
        if ( _printAction == null )
            _printAction = new GraphicalEditorPrintAction( this );
        return _printAction;
    }

    public boolean isTracingEnabled()
    {
        return _tracingEnabled;
    }

    public void setTracingEnabled( boolean tracingEnabled )
    {
        _tracingEnabled = tracingEnabled;
        getModelEditPart().graphTracingPropertyUpdated( tracingEnabled );
        _toolbar.updateToolItems();
    }

    public boolean isShowLinkLabelEnabled()
    {
        return _showLinkLabel;
    }

    public void setLabelDisplayed( boolean showLabel )
    {
        _showLinkLabel = showLabel;
        getModelEditPart().labelPropertyUpdated( showLabel );
        _toolbar.updateToolItems();
    }

    public String getZoomLevel()
    {
        return ( (ScalableFreeformRootEditPart) _viewer.getRootEditPart() ).getZoomManager().getZoomAsText();
    }

    /**
     * Nothing to record: the viewer's zoom manager holds the zoom, and getZoomLevel reads it back.
     */
    public void setCurrentZoomLevel( String zoomLevel )
    {
    }

    public boolean isLayoutWestToEast()
    {
        return true;
    }

    public IFigure getLinkLabelLayer()
    {
        return _linkLabelLayer;
    }

    public GraphLabelLayoutManager getLabelLayoutManager()
    {
        if ( _labelLayoutManager == null )
            _labelLayoutManager = GraphLabelLayoutManagerFactory.getOverviewLabelLayoutManager( isLayoutWestToEast() );
        return _labelLayoutManager;
    }

    /**
     * True when neighbor is selected, or is an end of a selected link or next to a selected node, other than
     * part. Parts already shown as deselected do not count (a viewer deselects all its parts before it empties
     * its selection).
     */
    public boolean isNeighborOfSelectedPart( IGraphEditPart part, GraphNodeEditPart neighbor )
    {
        for ( Object o : _viewer.getSelectedEditParts() )
        {
            EditPart selected = (EditPart) o;
            if ( selected == part || selected.getSelected() == EditPart.SELECTED_NONE )
                continue;
            if ( selected == neighbor )
                return true;
            if ( selected instanceof GraphLinkEditPart )
            {
                GraphLinkEditPart link = (GraphLinkEditPart) selected;
                if ( link.getSource() == neighbor || link.getTarget() == neighbor )
                    return true;
            }
            else if ( selected instanceof GraphNodeEditPart )
            {
                GraphNodeEditPart node = (GraphNodeEditPart) selected;
                for ( Object link : node.getSourceConnections() )
                    if ( ( (GraphLinkEditPart) link ).getTarget() == neighbor )
                        return true;
                for ( Object link : node.getTargetConnections() )
                    if ( ( (GraphLinkEditPart) link ).getSource() == neighbor )
                        return true;
            }
        }
        return false;
    }

    public void deselectionOccurred( IGraphEditPart part )
    {
        part.highlightNeighborhood( false );
        _toolbar.deselectionOccurred();
    }

    /**
     * The toolkit's toolbar: the tracing, link-label, export and print buttons on the toolkit's gradient,
     * then the zoom combo.
     */
    private class Toolbar extends GraphEditorToolbarPane
    {
        void create( Composite parent )
        {
            Composite bar = new Composite( parent, SWT.NONE );
            bar.setBackground( GraphEditorUtil.GREY_BLUE_BG_COLOR );
            GridLayout layout = new GridLayout( 2, false );
            layout.marginWidth = layout.marginHeight = layout.horizontalSpacing = 0;
            bar.setLayout( layout );
            bar.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );

            FigureCanvas buttons = new FigureCanvas( bar );
            Canvas zoom = createZoomCombo( bar );
            // the combo's fixed 16 pixels cut its text and arrow on GTK: it gets its own height, the bar around it
            int comboHeight = Math.max( ZOOM_COMBO_HEIGHT, getZoomCombo().computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );
            getZoomCombo().setSize( ZOOM_COMBO_WIDTH, comboHeight );
            int height = Math.max( DEFAULT_PANE_HEIGHT, comboHeight + 4 );
            GridData data = new GridData( SWT.LEFT, SWT.CENTER, false, false );
            data.widthHint = ZOOM_COMBO_WIDTH + PANE_PADDING;
            data.heightHint = comboHeight;
            zoom.setLayoutData( data );

            _topPaneRectHeight1 = DEFAULT_TOP_PANE_RECT_HEIGHT_1;
            _topPaneRectHeight2 = DEFAULT_TOP_PANE_RECT_HEIGHT_2;
            _topPaneRectHeight3 = height - 2 - _topPaneRectHeight1 - _topPaneRectHeight2;
            buttons.setScrollBarVisibility( FigureCanvas.NEVER );
            ToolBarFigure figure = new ToolBarFigure();
            figure.setForegroundColor( GraphEditorUtil.TOOLBAR_LIGHT_BG_COLOR );
            figure.setBackgroundColor( GraphEditorUtil.TOOLBAR_DARK_BG_COLOR );
            figure.setBorder( new MarginBorder( ( height - 16 ) / 2, PANE_PADDING, 0, PANE_PADDING ) );
            FlowLayout flow = new FlowLayout();
            flow.setMinorSpacing( FIGURE_PADDING );
            figure.setLayoutManager( flow );
            figure.add( createGraphTracingToolItem() );
            figure.add( createLinkLabelToolItem() );
            figure.add( createExportToImageToolItem() );
            figure.add( createPrintGraphToolItem() );
            buttons.setContents( figure );
            buttons.getViewport().setContentsTracksWidth( true );
            buttons.getViewport().setContentsTracksHeight( true );
            data = new GridData( SWT.FILL, SWT.TOP, true, false );
            data.heightHint = height;
            buttons.setLayoutData( data );
        }
    }
}
