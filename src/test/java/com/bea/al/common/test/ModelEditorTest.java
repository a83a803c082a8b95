/*
 * UI tests that run inside Eclipse under InEclipse, against a repository server started once for
 * the class. Each test opens ShippingModel in its graph editor through the repository browser's
 * context menu, then drives the editor from the test thread. All editors are closed after each
 * test. Widget work sits in ui(...) lambdas, whose return value is what the test asserts on.
 * Clicks that open dialogs are posted with asyncExec, so the test thread stays free to wait for
 * the dialog and work it. Helpers find nodes by label text, links by target name, and controls by
 * a depth-first search.
 */
package com.bea.al.common.test;

import static com.bea.al.common.test.TestRepository.closingDialogs;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PrintFigureOperation;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.graph.GraphEditorToolbarPane;
import com.bea.al.common.views.graph.IGraphEditor;
import com.bea.al.common.views.graph.actions.GraphEditorPrintGraphicalViewerOperation;
import com.bea.al.common.views.graph.figures.GraphLinkFigure;
import com.bea.al.common.views.graph.layout.LinkLabelVerticalLayoutManager;
import com.bea.al.common.views.graph.parts.GraphLinkEditPart;
import com.bea.al.common.views.graph.parts.GraphNodeEditPart;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.query.QueryCriteriaTerm;

import stubs.repository.RepositoryServer;

/**
 * The repository browser's "show model" item and the graph toolkit (views/graph), tried in the model editor it
 * opens (the stand-in in stubs/editor) on the model ShippingModel: two composites, 12 items, 17 wires.
 */
@RunWith(InEclipse.class)
public class ModelEditorTest
{
    /**
     * One server serves every test in the class and is stopped in disconnect.
     */
    private static RepositoryServer _server;

    @BeforeClass
    public static void connect() throws Exception
    {
        _server = TestRepository.start();
        TestRepository.connect(_server, "admin", "admin");
    }

    @AfterClass
    public static void disconnect() throws Exception
    {
        TestRepository.disconnect();
        _server.stop();
    }

    @After
    public void closeEditors() throws Exception
    {
        // Passing false closes without save prompts, so no editor is left for the next test's
        // getActiveEditor to pick up.
        ui(() -> page().closeAllEditors(false));
    }

    @Test
    public void showModelOpensTheModelEditorAndIsDisabledWithoutModel() throws Exception
    {
        // An asset without a model gives a disabled item.
        assertFalse(ui(() -> showModelItem("Billing Library").getEnabled()));

        assertEquals("Open Model ShippingModel", ui(() -> showModelItem("ShippingModel/TrackingService").getText()));
        IGraphEditor editor = openModel();
        assertEquals("NewSAMModelEditor", ui(() -> page().getActiveEditor().getEditorSite().getId()));
        assertEquals("ShippingModel", ui(() -> page().getActiveEditor().getTitle()));
        assertEquals(12, (int) ui(() -> nodes(editor).size()));
        // Each link is counted once, as a source connection of its source node, so the sum over
        // the 12 nodes is 17.
        assertEquals(17, (int) ui(() -> nodes(editor).stream().mapToInt(n -> n.getSourceConnections().size()).sum()));
    }

    @Test
    public void automaticLayoutPlacesTheNodesApartFromWestToEast() throws Exception
    {
        IGraphEditor editor = openModel();
        ui(() -> {
            List<GraphNodeEditPart> nodes = nodes(editor);
            for (GraphNodeEditPart a : nodes)
            {
                Rectangle bounds = a.getFigure().getBounds();
                // Every node gets a non-empty size, and no two distinct nodes overlap.
                assertTrue(name(a), bounds.width > 0 && bounds.height > 0);
                for (GraphNodeEditPart b : nodes)
                    assertTrue(name(a) + " overlaps " + name(b), a == b || !bounds.intersects(b.getFigure().getBounds()));
                for (Object o : a.getSourceConnections())
                {
                    GraphLinkEditPart link = (GraphLinkEditPart) o;
                    Rectangle target = ((GraphNodeEditPart) link.getTarget()).getFigure().getBounds();
                    // West to east means the source's right edge lies at or left of the target's
                    // x. The link's first and last points must lie within one pixel of their
                    // nodes' bounds, which allows for anchor points on the border.
                    assertTrue(name(a) + " east of " + name(link.getTarget()), bounds.right() <= target.x);
                    assertTrue(bounds.getExpanded(1, 1).contains(link.getGraphFigure().getPoints().getFirstPoint()));
                    assertTrue(target.getExpanded(1, 1).contains(link.getGraphFigure().getPoints().getLastPoint()));
                }
            }
            return null;
        });
    }

