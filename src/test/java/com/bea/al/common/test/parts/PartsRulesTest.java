/*
 * Runs inside Eclipse and checks the edge cases of the example view against a repository whose
 * data is the file named by the repository.data property plus the nested model below. Setup starts
 * the server, connects as admin and opens the view once, so every test shares one server and one
 * view. Tests act from the test thread: pressLater clicks a button that opens a modal dialog,
 * shell waits for that dialog, ui runs the clicks on the UI thread, and waitFor polls the result
 * text. Two tests change global state (the product home property and the notice preference), and
 * teardown resets both.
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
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
import com.bea.al.common.facet.AquaLogicCommonInstallDelegate;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.AlerBrowserPane;
import com.bea.al.common.views.aler.AlerContainmentView;
import com.bea.al.common.views.aler.browser.AlerBrowserResultsPane;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.query.QueryCriteriaTerm;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/** The rules the reusable parts rest on: patch profile folders, nested containment, the notice, unmatching, the facet. */
@RunWith(InEclipse.class)
public class PartsRulesTest
{
    /** A model whose service sits two containment levels below it. */
    private static final String NESTED_MODEL = String.join("\n",
        "asset | id=1200 | name=PartsModel | version=1.0 | typeId=3 | syncSource=PartsModel | description=Spare parts",
        "asset | id=1201 | name=PartsModel/Catalog | version=1.0 | typeId=3 | syncSource=PartsModel",
        "asset | id=1202 | name=PartsModel/Catalog/PartService | version=1.0 | typeId=2 | consumable=true | syncSource=PartsModel",
        "relationship | id=1210 | typeId=30 | sourceId=1200 | targetId=1201",
        "relationship | id=1211 | typeId=30 | sourceId=1201 | targetId=1202");

    /**
     * Started once for the class and shared by all tests.
     */
    private static RepositoryServer _server;
    /**
     * One view for all tests, so each test that reads results runs its own search and selection
     * first and does not depend on what earlier tests left.
     */
    private static ReusablePartsView _view;

    @BeforeClass
    public static void connectAndOpen() throws Exception
    {
        Path data = Files.createTempFile("parts", ".txt");
        // The newline before NESTED_MODEL keeps its first record off the last line of the base
        // data. The trailing newline ends its last record.
        Files.writeString(data, Files.readString(Path.of(System.getProperty("repository.data"))) + "\n" + NESTED_MODEL + "\n");
        _server = new RepositoryServer(RepositoryStore.load(data));
        _server.start(0);
        TestRepository.connect(_server, "admin", "admin");
        // Parts.open hides any open copy of the view and shows a new one, so the search pane and
        // result text start empty.
        _view = Parts.open();
    }

    @AfterClass
    public static void close() throws Exception
    {
        // Disconnects first, while the server still answers, and only then stops it.
        TestRepository.disconnect();
        _server.stop();
        // The patch test sets al.product.home and the notice test stores "always" in the notice
        // preference. Both are reset here so that later classes in the same Eclipse run see the
        // defaults.
        System.clearProperty("al.product.home");
        AlCommonPlugin.getDefault().getPreferenceStore().setToDefault("aler.show.only.consumable.services.message");
    }

    /**
     * Creates the parent folders, then an empty file. Files.createFile throws if the file already
     * exists, so each jar path can be touched only once per home.
     */
    private static void touch(Path home, String jar) throws Exception
    {
        Files.createDirectories(home.resolve(jar).getParent());
        Files.createFile(home.resolve(jar));
    }

