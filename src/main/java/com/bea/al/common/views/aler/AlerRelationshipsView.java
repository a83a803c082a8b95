/*
 * Draws a graph of the relationships of the one asset selected in the ALER browser view. The
 * selection listener keeps _currentAsset up to date. When the view is visible and the connection
 * is Connected, it builds a new RelationshipModel and gives it to the GEF viewer. The part
 * listener catches up when the view becomes visible after the selection changed while it was
 * hidden. buildRelationshipsView sets up the viewer with a panning tool, a freeform root, this
 * view's edit part factory and an extra label layer. The public getters expose that layer, a
 * lazily created label layout manager and the current model.
 */
package com.bea.al.common.views.aler;

import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;
import com.bea.al.common.views.aler.reationship.parts.AssetModelFactory;
import com.bea.al.common.views.graph.layout.GraphLabelLayoutManager;
import com.bea.al.common.views.graph.layout.GraphLabelLayoutManagerFactory;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.tools.PanningSelectionTool;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.part.ViewPart;

/**
 * This is AquaLogic's rendering of the AquaLogic Repository (ALER) relationship model.
 */
public class AlerRelationshipsView extends ViewPart {

    private static final ResourceLoader _resourceLoader = new ResourceLoader(AlerRelationshipsView.class);

    /**
     * Created in buildRelationshipsView; each time a new RelationshipModel is built, setContents
     * replaces the whole diagram.
     */
    private ScrollingGraphicalViewer _relationshipsViewer;

    /**
     * Null until the first build; partVisible compares its selected asset's ID with _currentAsset
     * to decide whether a rebuild is due.
     */
    private RelationshipModel _model;

    /**
     * Updated even while the view is hidden, so it can point to a newer asset than the one _model
     * shows.
     */
    private AssetEntity _currentAsset = null;

    protected static final String LINK_LABEL_LAYER_ID = "LINK LABEL LAYER";

    /**
     * Set by addLinkLabelLayer while createPartControl runs; null before that.
     */
    protected FreeformLayer _linkLabelLayer;

    /**
     * Created on the first getLabelLayoutManager call and reused after that.
     */
    protected GraphLabelLayoutManager _labelLayoutManager = null;

    /**
     * Added to the page in createPartControl and removed from it in dispose.
     */
    private IPartListener2 _partListener;

    /**
     * Registered only for the ALER browser's view id, so selections in other parts never reach it.
     */
    private ISelectionListener _alerBrowserSelectionListener = new ISelectionListener() {

        public void selectionChanged(IWorkbenchPart part, ISelection selection) {

            // don't do anything if the selection is not a single asset
            AssetEntity assetEntity = getAssetEntityFromSelection(selection);
            // Empty, multi-asset or non-browser selections give null, which leaves both
            // _currentAsset and _model unchanged.
            if (assetEntity == null) {
                return;
            }

            // cull unnecessary updates to the model so that we only update when the 
            // selection is newer than what their already selected 
            if (_currentAsset != null && _currentAsset.getID() == assetEntity.getID()) {
                return;
            }
            // Recorded before the visibility check so that partVisible can later build the model
            // for an asset picked while the view was hidden.
            _currentAsset = assetEntity;

            // don't do anything if we're closed
            if (!AlerRelationshipsView.this.getViewSite().getPage().isPartVisible(AlerRelationshipsView.this)) {
                return;
            }

            AlerPreferences.AlerConnectionConfiguration connectionConfiguration =
                AlerPreferences.get().getConnectionConfiguration();
            assert connectionConfiguration != null;
            if (connectionConfiguration.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected) {
            }

            // only rebuild the model if we're connected
            connectionConfiguration = AlerPreferences.get().getConnectionConfiguration();
            assert connectionConfiguration != null;
            if (connectionConfiguration.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected) {
                // Each asset gets a fresh model; the viewer's edit part factory then creates the
                // diagram's parts from it.
                _model = new RelationshipModel(assetEntity);
                _relationshipsViewer.setContents(_model);
            }
        } // end of selectionChanged(IWorkbenchPart part, ISelection selection)

    };

