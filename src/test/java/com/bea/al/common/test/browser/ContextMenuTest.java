/*
 * Drives the context menu of the results table in the repository browser view, inside a running
 * workbench, against a stub server, with a "downloads" workspace project made once for the class.
 * Before each test the view is opened, the default repository project and download folder are
 * cleared, and a search is run with the cleared criteria, answering Yes to each dialog, so the
 * table lists every asset. Menu entries run through run or later, asynchronously on the UI thread,
 * because they open modal dialogs. The test thread then polls for the dialog by class, works its
 * widgets through ui and waits on the done flag. Results on the server are read from the stub
 * store under its lock.
 */
package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.connect;
import static com.bea.al.common.test.TestRepository.disconnect;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.browser.Browser.click;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.browser.Browser.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.test.connect.Ui;
import com.bea.al.common.ui.dialog.FullDetailsDialog;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.dialog.ArtifactTypeSelectionDialog;
import com.bea.al.common.views.aler.dialog.DownloadArtifactsDialog;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerDownloadMetadata;
import com.bea.al.common.views.aler.widgets.AssetArtifactCoupling;
import com.bea.sync.repmodel.entity.AssetEntity;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/** The context menu of an asset in the results table: download artifacts, subscribe / unsubscribe, edit asset. */
@RunWith(InEclipse.class)
public class ContextMenuTest
{
    /**
     * The entry text that run, menu and download match exactly.
     */
    private static final String DOWNLOAD = "Download Artifacts...";
    /**
     * User id under which the store keeps admin's extractions and subscriptions.
     */
    private static final long ADMIN = 40;
    private static RepositoryServer _server;
    private static IProject _project;
    /**
     * Set again before each test by searchAll.
     */
    private AlerBrowser _view;

    @BeforeClass
    public static void connectAndCreateProject() throws Exception
    {
        _server = TestRepository.start();
        connect(_server, "admin", "admin");
        _project = ResourcesPlugin.getWorkspace().getRoot().getProject("downloads");
        _project.create(null);
        _project.open(null);
        // The lib folder exists before any download writes into it.
        _project.getFolder("lib").create(true, true, null);
    }

    @AfterClass
    public static void close() throws Exception
    {
        Browser.close();
        // Deleted with its contents, so files downloaded here do not outlast the class.
        _project.delete(true, null);
        disconnect();
        _server.stop();
    }

    /** Opens the view with every asset as results; downloads go to no folder and project yet, with dependencies, unsubscribed. */
    @Before
    public void searchAll() throws Exception
    {
        _view = Browser.open();
        // -1 leaves no repository project chosen, so each download dialog starts on "<No
        // Project>".
        AlerPreferences.get().setWorkspaceDefaultAlerProject(-1L);
        AlerDownloadMetadata metadata = new AlerDownloadMetadata();
        // An empty folder, so each dialog starts with no valid download folder.
        metadata.setDownloadFolder("");
        AlerPreferences.get().setDownloadMetadata(metadata);
        ui(() -> {
            // Clearing the criteria first makes the search match every asset.
            click(get(_view, "_searchPane._clearButton"));
            return null;
        });
        search(_view, "Yes");
    }