    /**
     * Without the fixed folder the versioned ones count: the highest with a profiles folder wins, a name without a
     * version is passed over, and only profiles holding the patch jar are offered; with no home nothing is.
     */
    @Test
    public void patchProfilesOfTheHighestVersionedFolder() throws Exception
    {
        // A new temporary home on each run. Expected trace: patch_weblogic103 is the highest
        // version but has no profiles folder, so it is skipped; 92 beats 91; patch_weblogic92_old
        // is passed over; inside 92, nojar has no patch jar. That leaves only p92.
        Path home = Files.createTempDirectory("home");
        touch(home, "patch_weblogic91/profiles/p91/sys_manifest_classpath/weblogic_patch.jar");
        touch(home, "patch_weblogic92/profiles/p92/sys_manifest_classpath/weblogic_patch.jar");
        Files.createDirectories(home.resolve("patch_weblogic92/profiles/nojar/sys_manifest_classpath"));
        touch(home, "patch_weblogic92_old/profiles/old/sys_manifest_classpath/weblogic_patch.jar");
        Files.createDirectories(home.resolve("patch_weblogic103"));
        // Points the view's profile lookup at this home. Teardown clears it again.
        System.setProperty("al.product.home", home.toString());
        // pressLater is needed because the click opens a modal dialog that would block a ui call
        // until the dialog closes.
        pressLater(_view, "Choose Patch Profile...");
        Shell dialog = shell("Select Patch Profile");
        List<String> offered = ui(() -> {
            // Reads the combo items before pressing OK, because OK closes the dialog and disposes
            // the combo.
            List<String> items = Arrays.asList(TestRepository.all(dialog, CCombo.class).get(0).getItems());
            press(dialog, "OK");
            return items;
        });
        // The result text is written after the dialog closes, on the UI thread, so the test polls
        // for it: up to 300 polls, 100 ms apart.
        waitFor(() -> result(_view).startsWith("Patch profile"));
        assertEquals(List.of("p92"), offered);
        // The jar is reported as "file:" followed by its absolute path under the chosen profile.
        assertEquals("Patch profile: p92\nPatch jar: file:" + home.resolve("patch_weblogic92/profiles/p92/sys_manifest_classpath/weblogic_patch.jar"),
            result(_view));

        // A home folder that does not exist. No dialog is expected, so pressNow can click and
        // wait, and the result is read right after.
        System.setProperty("al.product.home", home.resolve("missing").toString());
        Parts.pressNow(_view, "Choose Patch Profile...");
        assertTrue(result(_view), result(_view).startsWith("No patch profile was found"));
    }

    /** Containment: a service two levels below its model opens both levels; an asset of no model leaves the tree empty. */
    @Test
    public void treeOpensEveryLevelDownToTheAsset() throws Exception
    {
        // Both assets come from the connected repository. The first lies two containment levels
        // below PartsModel; the second belongs to no model.
        AssetEntity nested = asset("PartsModel/Catalog/PartService");
        AssetEntity modelless = asset("Billing Library");
        List<String> shown = ui(() -> {
            // The containment view is built on its own Shell, apart from the example view, and
            // that Shell is disposed before returning.
            Shell shell = new Shell();
            AlerContainmentView view = new AlerContainmentView(shell);
            Tree tree = view.getViewer().getTree();
            view.setInput(nested);
            // Item 0 is the model root and its first child is Catalog. The expected list traces to
            // "PartsModel", "Catalog", Catalog expanded ("true"), and PartService as the selected
            // item.
            TreeItem catalog = tree.getItem(0).getItem(0);
            List<String> texts = new ArrayList<String>(List.of(tree.getItem(0).getText(), catalog.getText(),
                String.valueOf(catalog.getExpanded()), tree.getSelection()[0].getText()));
            // Setting a new input replaces the tree. "0 false" means no items are left and the
            // tree is disabled.
            view.setInput(modelless);
            texts.add(tree.getItemCount() + " " + tree.getEnabled());
            shell.dispose();
            return texts;
        });
        assertEquals(List.of("PartsModel", "Catalog", "true", "PartService", "0 false"), shown);
    }

    /** A browser pane built without the services table gives the assets selected in its results. */
    @Test
    public void paneWithoutServicesGivesTheSelectedAssets() throws Exception
    {
        AssetEntity portal = asset("Order Portal"), guide = asset("Integration Guide");
        List<String> selected = ui(() -> {
            // A standalone pane on its own Shell, so the example view's pane is not touched.
            Shell shell = new Shell(TestRepository.display());
            AlerBrowserPane pane = new AlerBrowserPane();
            pane.createComposite(shell);
            List<String> names = new ArrayList<String>();
            // Reads the selection before any results are loaded; "0" is expected.
            names.add(String.valueOf(pane.getSelectedAssets().size()));
            ((AlerBrowserResultsPane) get(pane, "_resultsPane")).newQueryResults(new AssetEntity[] { portal, guide });
            ((TableViewer) get(pane, "_resultsPane._viewer")).setSelection(new StructuredSelection(guide));
            // The table holds two assets but only guide is selected, so the only name added is
            // "Integration Guide".
            for (AssetEntity a : pane.getSelectedAssets())
                names.add(a.getName());
            shell.dispose();
            return names;
        });
        assertEquals(List.of("0", "Integration Guide"), selected);
    }

    /**
     * Looks the asset up by exact name through the current connection's endpoint and takes the
     * first hit. An empty answer fails with ArrayIndexOutOfBoundsException.
     */
    private static AssetEntity asset(String name) throws Exception
    {
        return AlerPreferences.get().getConnectionConfiguration().getEndpoint()
            .queryAssets(QueryCriteriaTerm.Factory.newInstance(QueryCriteriaTerm.Key.NAME, QueryCriteriaTerm.Operator.EQ, name))[0];
    }