    @Test
    public void zoomFromTheComboAppliesLevelsFitsTheWindowAndKeepsTheZoomOnBadText() throws Exception
    {
        IGraphEditor editor = openModel();
        GraphEditorToolbarPane bar = toolbar();
        ZoomManager zoom = ui(() -> ((ScalableFreeformRootEditPart) editor.getGraphViewer().getRootEditPart()).getZoomManager());
        CCombo combo = bar.getZoomCombo();

        chooseZoom(combo, "150%");
        // The "150%" entry sets the zoom to 1.5.
        assertEquals(1.5, zoom.getZoom(), 0.001);
        assertEquals("150%", ui(() -> combo.getText()));

        chooseZoom(combo, "Fit to Window");
        assertEquals("Fit to Window", ui(() -> combo.getText()));
        ui(() -> {
            Rectangle graph = editor.getModelEditPart().getFigure().getBounds();
            org.eclipse.swt.graphics.Rectangle window = ((FigureCanvas) editor.getGraphViewer().getControl()).getClientArea();
            // "Fit to Window" means the scaled graph fits inside the client area (1 px tolerance)
            // and reaches at least one side of it (2 px tolerance), so the tighter dimension
            // decides the zoom.
            assertTrue(graph.width * zoom.getZoom() <= window.width + 1 && graph.height * zoom.getZoom() <= window.height + 1);
            assertTrue(graph.width * zoom.getZoom() >= window.width - 2 || graph.height * zoom.getZoom() >= window.height - 2);
            return null;
        });

        double fit = zoom.getZoom();
        ui(() -> {
            // DefaultSelection is what pressing Enter fires. Text that cannot be parsed leaves the
            // zoom at its fitted value, and the combo shows the current zoom text again.
            combo.setText("big");
            combo.notifyListeners(SWT.DefaultSelection, new Event());
            return null;
        });
        assertEquals(fit, zoom.getZoom(), 0.0001);
        assertEquals(zoom.getZoomAsText(), ui(() -> combo.getText()));
    }

    @Test
    public void tracingDimsTheNodesOutsideTheSelectedNeighbourhood() throws Exception
    {
        IGraphEditor editor = openModel();
        GraphEditorToolbarPane bar = toolbar();
        // The icons are captured before tracing is switched on, as the undimmed reference for
        // dimmed().
        Map<String, Image> icons = ui(() -> icons(editor));
        click(bar.getGraphTracingButton());
        assertTrue(editor.isTracingEnabled());
        ui(() -> {
            // With tracing on and nothing selected, every node is dimmed.
            for (GraphNodeEditPart n : nodes(editor))
                assertTrue(name(n), dimmed(n, icons));
            editor.getGraphViewer().select(node(editor, "ShipmentService"));
            return null;
        });
        // The pause lets the selection's highlighting reach the figures before they are checked.
        pause(200);
        ui(() -> {
            // The selected node and the nodes linked to it stay bright and the rest are dimmed. A
            // link outside the neighbourhood is drawn light gray, and one inside it is not.
            for (String name : Arrays.asList("ShipmentService", "ShippingComposite", "ShipmentComponent"))
                assertFalse(name, dimmed(node(editor, name), icons));
            for (String name : Arrays.asList("TrackingService", "CarrierComposite", "carrierRef"))
                assertTrue(name, dimmed(node(editor, name), icons));
            assertEquals(ColorConstants.lightGray, link(node(editor, "ShippingComposite"), "TrackingService").getForegroundColor());
            assertNotEquals(ColorConstants.lightGray, link(node(editor, "ShippingComposite"), "ShipmentService").getForegroundColor());
            return null;
        });

        click(bar.getGraphTracingButton());
        assertFalse(editor.isTracingEnabled());
        // Tracing off restores every original icon.
        ui(() -> {
            for (GraphNodeEditPart n : nodes(editor))
                assertFalse(name(n), dimmed(n, icons));
            return null;
        });
    }

