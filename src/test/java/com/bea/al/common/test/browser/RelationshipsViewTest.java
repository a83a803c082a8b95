package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.closingDialogs;
import static com.bea.al.common.test.TestRepository.connect;
import static com.bea.al.common.test.TestRepository.disconnect;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.browser.Browser.click;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.browser.Browser.page;
import static com.bea.al.common.test.browser.Browser.search;
import static com.bea.al.common.test.browser.Browser.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.ListenerList;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.AlerBrowserSelection;
import com.bea.al.common.views.aler.AlerBrowserSelection.AlerAssetPropertySource;
import com.bea.al.common.views.aler.AlerRelationshipsView;
import com.bea.al.common.views.aler.DisplayAssetPropViewsButton;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.reationship.figures.AssetCollectionWithLabelFigure;
import com.bea.al.common.views.aler.reationship.figures.AssetFigure;
import com.bea.al.common.views.aler.reationship.figures.AssetRelationFigure;
import com.bea.al.common.views.aler.reationship.model.RelationshipModel;
import com.bea.sync.repmodel.entity.AssetEntity;

import stubs.repository.RepositoryServer;

/** The Asset Relationships view: the diagram of the asset selected in the repository browser's results. */
@RunWith(InEclipse.class)
public class RelationshipsViewTest
{
    private RepositoryServer _server;
    private AlerBrowser _browser;

    /** Connects, shows every asset in the results and opens the relationships view. */
    @Before
    public void searchAll() throws Exception
    {
        _server = TestRepository.start();
        connect(_server, "admin", "admin");
        _browser = Browser.open();
        ui(() -> {
            click(get(_browser, "_searchPane._clearButton"));
            return null;
        });
        search(_browser, "Yes");
        ui(() -> page().showView(AlerBrowser.RELATIONSHIPS_VIEW_ID));
    }

    /** Closes the views, so that the next test class opens them fresh. */
    @AfterClass
    public static void closeViews() throws Exception
    {
        ui(() -> {
            page().hideView(page().findView(AlerBrowser.RELATIONSHIPS_VIEW_ID));
            return null;
        });
        Browser.close();
    }

    @After
    public void stop() throws Exception
    {
        disconnect();
        _server.stop();
    }

    /**
     * The asset in the middle, its upstream groups above and downstream groups below, one per role with its assets,
     * linked to it; role labels only on the ordered two-way link; the next asset replaces the whole diagram.
     */
    @Test
    public void selectedAssetIsDrawnWithOneBoxPerRoleAndTheNextReplacesIt() throws Exception
    {
        select(_browser, "OrderModel/OrderService");
        assertEquals(List.of("[contains: OrderModel, depends on: Order Portal, predecessor: OrderModel/CustomerService]",
            "OrderService (1.0)", "[used by: Billing Library]",
            "[OrderService (1.0) -> used by, contains -> OrderService (1.0), depends on -> OrderService (1.0),"
                + " predecessor <-> OrderService (1.0)]", "[predecessor, successor]"), diagram());

        select(_browser, "Order Portal");
        assertEquals(List.of("[related to: Integration Guide]", "Order Portal (3.0)", "[used by: OrderModel/OrderService]",
            "[Order Portal (3.0) -> used by, related to <-> Order Portal (3.0)]", "[]"), diagram());
    }

    /** Only one asset of a connected selection is drawn: a new search's empty selection, two assets, or a selection
     * while disconnected leave the diagram. */
    @Test
    public void otherSelectionsLeaveTheDiagram() throws Exception
    {
        select(_browser, "OrderModel/OrderService");
        List<String> drawn = diagram();
        AssetEntity[] two = ui(() -> {
            Table table = Browser.resultsTable(_browser);
            return new AssetEntity[] { (AssetEntity) table.getItem(0).getData(), (AssetEntity) table.getItem(1).getData() };
        });
        AlerBrowserSelection both = selection(two), first = selection(two[0]);
        setSelection(both);
        assertEquals(drawn, diagram());
        search(_browser, "Yes");
        assertEquals(drawn, diagram());

        disconnect();
        assertEquals(ConnectionStatus.Disconnected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
        setSelection(first);
        assertEquals(drawn, diagram());
    }

    /** An asset selected while the view is closed is drawn when the detail views button opens it. */
    @Test
    public void detailViewsButtonOpensTheViewWithTheSelectedAsset() throws Exception
    {
        ui(() -> {
            page().hideView(page().findView(AlerBrowser.RELATIONSHIPS_VIEW_ID));
            return null;
        });
        select(_browser, "Integration Guide");
        ui(() -> {
            DisplayAssetPropViewsButton details = get(_browser, "_displayPropViewsButton");
            click(get(details, "_propsButton"));
            return null;
        });
        assertEquals("Integration Guide (1.2)", diagram().get(1));
        assertEquals("[related to: Order Portal]", diagram().get(2));
    }

    /** The server is gone when the relationships are read: the connection-lost dialog, and the asset alone. */
    @Test
    public void lostConnectionShowsTheDialogAndTheAssetAlone() throws Exception
    {
        _server.stop();
        List<String> dialogs = closingDialogs(() -> {
            select(_browser, "Billing Library");
            return null;
        });
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0), dialogs.get(0).contains("The connection to the repository was lost."));
        assertEquals(List.of("[]", "Billing Library (2.1)", "[]", "[]", "[]"), diagram());
        assertEquals(ConnectionStatus.Disconnected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
    }

