/*
 * Runs inside Eclipse and checks each reusable part through the example view, using the repository
 * data that TestRepository.start serves. Setup connects as admin and opens the view once, and all
 * tests share it. Search-based tests first run Parts.search, which closes the consumable services
 * notice, and then select an asset. Dialog tests click with pressLater, wait for the dialog with
 * shell, act in it through ui, then poll the view's result text with waitFor. Teardown
 * disconnects, stops the server and clears the al.product.home property that the patch profile
 * test sets.
 */
package com.bea.al.common.test.parts;

import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.parts.Parts.press;
import static com.bea.al.common.test.parts.Parts.pressLater;
import static com.bea.al.common.test.parts.Parts.result;
import static com.bea.al.common.test.parts.Parts.select;
import static com.bea.al.common.test.TestRepository.shell;
import static com.bea.al.common.test.parts.Parts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.example.ReusablePartsView;
import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;

import stubs.repository.RepositoryServer;

/** The example view of the parts offered to other plug-ins: each part with real input, through the view. */
@RunWith(InEclipse.class)
public class ReusablePartsTest
{
    /**
     * The server for the whole class, with the default repository data.
     */
    private static RepositoryServer _server;
    /**
     * The example view opened once; each test starts from its own search and selection.
     */
    private static ReusablePartsView _view;

    @BeforeClass
    public static void connectAndOpen() throws Exception
    {
        _server = TestRepository.start();
        TestRepository.connect(_server, "admin", "admin");
        _view = Parts.open();
    }

    @AfterClass
    public static void close() throws Exception
    {
        TestRepository.disconnect();
        _server.stop();
        // Cleared so that later classes do not read the product home set by the patch profile
        // test.
        System.clearProperty("al.product.home");
    }

    /** Search pane: only consumable services come back; selecting one fills its public services table. */
    @Test
    public void searchFillsTheServicesTableOfTheSelectedAsset() throws Exception
    {
        List<String> found = Parts.search(_view);
        assertTrue(found.contains("InventoryModel/StockService"));
        // Billing Library is in the repository but is not a consumable service, so the search
        // leaves it out.
        assertFalse(found.contains("Billing Library"));
        select(_view, "InventoryModel/StockService");
        // The field lookup and getTable run on the UI thread. The Table reference is then reused
        // in the ui calls below.
        Table services = ui(() -> ((TableViewer) get(_view, "_browserPane._serviceViewer")).getTable());
        List<String> row = ui(() -> {
            List<String> cells = new ArrayList<String>();
            TableItem item = services.getItem(0);
            // Columns 1 to 4 hold the name, description, WSDL path and an empty cell.
            for (int i = 1; i < 5; i++)
                cells.add(item.getText(i));
            // Column 0 shows an image. It is compared by identity with the plugin's checked image,
            // so "true" means the row shows as checked.
            cells.add(String.valueOf(item.getImage(0) == AlCommonPlugin.Images.ALER_MISC_CHECKED_IMAGE.getImage()));
            return cells;
        });
        assertEquals(1, (int) ui(services::getItemCount));
        assertEquals(List.of("StockService", "Tells how many items of a product are in stock", "wsdl/Stock.wsdl", "", "true"),
            row);
    }

    /** Containment tree: the selected asset's model is the root, expanded down to the asset, which is selected. */
    @Test
    public void treeShowsTheModelExpandedToTheSelectedAsset() throws Exception
    {
        Parts.search(_view);
        select(_view, "ShippingModel/TrackingService");
        // The tree of the example view's containment part, reached by its field path.
        Tree tree = ui(() -> ((TreeViewer) get(_view, "_containmentView._treeViewer")).getTree());
        List<String> shown = ui(() -> {
            List<String> texts = new ArrayList<String>();
            TreeItem root = tree.getItem(0);
            texts.add(root.getText() + " " + root.getExpanded());
            for (TreeItem child : root.getItems())
                texts.add(child.getText());
            texts.add(tree.getSelection()[0].getText());
            return texts;
        });
        // Expected trace: the ShippingModel root is expanded, its three services follow in tree
        // order, and the selected item is TrackingService.
        assertEquals(List.of("ShippingModel true", "ShipmentService", "TrackingService", "CarrierService", "TrackingService"),
            shown);
    }

    /** Matching: the selected asset's model is read, its references analyzed; Match in the dialog matches one. */
    @Test
    public void referenceMatchedInTheDialog() throws Exception
    {
        Parts.search(_view);
        select(_view, "ShippingModel/CarrierService");
        pressLater(_view, "Match References...");
        Shell dialog = shell("Match External References");
        ui(() -> {
            // Match then OK. The result prints a header line naming the model, then one line per
            // reference in the form "name --> target".
            press(dialog, "Match");
            press(dialog, "OK");
            return null;
        });
        waitFor(() -> result(_view).startsWith("References"));
        assertEquals("References of the model ShippingModel:\ncarrierRef --> CarrierService\nstockRef --> StockService",
            result(_view));
    }