    @Test
    public void linkLabelsShowApartAndHide() throws Exception
    {
        IGraphEditor editor = openModel();
        GraphEditorToolbarPane bar = toolbar();
        click(bar.getLinkLabelButton());
        // The pause lets the labels be laid out before their bounds are read.
        pause(300);
        assertTrue(editor.isShowLinkLabelEnabled());
        // One label per link, reached through each node's source connections.
        List<Label> labels = ui(() -> {
            List<Label> all = new ArrayList<Label>();
            for (GraphNodeEditPart n : nodes(editor))
                for (Object link : n.getSourceConnections())
                    all.add(((GraphLinkEditPart) link).getGraphFigure().getLinkLabel());
            return all;
        });
        ui(() -> {
            for (Label label : labels)
            {
                // Every label must be visible, sit on the editor's link-label layer, have a width,
                // and overlap no other label.
                assertTrue(label.getText(), label.isVisible() && label.getParent() == editor.getLinkLabelLayer());
                assertTrue(label.getText(), label.getBounds().width > 0);
                for (Label other : labels)
                    assertTrue(label.getText() + " on " + other.getText(), label == other || !label.getBounds().intersects(other.getBounds()));
            }
            return null;
        });

        click(bar.getLinkLabelButton());
        assertFalse(editor.isShowLinkLabelEnabled());
        // The same Label objects are reused and are only hidden.
        assertTrue(ui(() -> labels.stream().noneMatch(Label::isVisible)));
    }

    @Test
    public void selectingNodesHighlightsTheirNeighbourhoodUntilDeselected() throws Exception
    {
        IGraphEditor editor = openModel();
        ui(() -> {
            GraphNodeEditPart shipment = node(editor, "ShipmentService");
            GraphNodeEditPart tracking = node(editor, "TrackingService");
            GraphNodeEditPart composite = node(editor, "ShippingComposite");
            editor.getGraphViewer().select(shipment);
            // Selecting ShipmentService marks its composite and component as neighbours but
            // nothing on the tracking side.
            assertTrue(neighbour(composite) && neighbour(node(editor, "ShipmentComponent")));
            assertFalse(neighbour(tracking) || neighbour(node(editor, "TrackingComponent")));
            assertTrue(link(composite, "ShipmentService").isEnabledAsANeighbor());

            // the composite stays highlighted while a selected node next to it remains
            editor.getGraphViewer().appendSelection(tracking);
            // Deselecting ShipmentService while TrackingService stays selected drops
            // ShipmentComponent, whose only selected neighbour is gone.
            editor.getGraphViewer().deselect(shipment);
            assertTrue(neighbour(composite) && neighbour(node(editor, "TrackingComponent")));
            assertFalse(neighbour(node(editor, "ShipmentComponent")));

            // deselectAll leaves no node marked as a neighbour.
            editor.getGraphViewer().deselectAll();
            for (GraphNodeEditPart n : nodes(editor))
                assertFalse(name(n), neighbour(n));
            return null;
        });
    }

    @Test
    public void exportWritesBmpAndJpgAsksBeforeReplacingAndRefusesAForbiddenCharacter() throws Exception
    {
        IGraphEditor editor = openModel();
        Path folder = Files.createTempDirectory("export");
        // The exported image is expected to be exactly as wide as the graph figure.
        int width = ui(() -> editor.getModelEditPart().getFigure().getBounds().width);
        for (String type : Arrays.asList(".bmp", ".jpg"))
        {
            click(toolbar().getExportButton());
            Shell dialog = dialog("Export Graph to Image");
            ui(() -> {
                fill(dialog, folder.toString(), "graph", type);
                button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
                return null;
            });
            pause(300);
            // ImageLoader reads the written file back, proving it is a valid image of that type.
            ImageData[] image = new ImageLoader().load(folder.resolve("graph" + type).toString());
            assertEquals(width, image[0].width);
        }

        // an existing file is kept when the user does not confirm, and the dialog stays open
        click(toolbar().getExportButton());
        Shell dialog = dialog("Export Graph to Image");
        ui(() -> {
            fill(dialog, folder.toString(), "graph", ".bmp");
            return null;
        });
        // OK is posted asynchronously because the confirmation is modal and would block a ui call
        // until closed; the test thread instead waits for "File Exists".
        display().asyncExec(() -> button(dialog, "OK").notifyListeners(SWT.Selection, new Event()));
        Shell confirm = dialog("File Exists");
        ui(() -> {
            // Cancel keeps the existing file and leaves the export dialog open.
            button(confirm, "Cancel").notifyListeners(SWT.Selection, new Event());
            return null;
        });
        pause(200);
        ui(() -> {
            assertFalse(dialog.isDisposed());
            // A name with "?" shows the error text and disables OK.
            fill(dialog, folder.toString(), "graph?", ".bmp");
            assertTrue(texts(dialog).contains("The file name contains characters that are not allowed."));
            assertFalse(button(dialog, "OK").isEnabled());
            dialog.close();
            return null;
        });
    }