    /**
     * The dialog lists the asset's artifacts with its dependencies'; OK writes them under the folder, refreshes the
     * project, records the download for the project with the subscription, and reports with Show Details.
     */
    @Test
    public void downloadWritesRecordsAndReports() throws Exception
    {
        // With false stored under this key, the report opens without full details, and the click
        // on Show full details below turns them on.
        AlCommonPlugin.getDefault().getDialogSettings().put("com.bea.al.common.download-artifacts.full-details", false);
        boolean[] done = run("OrderModel/OrderService", DOWNLOAD);
        DownloadArtifactsDialog dialog = dialog(DownloadArtifactsDialog.class);
        // OrderService's own wsdl plus billing-lib.jar from its dependency, since the dependency
        // preference is on.
        assertEquals(Set.of("billing-lib.jar", "OrderService.wsdl"), ui(() -> artifacts(dialog)));
        // With no folder or project yet, OK is disabled and the status is only INFO.
        assertEquals("OK disabled, INFO ", ui(() -> state(dialog)));
        ui(() -> {
            Shell shell = dialog.getShell();
            // The first Text of the dialog is the download folder, given relative to the
            // workspace.
            TestRepository.all(shell, Text.class).get(0).setText("downloads/lib");
            Ui.select(Ui.combo(shell, "<No Project>"), "Billing");
            Ui.click(Ui.button(shell, "Subscribe to the downloaded assets"));
            Ui.click(Ui.button(shell, IDialogConstants.OK_ID));
            return null;
        });
        FullDetailsDialog report = dialog(FullDetailsDialog.class);
        String[] texts = ui(() -> {
            Shell shell = report.getShell();
            String message = labels(shell);
            // The button with id 1 is pressed before the first Text is read as the details.
            Ui.click(Ui.button(shell, 1));
            String details = TestRepository.all(shell, Text.class).get(0).getText();
            Ui.click(Ui.button(shell, "Show full details"));
            String full = TestRepository.all(shell, Text.class).get(0).getText();
            Ui.click(Ui.button(shell, IDialogConstants.OK_ID));
            return new String[] { message, details, full };
        });
        // The menu action counts as done only after the report is closed.
        waitFor(done);
        // The workspace-relative folder shows as the portable absolute path of the project's lib
        // folder.
        assertTrue(texts[0], texts[0].contains("Download folder: " + _project.getLocation().append("lib").toPortableString()
            + "\n\nStatus: The download completed successfully.\n\nArtifacts: 2"));
        assertEquals("INFO: billing-lib.jar downloaded\n\nINFO: OrderService.wsdl downloaded\n\n", texts[1]);
        assertTrue(texts[2], texts[2].contains("OrderService.wsdl of OrderModel/OrderService was downloaded to "));

        // Artifacts go into a subfolder per type under the chosen folder, so the jar lands in
        // lib/lib.
        IFile wsdl = _project.getFile("lib/wsdl/OrderService.wsdl");
        assertTrue(wsdl.exists());
        assertEquals("<definitions name=\"OrderService\"/>", new String(wsdl.getContents().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(_project.getFile("lib/lib/billing-lib.jar").exists());
        synchronized (_server.getStore())
        {
            Set<Long> extracted = new TreeSet<Long>();
            for (RepositoryStore.ExtractionRec e : _server.getStore().extractions.values())
                if (e.projectId == 51 && e.userId == ADMIN)
                    extracted.add(e.assetId);
            assertEquals(Set.of(101L, 103L), extracted);
            // Subscribing in the dialog subscribes admin to both downloaded assets.
            assertEquals(Set.of(101L, 103L), _server.getStore().subscriptions.get(ADMIN));
        }
        // The folder the user typed is saved for the next dialog.
        assertEquals("downloads/lib", AlerPreferences.get().getDownloadMetadata().getDownloadFolder());
    }

    /**
     * Select Artifact Types narrows the table and the download to the checked types and the report names them; the
     * next dialog offers the saved types, and unchecking every type lists all artifacts again.
     */
    @Test
    public void artifactTypesFilterTheTableTheDownloadAndTheReport() throws Exception
    {
        _project.getFolder("filtered").create(true, true, null);
        boolean[] done = run("OrderModel/OrderService", DOWNLOAD);
        DownloadArtifactsDialog dialog = dialog(DownloadArtifactsDialog.class);
        // The first chooser offers no types, so wsdl is typed in and added.
        assertEquals(List.of(), chooseTypes(dialog, "wsdl"));
        assertEquals(Set.of("OrderService.wsdl"), ui(() -> artifacts(dialog)));
        ui(() -> {
            Shell shell = dialog.getShell();
            TestRepository.all(shell, Text.class).get(0).setText("downloads/filtered");
            Ui.select(Ui.combo(shell, "<No Project>"), "Billing");
            Ui.click(Ui.button(shell, IDialogConstants.OK_ID));
            return null;
        });
        FullDetailsDialog report = dialog(FullDetailsDialog.class);
        String message = ui(() -> {
            String text = labels(report.getShell());
            report.close();
            return text;
        });
        waitFor(done);
        assertTrue(message, message.contains("Artifacts: 1\nArtifact types: wsdl"));
        assertTrue(_project.getFile("filtered/wsdl/OrderService.wsdl").exists());
        // No lib subfolder means the jar was left out of the download.
        assertFalse(_project.getFolder("filtered/lib").exists());
        // The checked types are saved with the download settings.
        assertEquals(List.of("wsdl"), List.of(AlerPreferences.get().getDownloadMetadata().getDesiredTypes()));

        done = run("OrderModel/OrderService", DOWNLOAD);
        DownloadArtifactsDialog next = dialog(DownloadArtifactsDialog.class);
        // The saved type is offered, but unchecked when the chooser opens; checking it filters the
        // table again.
        assertEquals(List.of("wsdl"), chooseTypes(next, "wsdl"));
        assertEquals(Set.of("OrderService.wsdl"), ui(() -> artifacts(next)));
        // The chooser now opens with wsdl checked, and checking nothing brings every artifact
        // back.
        assertEquals(List.of("wsdl (checked)"), chooseTypes(next));
        assertEquals(Set.of("billing-lib.jar", "OrderService.wsdl"), ui(() -> artifacts(next)));
        ui(() -> {
            // Cancel closes the dialog without downloading, which ends the menu action.
            Ui.click(Ui.button(next.getShell(), IDialogConstants.CANCEL_ID));
            return null;
        });
        waitFor(done);
    }

    /** The menu says Subscribe or Unsubscribe as the server's list of the user's subscriptions says; each flips it. */
    @Test
    public void subscribeAndUnsubscribeFlipTheServerListAndTheLabel() throws Exception
    {
        assertTrue(menu("OrderModel/CustomerService").contains("Subscribe"));
        // run returns the flag and waitFor blocks until the action's runnable has finished.
        waitFor(run("OrderModel/CustomerService", "Subscribe"));
        assertTrue(subscribed(102));
        assertTrue(menu("OrderModel/CustomerService").contains("Unsubscribe"));
        waitFor(run("OrderModel/CustomerService", "Unsubscribe"));
        assertFalse(subscribed(102));
        assertTrue(menu("OrderModel/CustomerService").contains("Subscribe"));
    }

    /** Edit Asset launches the asset's page with the session's token; the desktop's handler gets it from the server. */
    @Test
    public void editAssetLaunchesTheAssetPageOfTheServer() throws Exception
    {
        // Directory where the desktop's browser handler writes launched.log and page.html.
        Path browser = Path.of(System.getProperty("browser.dir"));
        // Deleted first, so the poll below sees only this launch.
        Files.deleteIfExists(browser.resolve("launched.log"));
        // Read before the action, because the URL must carry this session's token.
        String token = AlerPreferences.get().getConnectionConfiguration().getOriginalAlerConnection().getAuthToken().getToken();
        waitFor(run("Order Portal", "Edit Asset"));
        // Up to 100 checks, 100 ms apart, for the handler to write its log.
        for (int i = 0; i < 100 && !Files.exists(browser.resolve("launched.log")); i++)
            Thread.sleep(100);
        // The token is URL-encoded in the query, so it must be encoded the same way here.
        assertEquals(List.of(TestRepository.url(_server) + "?assetid=104&framework.authtoken=" + URLEncoder.encode(token, "UTF-8")),
            Files.readAllLines(browser.resolve("launched.log")));
        String page = Files.readString(browser.resolve("page.html"));
        assertTrue(page, page.contains("<h1>Order Portal 3.0</h1>"));
        assertTrue(page, page.contains("<th align=\"left\">Editing as</th><td>admin</td>"));
    }

    /** A second download keeps (and reports as skipped) files that exist, unless overwrite is checked. */
    @Test
    public void existingFilesAreSkippedUnlessOverwriteIsChecked() throws Exception
    {
        IFile guide = _project.getFile("docs/integration-guide.txt");
        // The first download creates docs/integration-guide.txt in the project.
        assertTrue(download("Integration Guide", false).contains("INFO: integration-guide.txt downloaded"));
        guide.setContents(new java.io.ByteArrayInputStream("local edit".getBytes()), true, false, null);
        // Without overwrite, the edited file is kept and reported as skipped.
        assertTrue(download("Integration Guide", false).contains("INFO: integration-guide.txt skipped"));
        assertEquals("local edit", new String(guide.getContents().readAllBytes()));
        assertTrue(download("Integration Guide", true).contains("INFO: integration-guide.txt downloaded"));
        // With overwrite, the server's content replaces the local edit.
        assertTrue(new String(guide.getContents().readAllBytes()).startsWith("Integration guide"));
    }

    /**
     * The dialog opened without create() (StatusDialog.open) checks the saved folder at once: a folder that is not in
     * the workspace's open projects, then a missing repository project keep OK disabled with their messages; without
     * the dependencies preference only the asset's own artifacts are listed.
     */
    @Test
    public void downloadDialogChecksFolderAndProjectAndFollowsTheDependencyPreference() throws Exception
    {
        AlerDownloadMetadata metadata = AlerPreferences.get().getDownloadMetadata();
        metadata.setDownloadFolder("downloads/missing");
        // Dependencies are off, so only the asset's own wsdl should be listed.
        metadata.setDownloadDependencyGraph(false);
        AlerPreferences.get().setDownloadMetadata(metadata);
        // The row's data is the AssetEntity that the dialog's coupling is built from.
        AssetEntity asset = ui(() -> (AssetEntity) item("OrderModel/OrderService").getData());
        List<AssetArtifactCoupling> couplings = List.of(new AssetArtifactCoupling(asset,
            AlerPreferences.get().getConnectionConfiguration().getEndpoint()));
        // Holds -1 until open returns; the UI thread then stores the dialog's return code in it.
        int[] code = { -1 };
        // Opened without a menu action, so the folder check on opening is tested apart from the
        // menu's own setup.
        display().asyncExec(() -> code[0] = new DownloadArtifactsDialog(couplings).open());
        DownloadArtifactsDialog dialog = dialog(DownloadArtifactsDialog.class);
        List<String> states = ui(() -> {
            Shell shell = dialog.getShell();
            List<String> seen = new ArrayList<String>();
            // Recorded before any edit, so it shows the check done at opening.
            seen.add(artifacts(dialog) + " " + state(dialog));
            // The project folder itself is a folder of an open project, so the error moves on to
            // the missing repository project.
            TestRepository.all(shell, Text.class).get(0).setText("downloads");
            seen.add(state(dialog));
            Ui.select(Ui.combo(shell, "<No Project>"), "Billing");
            seen.add(state(dialog));
            Ui.click(Ui.button(shell, IDialogConstants.CANCEL_ID));
            return seen;
        });
        assertEquals(List.of("[OrderService.wsdl] OK disabled, ERROR The download folder must be a folder of an open workspace project.",
            "OK disabled, ERROR Select a repository project.",
            "OK enabled"), states);
        // Lets the asynchronous open return and store its code after Cancel.
        Thread.sleep(300);
        assertEquals(Window.CANCEL, code[0]);
    }

    /** An asset with nothing to download has the entry disabled; with no open project the action only warns. */
    @Test
    public void downloadNeedsArtifactsAndAnOpenProject() throws Exception
    {
        // CustomerService has no artifacts to download, so only that entry is disabled.
        assertEquals(List.of("Download Artifacts... (disabled)", "Subscribe", "Show in Asset Details", "Edit Asset",
            "Open Model OrderModel"), menu("OrderModel/CustomerService"));
        List<IProject> open = new ArrayList<IProject>();
        // Each open project is closed and remembered, so finally can reopen exactly those.
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
            if (project.isOpen())
            {
                project.close(null);
                open.add(project);
            }
        try
        {
            // The warning dialog is answered with OK; answering returns the text of each dialog it
            // answered.
            List<String> texts = TestRepository.answering("OK", () -> waitFor(run("Billing Library", DOWNLOAD)));
            assertEquals(1, texts.size());
            assertTrue(texts.get(0), texts.get(0).contains("no project is open"));
        }
        finally
        {
            // Reopened in finally, so a failed assertion does not leave the workspace without open
            // projects.
            for (IProject project : open)
                project.open(null);
        }
    }

    // ---- helpers

    private TableItem item(String asset) throws Exception
    {
        // The first row whose asset has that name; an AssertionError if there is none.
        for (TableItem item : ((TableViewer) get(_view, "_resultsPane._viewer")).getTable().getItems())
            if (((AssetEntity) item.getData()).getName().equals(asset))
                return item;
        throw new AssertionError("no result " + asset);
    }

    /** Selects the asset in the results table and shows its context menu; returns the menu's entries and hides it. */
    private List<String> menu(String asset) throws Exception
    {
        return ui(() -> {
            Menu menu = show(asset);
            List<String> entries = new ArrayList<String>();
            for (MenuItem item : menu.getItems())
                if ((item.getStyle() & SWT.SEPARATOR) == 0)
                    entries.add(item.getText() + (item.isEnabled() ? "" : " (disabled)"));
            // A Hide event closes the menu, as a real popup does, before the next one is shown.
            menu.notifyListeners(SWT.Hide, new Event());
            return entries;
        });
    }

    /** Runs the entry of the asset's context menu later on the UI thread (it may open a dialog); the flag tells when it is done. */
    private boolean[] run(String asset, String entry) throws Exception
    {
        // Checked exceptions from show are wrapped, since Runnable cannot throw them.
        return later(() -> {
            try
            {
                Menu menu = show(asset);
                for (MenuItem item : menu.getItems())
                    if (item.getText().equals(entry))
                        item.notifyListeners(SWT.Selection, new Event());
                menu.notifyListeners(SWT.Hide, new Event());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs the code later on the UI thread (it may open a dialog); the flag tells when it is done. */
    private static boolean[] later(Runnable code)
    {
        // An array, so the lambda can set the flag; set in finally, so an exception still ends the
        // wait.
        boolean[] done = { false };
        display().asyncExec(() -> {
            try
            {
                code.run();
            }
            finally
            {
                done[0] = true;
            }
        });
        return done;
    }

    private Menu show(String asset) throws Exception
    {
        TableViewer viewer = get(_view, "_resultsPane._viewer");
        // Set through the viewer, so the menu's listeners see this asset as the selection.
        viewer.setSelection(new StructuredSelection(item(asset).getData()));
        Menu menu = viewer.getTable().getMenu();
        // Sends Show as opening the popup does, so the menu's Show listeners run before the items
        // are read.
        menu.notifyListeners(SWT.Show, new Event());
        return menu;
    }

    /**
     * Returns null so that it fits as a Callable, as in the answering call of
     * downloadNeedsArtifactsAndAnOpenProject.
     */
    private static Object waitFor(boolean[] done) throws Exception
    {
        for (int i = 0; i < 300 && !done[0]; i++)
            Thread.sleep(100);
        assertTrue("the action did not finish", done[0]);
        return null;
    }

    /** Waits for the open dialog of the class. */
    private static <T extends Window> T dialog(Class<T> kind) throws Exception
    {
        // Up to 300 checks, 100 ms apart, each one a scan of the visible shells on the UI thread.
        for (int i = 0; i < 300; i++)
        {
            T found = ui(() -> {
                for (Shell shell : display().getShells())
                    if (shell.isVisible() && kind.isInstance(shell.getData()))
                        return kind.cast(shell.getData());
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** Downloads the asset's artifacts through its menu into the project for Order Management; returns the report's details. */
    private String download(String asset, boolean overwrite) throws Exception
    {
        boolean[] done = run(asset, DOWNLOAD);
        DownloadArtifactsDialog dialog = dialog(DownloadArtifactsDialog.class);
        ui(() -> {
            Shell shell = dialog.getShell();
            TestRepository.all(shell, Text.class).get(0).setText("downloads");
            // Every download here goes to this repository project, named in the combo by its
            // label.
            Ui.select(Ui.combo(shell, "<No Project>"), "Order Management");
            if (overwrite)
                Ui.click(Ui.button(shell, "Overwrite existing files"));
            Ui.click(Ui.button(shell, IDialogConstants.OK_ID));
            return null;
        });
        FullDetailsDialog report = dialog(FullDetailsDialog.class);
        String details = ui(() -> {
            // Only the details text is returned, and it lists a downloaded or skipped line for
            // each file.
            String text = report.getDetailsReport();
            report.close();
            return text;
        });
        waitFor(done);
        return details;
    }

    /**
     * Opens Select Artifact Types from the download dialog, checks exactly the types (typing in those not offered)
     * and presses OK; returns, once the table is filtered, the offered types as they were, checked ones marked.
     */
    private static List<String> chooseTypes(DownloadArtifactsDialog dialog, String... types) throws Exception
    {
        boolean[] done = later(() -> Ui.click(Ui.button(dialog.getShell(), "Select Artifact Types...")));
        ArtifactTypeSelectionDialog chooser = dialog(ArtifactTypeSelectionDialog.class);
        List<String> offered = ui(() -> {
            Shell shell = chooser.getShell();
            List<String> listed = new ArrayList<String>();
            // The types still to check; each offered row removes its own type, and whatever is
            // left over is typed in and added.
            List<String> wanted = new ArrayList<String>(List.of(types));
            for (TableItem item : TestRepository.all(shell, Table.class).get(0).getItems())
            {
                // Recorded before the row is changed, so the list shows the chooser as it opened.
                listed.add(item.getText() + (item.getChecked() ? " (checked)" : ""));
                // remove returns true only when the type was wanted, so the row is checked exactly
                // then.
                item.setChecked(wanted.remove(item.getText()));
            }
            for (String type : wanted)
            {
                TestRepository.all(shell, Text.class).get(0).setText(type);
                Ui.click(Ui.button(shell, "Add"));
            }
            Ui.click(Ui.button(shell, IDialogConstants.OK_ID));
            return listed;
        });
        // The chooser runs from later, so done becomes true once it has closed and the table has
        // been filtered.
        waitFor(done);
        return offered;
    }

    private static Set<String> artifacts(DownloadArtifactsDialog dialog)
    {
        Set<String> names = new TreeSet<String>();
        for (TableItem item : TestRepository.all(dialog.getShell(), Table.class).get(0).getItems())
            names.add(item.getText(0));
        return names;
    }

    private static String state(DownloadArtifactsDialog dialog)
    {
        Button ok = Ui.button(dialog.getShell(), IDialogConstants.OK_ID);
        IStatus status = dialog.getStatus();
        // No status gives an empty message; any severity other than ERROR is shown as INFO.
        String message = status == null ? "" : ", " + (status.getSeverity() == IStatus.ERROR ? "ERROR " : "INFO ") + status.getMessage();
        // OK must be enabled exactly when the dialog has no status.
        assertEquals(status == null, ok.isEnabled());
        return (ok.isEnabled() ? "OK enabled" : "OK disabled") + message;
    }

    private static String labels(Shell shell)
    {
        StringBuilder text = new StringBuilder();
        for (Label label : TestRepository.all(shell, Label.class))
            text.append(label.getText()).append('\n');
        return text.toString();
    }

    private static boolean subscribed(long asset)
    {
        synchronized (_server.getStore())
        {
            Set<Long> assets = _server.getStore().subscriptions.get(ADMIN);
            // Null when admin has no subscriptions at all, which counts as not subscribed.
            return assets != null && assets.contains(asset);
        }
    }
}