    /** Patch profile: the profiles under the product home that run.sh passes are offered; the chosen one is shown. */
    @Test
    public void patchProfileChosenFromTheProductHome() throws Exception
    {
        // The path is resolved against the working directory and made absolute, so that it matches
        // the "file:" path in the result.
        Path home = Path.of("stubs/product-home").toAbsolutePath();
        System.setProperty("al.product.home", home.toString());
        pressLater(_view, "Choose Patch Profile...");
        Shell dialog = shell("Select Patch Profile");
        List<String> offered = ui(() -> {
            CCombo combo = TestRepository.all(dialog, CCombo.class).get(0);
            List<String> items = List.of(combo.getItems());
            // CCombo.select sends no Selection event; the dialog reads the combo on OK, so index
            // 1, "hotfixes", is reported.
            combo.select(1);
            press(dialog, "OK");
            return items;
        });
        waitFor(() -> result(_view).startsWith("Patch profile"));
        // The profiles are offered in this order, so index 1 is hotfixes.
        assertEquals(List.of("default", "hotfixes"), offered);
        assertEquals("Patch profile: hotfixes\nPatch jar: file:"
            + home.resolve("patch_wls100/profiles/hotfixes/sys_manifest_classpath/weblogic_patch.jar"), result(_view));
    }

    /** New project: the wizard's repository settings are installed as the facet, whose delegate writes them. */
    @Test
    public void newProjectGetsTheFacetAndItsSettings() throws Exception
    {
        pressLater(_view, "New Project with Repository Settings...");
        Shell wizard = shell("New Project with Repository Settings");
        ui(() -> {
            // The first Text on the first page is the project name; "Next >" moves to the settings
            // page.
            TestRepository.all(wizard, Text.class).get(0).setText("parts-facet");
            press(wizard, "Next >");
            return null;
        });
        ui(() -> {
            // A JFace Window stores itself as its shell's data, so the WizardDialog and its
            // current page are reached through the shell.
            Composite settings = (Composite) ((WizardDialog) wizard.getData()).getCurrentPage().getControl();
            // press toggles the check box before firing Selection. The asserts below expect
            // project preferences to be in use.
            press(settings, "Use the workspace default settings");
            TestRepository.all(settings, Text.class).get(0).setText("http://example.com/parts");
            CCombo projects = TestRepository.all(settings, CCombo.class).get(0);
            projects.select(projects.indexOf("Order Management"));
            // Unlike select alone, the Selection event lets the page record the chosen project.
            // "Order Management" is stored as project id 50.
            projects.notifyListeners(SWT.Selection, new Event());
            press(wizard, "Finish");
            return null;
        });
        // The result text is written once the wizard has finished and the facet is installed.
        waitFor(() -> result(_view).startsWith("Project"));
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("parts-facet");
        // The project-scope preference node where the install delegate writes the settings.
        IEclipsePreferences node = new ProjectScope(project).getNode("com.bea.al.common");
        assertTrue(ProjectFacetsManager.create(project).hasProjectFacet(ProjectFacetsManager.getProjectFacet("aqualogic.common")));
        assertTrue(node.getBoolean(AquaLogicCommonConfig.USE_PROJECT_PREFERENCES_PROP, false));
        assertEquals("http://example.com/parts", node.get(AquaLogicCommonConfig.DEFAULT_ALER_NAMESPACE_PROP, null));
        assertEquals(50, node.getLong(AquaLogicCommonConfig.DEFAULT_ALER_PROJECT_PROP, 0));
        // The .settings file shows that the node was written to disk, not only held in memory.
        assertTrue(project.getFile(".settings/com.bea.al.common.prefs").exists());
        assertTrue(result(_view), result(_view).contains("Facet aqualogic.common 3.0 installed: true"));
        assertTrue(result(_view), result(_view).contains("aqualogic.property.defaultAlerProject = 50"));
        project.delete(true, null);
    }

    /** Transfer: an asset reference written as bytes and read back names the same repository and asset. */
    @Test
    public void transferObjectReadBack() throws Exception
    {
        Parts.search(_view);
        select(_view, "InventoryModel/WarehouseService");
        // pressNow is enough because the transfer opens no dialog and writes its result at once.
        Parts.pressNow(_view, "Transfer Asset");
        String text = result(_view);
        // The byte count may be any number. \Q and \E make the repository URL match literally, so
        // its dots and colons are not read as regex syntax. Asset id 202 is expected.
        assertTrue(text, text.matches("Transfer object of InventoryModel/WarehouseService: \\d+ bytes written, read back as "
            + "repository \\Q" + TestRepository.url(_server) + "\\E, asset id 202"));
    }
}