    /** The image the export paints the graph on, and its graphics context, are released once it is saved. */
    @Test
    public void exportReleasesTheImageItPaintsOn() throws Exception
    {
        IGraphEditor editor = openModel();
        Path folder = Files.createTempDirectory("export");
        Rectangle graph = ui(() -> editor.getModelEditPart().getFigure().getBounds().getCopy());
        ui(() -> {
            // With tracking on, the Display records resources allocated from now on in
            // getDeviceData().objects. The finally block switches tracking off again.
            display().setTracking(true);
            return null;
        });
        try
        {
            click(toolbar().getExportButton());
            Shell dialog = dialog("Export Graph to Image");
            ui(() -> {
                fill(dialog, folder.toString(), "graph", ".bmp");
                button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
                return null;
            });
            pause(300);
            assertTrue(Files.exists(folder.resolve("graph.bmp")));
            // The expected result is an empty list: no GC and no Image exactly the size of the
            // graph may still be allocated after the export.
            assertEquals(List.of(), ui(() -> Stream.of(display().getDeviceData().objects).filter(o -> o instanceof GC
                || o instanceof Image && ((Image) o).getBounds().width == graph.width && ((Image) o).getBounds().height == graph.height)
                .collect(Collectors.toList())));
        }
        finally
        {
            ui(() -> {
                display().setTracking(false);
                return null;
            });
        }
    }

    /**
     * North-to-south link labels: end labels that start on labels placed before move along the link, also when
     * its middle segment is horizontal.
     */
    @Test
    public void verticalLabelLayoutKeepsEndLabelsByALinkWithAHorizontalMiddle() throws Exception
    {
        ui(() -> {
            PolylineConnection link = new PolylineConnection();
            // The points form a vertical segment from (100,20) to (100,60), a horizontal middle to
            // (200,60), then a vertical segment down to (200,100). The first call places the
            // labels. On the second call the labels start on those earlier ones and must move
            // along the link. Each returned rectangle must meet the link bounds widened by 50 px
            // on every side, roughly x 50 to 250 and y -30 to 150.
            link.setPoints(new PointList(new int[] { 100, 20, 100, 60, 200, 60, 200, 100 }));
            LinkLabelVerticalLayoutManager layout = new LinkLabelVerticalLayoutManager();
            layout.layoutLinkLabel(link, new Label("source"), new Label("target"));
            for (Rectangle label : layout.layoutLinkLabel(link, new Label("source"), new Label("target")))
                assertTrue(label.toString(), link.getBounds().getExpanded(50, 50).intersects(label));
            return null;
        });
    }

    @Test
    public void printAsksForTheModeAndPrintsEachModeToThePdfPrinter() throws Exception
    {
        IGraphEditor editor = openModel();
        // closingDialogs returns the texts of the dialogs it closed; exactly one must appear, the
        // print-mode question.
        List<String> texts = closingDialogs(() -> {
            click(toolbar().getPrintButton());
            return null;
        });
        assertEquals(1, texts.size());
        assertTrue(texts.get(0), texts.get(0).startsWith("Print Mode"));

        Path out = Path.of(System.getProperty("user.home"), "PDF");
        // This test looks for the PDF printer's output in the PDF folder of the user's home; if no
        // printer named "PDF" exists, it fails with a setup hint.
        PrinterData pdf = Stream.of(ui(() -> Printer.getPrinterList())).filter(p -> p.name.equals("PDF")).findFirst()
            .orElseThrow(() -> new AssertionError("no PDF printer: run ./run.sh setup"));
        for (int mode : new int[] { PrintFigureOperation.TILE, PrintFigureOperation.FIT_PAGE, PrintFigureOperation.FIT_WIDTH,
            PrintFigureOperation.FIT_HEIGHT })
        {
            String job = "ModelEditorTestMode" + mode;
            ui(() -> {
                // Each mode gets a new Printer, which the operation's cleanup disposes after the
                // run.
                GraphEditorPrintGraphicalViewerOperation op = new GraphEditorPrintGraphicalViewerOperation(new Printer(pdf),
                    editor.getGraphViewer());
                op.setPrintMode(mode);
                op.run(job);
                return null;
            });
            Path file = null;
            // The loop polls up to 100 times at 200 ms, about 20 seconds, for a finished file. The
            // file is then deleted so a later run cannot match it.
            for (int i = 0; i < 100 && file == null; i++)
            {
                pause(200);
                file = pdfFile(out, job);
            }
            assertNotNull("no PDF for " + job + " in " + out, file);
            Files.delete(file);
        }
    }