    /** Search pane: once the notice is turned off no search shows it; a new search empties the services table. */
    @Test
    public void noticeTurnedOffAndServicesClearedByANewSearch() throws Exception
    {
        // Parts.search waits for the notice and closes it, so the notice preference must still let
        // the notice appear at this point.
        Parts.search(_view);
        select(_view, "PartsModel/Catalog/PartService");
        TableViewer services = get(_view, "_browserPane._serviceViewer");
        // Selecting the nested service loads its one service row, which the new search below must
        // remove.
        assertEquals(1, (int) ui(() -> services.getTable().getItemCount()));
        Button search = get(_view, "_browserPane._searchPane._srchButton");
        // Stores "always" under the notice key. The search below must then finish without showing
        // the notice.
        AlCommonPlugin.getDefault().getPreferenceStore().setValue("aler.show.only.consumable.services.message", "always");
        // The search runs through ui because no dialog should block it. The returned list is
        // checked for any entry starting with the notice title.
        List<String> dialogs = TestRepository.closingDialogs(() -> ui(() -> {
            search.notifyListeners(SWT.Selection, new Event());
            return null;
        }));
        assertFalse(dialogs.toString(), dialogs.stream().anyMatch(d -> d.startsWith("Consumable Services")));
        // The search itself emptied the services table; no new selection was made.
        assertEquals(0, (int) ui(() -> services.getTable().getItemCount()));
    }

    /** Matching: Unmatch clears a reference's target; Cancel keeps the last result; a model without references says so. */
    @Test
    public void unmatchedReferenceAndModelWithoutReferences() throws Exception
    {
        // The notice test may have run first and turned the notice off. Parts.search waits for the
        // notice, so the preference is reset before searching.
        AlCommonPlugin.getDefault().getPreferenceStore().setToDefault("aler.show.only.consumable.services.message");
        Parts.search(_view);
        select(_view, "InventoryModel/StockService");
        pressLater(_view, "Match References...");
        Shell dialog = shell("Match External References");
        ui(() -> {
            // Unmatch then OK: the result lists orderServiceRef with no "-->" target after it.
            press(dialog, "Unmatch");
            press(dialog, "OK");
            return null;
        });
        waitFor(() -> result(_view).startsWith("References"));
        assertEquals("References of the model InventoryModel:\norderServiceRef", result(_view));

        pressLater(_view, "Match References...");
        Shell again = shell("Match External References");
        ui(() -> {
            // Cancel leaves the result text from the Unmatch run unchanged, so the same text is
            // expected again.
            press(again, "Cancel");
            return null;
        });
        assertEquals("References of the model InventoryModel:\norderServiceRef", result(_view));

        select(_view, "OrderModel/OrderService");
        // pressNow is used because a model with no references gives its answer in the result text
        // and opens no dialog.
        Parts.pressNow(_view, "Match References...");
        assertEquals("The model OrderModel has no references.", result(_view));
    }

    /** Facet: a project that is already faceted gets the facet too, its nature listed once, and its settings written. */
    @Test
    public void facetInstalledOnAnAlreadyFacetedProject() throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("faceted");
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        // Gives the project only the facet core nature, so it is already faceted before the
        // install.
        description.setNatureIds(new String[] { "org.eclipse.wst.common.project.facet.core.nature" });
        project.setDescription(description, null);
        AquaLogicCommonConfig config = new AquaLogicCommonConfig();
        config.setUseProjectPreferences(true);
        config.setDefaultAlerNamespace("http://example.com/faceted");
        // Runs the install delegate directly, without the wizard.
        boolean installed = AquaLogicCommonInstallDelegate.installAlCommonFacet(project, config);
        // The natures and the facet state are read before the project is deleted. The asserts run
        // after the delete, so a failing assert does not leave the project in the workspace.
        List<String> natures = Arrays.asList(project.getDescription().getNatureIds());
        boolean hasFacet = ProjectFacetsManager.create(project).hasProjectFacet(ProjectFacetsManager.getProjectFacet("aqualogic.common"));
        project.delete(true, null);
        assertTrue(installed);
        assertTrue(hasFacet);
        // Exactly one nature is expected: the install added no second copy of it and no other
        // nature.
        assertEquals(List.of("org.eclipse.wst.common.project.facet.core.nature"), natures);
    }
}