    /** Closing the view, while another window is active, takes its listeners off its own page and window. */
    @Test
    public void closedViewLeavesNoListenersBehind() throws Exception
    {
        IWorkbenchWindow first = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        IWorkbenchWindow second = ui(() -> PlatformUI.getWorkbench().openWorkbenchWindow(null));
        Point pointer = ui(() -> display().getCursorLocation());
        try
        {
            // Without a window manager, two windows on top of each other under the pointer can pass the activation
            // back and forth for ever: the second one goes to a free corner of the screen, and the pointer onto it.
            ui(() -> {
                org.eclipse.swt.graphics.Rectangle screen = display().getBounds();
                second.getShell().setBounds(screen.width - 200, screen.height - 150, 200, 150);
                display().setCursorLocation(screen.width - 100, screen.height - 75);
                return null;
            });
            for (int i = 0; i < 50 && ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()) != second; i++)
            {
                ui(() -> {
                    second.getShell().forceActive();
                    return null;
                });
                pause(100);
            }
            assertSame(second, ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
            assertEquals(List.of("part 1", "selection 1"), viewListeners(first));
            ui(() -> {
                first.getActivePage().hideView(first.getActivePage().findView(AlerBrowser.RELATIONSHIPS_VIEW_ID));
                return null;
            });
            assertEquals(List.of("part 0", "selection 0"), viewListeners(first));
        }
        finally
        {
            ui(() -> second.close());
            ui(() -> {
                display().setCursorLocation(pointer);
                first.getShell().forceActive();
                return null;
            });
            pause(300);
        }
    }

    /** How many part listeners on the window's page and AlerBrowser selection listeners on the window are the view's. */
    private static List<String> viewListeners(IWorkbenchWindow window) throws Exception
    {
        return ui(() -> {
            int part = 0, selection = 0;
            for (Object l : ((ListenerList<?>) get(window.getActivePage(), "partListener2List")).getListeners())
                part += l.getClass().getName().startsWith(AlerRelationshipsView.class.getName()) ? 1 : 0;
            Map<String, Set<?>> targeted = get(window.getSelectionService(), "targetedListeners");
            for (Object l : targeted.getOrDefault(AlerBrowser.VIEW_ID, Set.of()))
                selection += l.getClass().getName().startsWith(AlerRelationshipsView.class.getName()) ? 1 : 0;
            return List.of("part " + part, "selection " + selection);
        });
    }

    /** The browser's selection of the assets, as its tables make it. */
    private static AlerBrowserSelection selection(AssetEntity... assets) throws Exception
    {
        return ui(() -> {
            AlerAssetPropertySource[] sources = new AlerAssetPropertySource[assets.length];
            for (int i = 0; i < assets.length; i++)
                sources[i] = new AlerAssetPropertySource(assets[i]);
            return new AlerBrowserSelection(AlerPreferences.get().getConnectionConfiguration(), sources);
        });
    }

    private void setSelection(AlerBrowserSelection selection) throws Exception
    {
        ui(() -> {
            _browser.getSelectionProvider().setSelection(selection);
            return null;
        });
    }

    /**
     * The drawn diagram: the boxes wholly above the asset ("role: assets"), the asset's text, the boxes wholly below
     * it, the links ("source -> target", "<->" with arrows at both ends) and the texts in the link label layer.
     */
    private List<String> diagram() throws Exception
    {
        pause(500);
        return ui(() -> {
            AlerRelationshipsView view = (AlerRelationshipsView) page().findView(AlerBrowser.RELATIONSHIPS_VIEW_ID);
            GraphicalViewer viewer = get(view, "_relationshipsViewer");
            RelationshipModel model = (RelationshipModel) viewer.getContents().getModel();
            AssetFigure asset = (AssetFigure) part(viewer, model.getSelectedAsset()).getFigure();
            TreeSet<String> above = new TreeSet<String>(), below = new TreeSet<String>(), links = new TreeSet<String>();
            for (Object o : viewer.getContents().getChildren())
            {
                GraphicalEditPart part = (GraphicalEditPart) o;
                for (Object c : part.getSourceConnections())
                {
                    ConnectionEditPart link = (ConnectionEditPart) c;
                    AssetRelationFigure figure = (AssetRelationFigure) link.getFigure();
                    links.add(name(link.getSource()) + (get(figure, "startArrow") != null ? " <-> " : " -> ")
                        + name(link.getTarget()));
                }
                if (part.getModel() instanceof RelationshipModel.RelationshipGroup)
                {
                    RelationshipModel.RelationshipGroup group = (RelationshipModel.RelationshipGroup) part.getModel();
                    assertTrue(part.getFigure() instanceof AssetCollectionWithLabelFigure);
                    List<String> assets = new ArrayList<String>();
                    for (AssetEntity a : group.getConatinedAssets())
                        assets.add(a.getName());
                    Rectangle box = part.getFigure().getBounds();
                    (box.bottom() < asset.getBounds().y ? above : box.y > asset.getBounds().bottom() ? below : links)
                        .add(group.getName() + ": " + String.join(", ", assets));
                }
            }
            TreeSet<String> labels = new TreeSet<String>();
            for (Object label : view.getLinkLabelLayer().getChildren())
                labels.add(((Label) label).getText());
            return List.of(above.toString(), asset.getText(), below.toString(), links.toString(), labels.toString());
        });
    }

    private static GraphicalEditPart part(GraphicalViewer viewer, Object model)
    {
        return (GraphicalEditPart) viewer.getEditPartRegistry().get(model);
    }

    private static String name(EditPart part)
    {
        Object model = part.getModel();
        return model instanceof RelationshipModel.RelationshipGroup ? ((RelationshipModel.RelationshipGroup) model).getName()
            : ((AssetFigure) ((GraphicalEditPart) part).getFigure()).getText();
    }
}