    @Override
    public void createPartControl(Composite parent) {

        // The viewer has to exist before the listeners are registered, because both of them call
        // setContents on it.
        Control relationshipView = buildRelationshipsView(parent);

        IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
        help.setHelp(relationshipView, "com.bea.al.common.aler_relationship_view_context");

        // register to listen to AlerBrowser to selection events of this view's window
        getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(
            "com.bea.al.common.views.aler.AlerBrowser", _alerBrowserSelectionListener);

        // get the current selection from the alerbrowser, if there is one
        ISelection selection =
            getSite().getWorkbenchWindow().getSelectionService().getSelection();
        // Only records the asset; no model is built here, and partVisible builds it once the view
        // shows. This is null when the window's current selection is not a single-asset browser
        // selection.
        _currentAsset = getAssetEntityFromSelection(selection);

        // listen to see when we're visible
        getViewSite().getPage().addPartListener(_partListener = new IPartListener2() {

            public void partActivated(IWorkbenchPartReference partRef) {
            }

            public void partBroughtToTop(IWorkbenchPartReference partRef) {
            }

            public void partClosed(IWorkbenchPartReference partRef) {
            }

            public void partDeactivated(IWorkbenchPartReference partRef) {
            }

            public void partHidden(IWorkbenchPartReference partRef) {
            }

            public void partInputChanged(IWorkbenchPartReference partRef) {
            }

            public void partOpened(IWorkbenchPartReference partRef) {
            }

            public void partVisible(IWorkbenchPartReference partRef) {

                // 0 stands for "no model yet". For example, with _model null and a current asset
                // of ID 42, 42 != 0 so the model is built. If the model already shows asset 42,
                // the method returns at once.
                long modelId = _model != null ? _model.getSelectedAsset().getID() : 0;

                if (_currentAsset == null || _currentAsset.getID() == modelId) {
                    return;
                }

                AlerPreferences.AlerConnectionConfiguration connectionConfiguration =
                    AlerPreferences.get().getConnectionConfiguration();
                assert connectionConfiguration != null;

                if (connectionConfiguration.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected) {
                    Display display = Display.getDefault();
                    // BusyIndicator runs the build on this thread and shows a busy cursor until it
                    // finishes.
                    BusyIndicator.showWhile(display, new Runnable() {
                        public void run() {
                            _model = new RelationshipModel(_currentAsset);
                            _relationshipsViewer.setContents(_model);
                        }
                    });
                }
            } // end of partVisible(IWorkbenchPartReference partRef)
        });
    }

    private AssetEntity getAssetEntityFromSelection(ISelection selection) {
        if (selection instanceof AlerBrowserSelection) {
            AlerBrowserSelection ss = (AlerBrowserSelection)selection;
            assert ss != null;
            // Both the selection size and the entity array length must be exactly 1; otherwise the
            // method falls through to null.
            if (ss.size() == 1) {
                AssetEntity[] assets = ss.getAssetEntities();
                if (assets.length == 1) {
                    return assets[0];
                }
            }
        }
        return null;
    }

    private Control buildRelationshipsView(Composite parent) {
        _relationshipsViewer = new ScrollingGraphicalViewer();

        ScalableFreeformRootEditPart ep = new ScalableFreeformRootEditPart();
        _relationshipsViewer.setRootEditPart(ep);

        // The domain is given no editor. It only hosts the panning selection tool, which is set as
        // both default and active so that dragging pans straight away.
        DefaultEditDomain ded = new DefaultEditDomain(null);
        PanningSelectionTool pst = new PanningSelectionTool();
        ded.setDefaultTool(pst);
        ded.setActiveTool(pst);

        _relationshipsViewer.setEditDomain(ded);

        // createControl must run before getControl below returns the canvas, and before
        // addLinkLabelLayer looks up the root's layers.
        _relationshipsViewer.createControl(parent);

        // The factory is handed this view, whose public getters expose the label layer, layout
        // manager and model.
        _relationshipsViewer.setEditPartFactory(new AssetModelFactory(this));

        Control ctrl = _relationshipsViewer.getControl();
        assert(ctrl instanceof FigureCanvas);
        FigureCanvas fc = (FigureCanvas)ctrl;
        // Starts the diagram scrolled to the origin.
        fc.getViewport().setViewLocation(new Point(0, 0));
        fc.setBackground(ColorConstants.white);

        addLinkLabelLayer();

        return ctrl;
    }

    /**
     * Add a layer for link labels that will always be in front of the links.
     */
    private void addLinkLabelLayer() {
        // Create layer to hold the label panel for links
        LayerManager lm = (LayerManager)_relationshipsViewer.getEditPartRegistry().get(LayerManager.ID);
        // The layer manager is found in the edit part registry under its ID; the connection layer
        // is looked up by its string key, and its parent pane receives the new layer.
        IFigure connectionLayer = lm.getLayer("Connection Layer");
        assert connectionLayer.getParent() instanceof LayeredPane;
        LayeredPane layeredPane = (LayeredPane)connectionLayer.getParent();

        _linkLabelLayer = new FreeformLayer();
        // The new layer is keyed LINK_LABEL_LAYER_ID and placed relative to the connection layer
        // in the same pane, so it shares that pane's coordinates with the links.
        layeredPane.addLayerBefore(_linkLabelLayer, LINK_LABEL_LAYER_ID, connectionLayer);
    }

    public FreeformLayer getLinkLabelLayer() {
        return _linkLabelLayer;
    }

    public GraphLabelLayoutManager getLabelLayoutManager() {
        if (_labelLayoutManager == null) {
            _labelLayoutManager = GraphLabelLayoutManagerFactory.getOverviewLabelLayoutManager(false);
        }
        return _labelLayoutManager;
    }

    /**
     * Return the relationship model that was used to populate the relationships diagram.
     */
    public RelationshipModel getRelationshipModel() {
        return _model;
    }

    public void setFocus() {
    }

    @Override
    public void dispose() {

        // Both listeners are removed with the same id and instances used to add them;
        // _partListener stays null if createPartControl never ran, hence its check.
        super.dispose();

        if (_alerBrowserSelectionListener != null) {
            // Uses the same window and view id that were used to register the listener.
            getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(
                "com.bea.al.common.views.aler.AlerBrowser", _alerBrowserSelectionListener);
        }
        if (_partListener != null) {
            getSite().getPage().removePartListener(_partListener);
        }
    }

}