    @Test
    public void printWithoutAnyPrinterShowsTheNoPrinterMessage() throws Exception
    {
        openModel();
        // no printer at all: SWT's switch that makes it find none
        Field disabled = Printer.class.getDeclaredField("disablePrinting");
        // The field is static, hence the null target; finally restores it so later tests find
        // printers again.
        disabled.setAccessible(true);
        disabled.setBoolean(null, true);
        try
        {
            click(toolbar().getPrintButton());
            Shell dialog = dialog("Print");
            ui(() -> {
                assertTrue(String.valueOf(texts(dialog)), texts(dialog).contains("No printer is available."));
                dialog.close();
                return null;
            });
        }
        finally
        {
            disabled.setBoolean(null, false);
        }
    }

    /** Opens ShippingModel through the "show model" item of the asset's context menu; returns the editor. */
    private static IGraphEditor openModel() throws Exception
    {
        ui(() -> {
            MenuItem item = showModelItem("ShippingModel");
            assertTrue(item.getEnabled());
            item.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The pause lets the editor open and become active before it is read.
        pause(300);
        IEditorPart editor = ui(() -> page().getActiveEditor());
        assertTrue(String.valueOf(editor), editor instanceof IGraphEditor);
        return (IGraphEditor) editor;
    }

    /**
     * The "show model" item of the context menu of the asset with that name in the repository browser's results
     * (put there as the search hands them over; on the UI thread).
     */
    private static MenuItem showModelItem(String assetName) throws Exception
    {
        // The asset is found by an exact name match, and exactly one match is required.
        AssetEntity[] found = AlerPreferences.get().getConnectionConfiguration().getEndpoint().queryAssets(
            QueryCriteriaTerm.Factory.newInstance(QueryCriteriaTerm.Key.NAME, QueryCriteriaTerm.Operator.EQ, assetName));
        assertEquals(assetName, 1, found.length);
        AlerBrowser browser = (AlerBrowser) page().showView(AlerBrowser.VIEW_ID);
        browser.newQueryResults(found);
        // The results table is the one whose single item carries this asset as data. Firing
        // SWT.Show lets the menu's listeners fill and enable its items before they are read.
        Table table = find(browser.getMainPane(), Table.class, t -> t.getItemCount() == 1 && found[0].equals(t.getItem(0).getData()));
        table.setSelection(0);
        Menu menu = table.getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        for (MenuItem item : menu.getItems())
            if (item.getText().startsWith("Open Model"))
                return item;
        throw new AssertionError("no show-model item for " + assetName);
    }

    private static IWorkbenchPage page()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    private static GraphEditorToolbarPane toolbar() throws Exception
    {
        // The toolbar pane is obtained from the active editor as an adapter.
        return ui(() -> page().getActiveEditor().getAdapter(GraphEditorToolbarPane.class));
    }

    private static List<GraphNodeEditPart> nodes(IGraphEditor editor)
    {
        List<GraphNodeEditPart> nodes = new ArrayList<GraphNodeEditPart>();
        // Every child of the contents part is cast to GraphNodeEditPart.
        for (Object part : editor.getModelEditPart().getChildren())
            nodes.add((GraphNodeEditPart) part);
        return nodes;
    }

    private static GraphNodeEditPart node(IGraphEditor editor, String name)
    {
        // Returns the first node whose label matches; get() throws NoSuchElementException when
        // there is none.
        return nodes(editor).stream().filter(n -> name(n).equals(name)).findFirst().get();
    }

    private static String name(Object nodePart)
    {
        // A node's name is the text of its Label figure.
        return ((Label) ((GraphNodeEditPart) nodePart).getFigure()).getText();
    }

    /** The figure of the link from the node to the node of that name. */
    private static GraphLinkFigure link(GraphNodeEditPart from, String to)
    {
        for (Object link : from.getSourceConnections())
            if (name(((GraphLinkEditPart) link).getTarget()).equals(to))
                return ((GraphLinkEditPart) link).getGraphFigure();
        throw new AssertionError("no link to " + to);
    }

    /** The icons of the nodes by name. */
    private static Map<String, Image> icons(IGraphEditor editor)
    {
        // toMap throws on a duplicate name.
        return nodes(editor).stream().collect(Collectors.toMap(n -> name(n), n -> ((Label) n.getFigure()).getIcon()));
    }

    private static boolean dimmed(GraphNodeEditPart node, Map<String, Image> icons)
    {
        Image icon = ((Label) node.getFigure()).getIcon();
        // Icons are compared by identity. The icon must be either the reference or the Image that
        // convertImageToDimmed returns for it; anything else fails.
        assertTrue(name(node), icon == icons.get(name(node)) || icon == AlCommonPlugin.convertImageToDimmed(icons.get(name(node))));
        return icon != icons.get(name(node));
    }

    private static boolean neighbour(GraphNodeEditPart node)
    {
        return node.getGraphFigure().isEnabledAsANeighbor();
    }

    /** Chooses the entry of the zoom combo as the user does. */
    private static void chooseZoom(CCombo combo, String entry) throws Exception
    {
        ui(() -> {
            // This selects the entry and fires Selection, as a user's choice would.
            combo.select(combo.indexOf(entry));
            combo.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    /**
     * Clicks a toolbar button: its canvas gets the mouse events of a click there (later on the UI thread, so that a
     * dialog the click opens can be worked from the test thread).
     */
    private static void click(IFigure button) throws Exception
    {
        // Posted with asyncExec, so a modal dialog opened by the click does not block this method.
        // The canvas chosen is the FigureCanvas whose contents is an ancestor of the button
        // figure. Move, down and up are sent at the button's center, with button 0 for the move
        // and 1 for the press and release.
        display().asyncExec(() -> {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            FigureCanvas canvas = find(shell, FigureCanvas.class, c -> {
                for (IFigure f = button; f != null; f = f.getParent())
                    if (f == c.getContents())
                        return true;
                return false;
            });
            for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp })
            {
                Event e = new Event();
                e.x = button.getBounds().getCenter().x;
                e.y = button.getBounds().getCenter().y;
                e.button = type == SWT.MouseMove ? 0 : 1;
                canvas.notifyListeners(type, e);
            }
        });
        pause(300);
    }

    /** Waits for the dialog of that title to open. */
    private static Shell dialog(String title) throws Exception
    {
        // The loop checks for the dialog up to 50 times at 100 ms, about 5 seconds.
        for (int i = 0; i < 50; i++)
        {
            Shell shell = ui(() -> Stream.of(display().getShells()).filter(s -> s.isVisible() && title.equals(s.getText()))
                .findFirst().orElse(null));
            if (shell != null)
                return shell;
            pause(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Fills in the export dialog. */
    private static void fill(Shell dialog, String folder, String name, String type)
    {
        // The dialog's controls are found by their "name" data key.
        find(dialog, Text.class, t -> "LocationText".equals(t.getData("name"))).setText(folder);
        find(dialog, Text.class, t -> "FileNameText".equals(t.getData("name"))).setText(name);
        Combo combo = find(dialog, Combo.class, c -> "ImageTypeCombo".equals(c.getData("name")));
        combo.select(combo.indexOf(type));
    }

    private static Button button(Shell dialog, String text)
    {
        return find(dialog, Button.class, b -> text.equals(b.getText()));
    }

    private static List<String> texts(Composite composite)
    {
        // Collects label texts from all nesting levels, depth first.
        List<String> texts = new ArrayList<String>();
        for (Control c : composite.getChildren())
        {
            if (c instanceof org.eclipse.swt.widgets.Label)
                texts.add(((org.eclipse.swt.widgets.Label) c).getText());
            if (c instanceof Composite)
                texts.addAll(texts((Composite) c));
        }
        return texts;
    }

    /**
     * Searches depth first and returns the first control that passes the test, or null when none
     * does.
     */
    private static <T extends Control> T find(Composite in, Class<T> type, Predicate<T> test)
    {
        for (Control c : in.getChildren())
        {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Composite)
            {
                T found = find((Composite) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The finished PDF the PDF printer wrote for the job, or null. */
    private static Path pdfFile(Path out, String job) throws Exception
    {
        if (!Files.isDirectory(out))
            return null;
        try (Stream<Path> files = Files.list(out))
        {
            for (Path p : files.filter(f -> f.getFileName().toString().startsWith(job)).collect(Collectors.toList()))
            {
                // ISO-8859-1 maps every byte to one character, so binary content reads as text
                // without decoding errors. Requiring both %PDF at the start and %%EOF at the end
                // skips a file still being written.
                String text = new String(Files.readAllBytes(p), "ISO-8859-1");
                if (text.startsWith("%PDF") && text.trim().endsWith("%%EOF"))
                    return p;
            }
        }
        return null;
    }
}
