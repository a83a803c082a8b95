/*
 * Drives the repository submission wizards end to end from the JUnit thread while the workbench UI
 * runs on its own display thread. Each test starts an action with asyncExec, waits for its shell
 * by title, fills fields found through their labels, presses buttons, and then checks what the
 * server recorded in its store. The server, a temp directory of loose files and a workspace
 * project are created once and shared by every test, so assets submitted by one test stay in the
 * store for the next. Widgets are touched only inside TestRepository.ui or asyncExec, and an
 * @After sweep closes dialogs that a failed test left open.
 */
package com.bea.al.common.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.views.aler.actions.SubmitProjectAssetsToAlerAction;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.renrevik.registry.eclipse.actions.RenrevikBaseAction;
import com.renrevik.registry.eclipse.archive.BuildArchiveAction;
import com.renrevik.registry.eclipse.archive.FileSelectionPage;
import com.renrevik.registry.eclipse.project.ProjectFileSelectionPage;
import com.renrevik.registry.eclipse.project.ProjectSubmissionAction;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/** Submitting a project, or loose files, as a new asset: the project wizard, the archive wizard, the base action. */
@RunWith(InEclipse.class)
public class SubmitAssetTest
{
    /**
     * Started once for the whole class; tests read its store directly to check what a submission
     * produced.
     */
    private static RepositoryServer _server;
    /**
     * Holds four loose files, each containing "content of " plus its name, and receives the
     * archives the wizards write.
     */
    private static Path _dir;
    /**
     * Holds src/A.java, src/app.properties and doc/notes.txt; each file's content is its own
     * relative path.
     */
    private static IProject _project;

    @BeforeClass
    public static void start() throws Exception
    {
        // The returned server listens on a free port, so its URL is only known after start.
        _server = TestRepository.start();
        _dir = Files.createTempDirectory("submit");
        for (String name : new String[] { "app.jar", "guide.txt", "extra.txt", "results.xml" })
            Files.writeString(_dir.resolve(name), "content of " + name);
        // The space in the name matters: the first test expects the wizard to propose
        // "sub-proj.zip" and to reject archive names with spaces.
        _project = ResourcesPlugin.getWorkspace().getRoot().getProject("sub proj");
        _project.create(null);
        _project.open(null);
        // The folders must exist before the files below can be created inside them.
        _project.getFolder("src").create(true, true, null);
        _project.getFolder("doc").create(true, true, null);
        // Using each path as the file's content makes every archive entry distinguishable.
        for (String file : new String[] { "src/A.java", "src/app.properties", "doc/notes.txt" })
            _project.getFile(file).create(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), true, null);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Disconnects while the server still answers, then stops it and deletes the project along
        // with its contents.
        TestRepository.disconnect();
        _server.stop();
        _project.delete(true, null);
    }

    /** Closes what a failed test left open. */
    @After
    public void closeDialogs() throws Exception
    {
        // The workbench shell is read on the UI thread so that the sweep below can leave it open.
        Shell main = TestRepository.ui(() -> window().getShell());
        // Five queued sweeps instead of one: a sweep can close a dialog whose handler then opens
        // another, and that new shell is caught by a later pass.
        for (int i = 0; i < 5; i++)
            TestRepository.display().asyncExec(() -> {
                for (Shell s : TestRepository.display().getShells())
                    if (s != main && !s.isDisposed() && s.isVisible())
                        s.close();
            });
        // Gives the queued sweeps time to run before the next test begins.
        TestRepository.pause(500);
    }

    @Test
    public void projectPopupSubmitsTheCheckedFilesAsANewAsset() throws Exception
    {
        // The popup is expected to be enabled, so a connection is made first.
        TestRepository.connect(_server, "admin", "admin");
        SubmitProjectAssetsToAlerAction popup = new SubmitProjectAssetsToAlerAction();
        // An empty Action plays the menu item: selectionChanged sets its enabled state, which is
        // asserted next.
        IAction action = new Action()
        {
        };
        // The selection holds only the project, which is what the popup submits.
        popup.selectionChanged(action, new StructuredSelection(_project));
        assertTrue(action.isEnabled());
        // The wizard blocks in its own modal loop, so it is started asynchronously; a synchronous
        // call would hold the test thread until the wizard closed.
        TestRepository.display().asyncExec(() -> popup.run(action));
        Shell wizard = shell("Submit Project to Repository");
        ProjectFileSelectionPage files = (ProjectFileSelectionPage) page(wizard);
        // The proposed name comes from the project name with the space replaced: "sub proj"
        // becomes "sub-proj.zip".
        assertEquals("sub-proj.zip", TestRepository.ui(() -> field(wizard, "Archive file name:", Text.class).getText()));
        set(wizard, "Archive file name:", "my archive.zip");
        assertEquals("The archive file name must not contain spaces.", TestRepository.ui(files::getErrorMessage));
        // An absolute path in the temp directory lets the test read the written archive afterwards
        // and compare it with the uploaded bytes.
        Path zip = _dir.resolve("project.zip");
        set(wizard, "Archive file name:", zip.toString());
        // Select All checks every file, and the type filter "java,txt" then narrows the selection:
        // the archive ends up without app.properties.
        press(wizard, "Select All");
        press(wizard, "Select Types...");
        Shell types = shell("Select Types");
        set(types, "Other extensions:", "java,txt");
        press(types, "OK");
        press(wizard, "Next >");
        set(wizard, "Name:", "Sub Project");
        set(wizard, "Version:", "1.0");
        set(wizard, "Type:", "Library");
        set(wizard, "Description:", "A project & its notes");
        set(wizard, "Comments:", "First cut <beta>");
        // Finish first asks for confirmation ("Submit Project") and then reports success ("Project
        // Submitted"); the wizard closes only after both OKs.
        press(wizard, "Finish");
        press(shell("Submit Project"), "OK");
        press(shell("Project Submitted"), "OK");
        assertTrue(TestRepository.ui(wizard::isDisposed));

        RepositoryStore.AssetRec asset = asset("Sub Project");
        assertEquals("Library", _server.getStore().assetTypes.get(asset.typeId).name);
        assertEquals("A project & its notes", asset.description);
        // Comments are stored as XML in the custom data, so "<beta>" appears escaped, while the
        // plain description keeps "&" as typed.
        assertTrue(asset.customData, asset.customData.contains("<comments>First cut &lt;beta&gt;</comments>"));
        // The registrar notes take the connected user's name as a prefix: "admin: " plus the
        // comment.
        assertEquals("admin: First cut <beta>", asset.registrarNotes);
        byte[] accepted = acceptedFile(asset, "project.zip");
        assertArrayEquals(Files.readAllBytes(zip), accepted);
        // Entry names are workspace paths with a leading slash and the project name, and only
        // files matching the chosen types are included.
        assertEquals(Set.of("/sub proj/src/A.java", "/sub proj/doc/notes.txt"), entries(accepted).keySet());
    }

    @Test
    public void buildArchiveActionZipsTheListedFilesOnly() throws Exception
    {
        TestRepository.connect(_server, "admin", "admin");
        BuildArchiveAction build = new BuildArchiveAction();
        TestRepository.ui(() -> {
            build.init(window());
            return null;
        });
        // The wizard is modal, so it is started asynchronously, just as in the project test.
        TestRepository.display().asyncExec(() -> build.run(null));
        Shell wizard = shell("Build and Submit Archive");
        Path zip = _dir.resolve("loose.zip");
        set(wizard, "Archive file name:", zip.toString());
        // extra.txt is added and then cleared by Remove All, so it must not appear as a
        // deliverable in the final list.
        pick(wizard, "Add Deliverable Files...", "extra.txt");
        press(wizard, "Remove All");
        pick(wizard, "Add Deliverable Files...", "app.jar");
        pick(wizard, "Add Documentation Files...", "guide.txt");
        // extra.txt is added again, this time as documentation, so that Remove Selected can take
        // out exactly this one entry below.
        pick(wizard, "Add Documentation Files...", "extra.txt");
        pick(wizard, "Add Test Result Files...", "results.xml");
        // The page has a single List, so the first match found is the file list.
        List list = TestRepository.ui(() -> find(wizard, List.class, l -> true));
        TestRepository.ui(() -> {
            list.setSelection(new String[] { "documentation/extra.txt" });
            return null;
        });
        press(wizard, "Remove Selected");
        // Items keep insertion order and use the "type/name" form that pick builds.
        assertArrayEquals(new String[] { "deliverable/app.jar", "documentation/guide.txt", "testresults/results.xml" },
            TestRepository.ui(list::getItems));
        press(wizard, "Next >");
        set(wizard, "Name:", "Loose Files");
        set(wizard, "Description:", "Deliverables with their documentation");
        press(wizard, "Finish");
        press(shell("Submit Archive"), "OK");
        press(shell("Archive Submitted"), "OK");
        assertTrue(TestRepository.ui(wizard::isDisposed));

        byte[] accepted = acceptedFile(asset("Loose Files"), "loose.zip");
        Map<String, String> entries = entries(accepted);
        // The archive uses those same "type/name" paths as its folders, and the removed
        // documentation/extra.txt is absent.
        assertEquals(Set.of("deliverable/app.jar", "documentation/guide.txt", "testresults/results.xml"), entries.keySet());
        // The content proves that the file map path (the temp directory's app.jar) was the file
        // actually read.
        assertEquals("content of app.jar", entries.get("deliverable/app.jar"));
    }

    @Test
    public void exportWizardOffersToConnectThenGoesOn() throws Exception
    {
        // Connecting and then disconnecting leaves stored settings but no live connection, so the
        // export wizard has to offer to connect.
        TestRepository.connect(_server, "admin", "admin");
        TestRepository.disconnect();
        TestRepository.display().asyncExec(() -> {
            try
            {
                // Opens the standard workbench Export wizard through its command id.
                window().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.export", null);
            }
            catch (Exception e)
            {
                // The runnable cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
        Shell export = shell("Export");
        TestRepository.ui(() -> {
            // The first Tree in the Export dialog is its category tree.
            Tree tree = find(export, Tree.class, t -> true);
            TreeItem category = item(tree.getItems(), "Asset Repository");
            // An Expand event is sent before setExpanded so that listeners which fill a category
            // on expansion can run; a programmatic setSelection sends no Selection event, so one
            // is fired by hand.
            Event expand = new Event();
            expand.item = category;
            tree.notifyListeners(SWT.Expand, expand);
            category.setExpanded(true);
            Event select = new Event();
            select.item = item(category.getItems(), "Archive submitted to the repository");
            tree.setSelection((TreeItem) select.item);
            tree.notifyListeners(SWT.Selection, select);
            return null;
        });
        // Without a connection, Next opens the connect dialog; cancelling it leaves the page
        // showing the error asserted below.
        press(export, "Next >");
        press(shell("Connect to Repository"), "Cancel");
        assertEquals("A connection to the repository is needed to submit an archive.",
            TestRepository.ui(() -> page(export).getErrorMessage()));
        // The page's own button reopens the dialog; Test Connection and then Finish establish the
        // connection.
        press(export, "Connect to Repository...");
        Shell connect = shell("Connect to Repository");
        press(connect, "Test Connection");
        press(connect, "Finish");
        assertEquals(AlerPreferences.ConnectionStatus.Connected,
            AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
        // Once connected, the same Next reaches the file selection page.
        press(export, "Next >");
        assertTrue(TestRepository.ui(() -> page(export)) instanceof FileSelectionPage);
        press(export, "Cancel");
    }

    @Test
    public void baseActionTellsWhetherConnected() throws Exception
    {
        RenrevikBaseAction base = new RenrevikBaseAction();
        TestRepository.ui(() -> {
            base.init(window());
            return null;
        });
        TestRepository.disconnect();
        assertFalse(base.isConnected());
        // While disconnected, the project submission action opens no dialog at all, so the list of
        // dialog texts is empty.
        assertEquals(java.util.List.of(), TestRepository.closingDialogs(() -> {
            TestRepository.display().asyncExec(() -> new ProjectSubmissionAction(_project).run(null));
            return null;
        }));
        // The base action reports its status in a dialog; the list's string form contains every
        // dialog's title and labels.
        assertTrue(String.valueOf(TestRepository.closingDialogs(() -> {
            TestRepository.display().asyncExec(() -> base.run(null));
            return null;
        })).contains("Not connected to the repository."));
        TestRepository.connect(_server, "admin", "admin");
        assertTrue(base.isConnected());
        assertTrue(String.valueOf(TestRepository.closingDialogs(() -> {
            TestRepository.display().asyncExec(() -> base.run(null));
            // List.toString starts with "[" followed by the first dialog's text, so this checks
            // that the first dialog's title begins with the connected message.
            return null;
        })).startsWith("[Connected to the repository"));
    }

    @Test
    public void projectWizardPagesReportTheFirstMissingInput() throws Exception
    {
        Shell wizard = openProjectWizard();
        IWizardPage files = page(wizard);
        set(wizard, "Archive file name:", "");
        assertEquals("Enter an archive file name.", TestRepository.ui(files::getErrorMessage));
        set(wizard, "Archive file name:", _dir.resolve("out").toString());
        assertEquals("Select at least one file to put in the archive.", TestRepository.ui(files::getErrorMessage));
        press(wizard, "Select All");
        // Deselecting everything again must leave the page incomplete.
        press(wizard, "Deselect All");
        assertFalse(TestRepository.ui(files::isPageComplete));
        press(wizard, "Select All");
        assertNull(TestRepository.ui(files::getErrorMessage));
        // A name without an extension gets ".zip" appended: "out" becomes "out.zip" in the same
        // directory.
        assertEquals(_dir.resolve("out.zip").toString(), TestRepository.ui(((ProjectFileSelectionPage) files)::getArchiveName));
        press(wizard, "Next >");
        IWizardPage asset = page(wizard);
        set(wizard, "Name:", "  ");
        assertEquals("Enter an asset name.", TestRepository.ui(asset::getErrorMessage));
        set(wizard, "Name:", "X");
        assertEquals("Enter an asset description.", TestRepository.ui(asset::getErrorMessage));
        set(wizard, "Description:", "d");
        // Name and description are enough to complete the page; version and type are not required.
        assertTrue(TestRepository.ui(asset::isPageComplete));
    }

    @Test
    public void refusedOrDeclinedSubmissionLeavesTheWizardOpen() throws Exception
    {
        Shell wizard = openProjectWizard();
        set(wizard, "Archive file name:", _dir.resolve("refused.zip").toString());
        press(wizard, "Select All");
        press(wizard, "Next >");
        set(wizard, "Name:", "Billing Library");
        set(wizard, "Version:", "2.1");
        set(wizard, "Description:", "Same name and version as an asset of the repository");
        // Counted beforehand to prove that neither attempt adds an asset.
        int assets = _server.getStore().assets.size();
        press(wizard, "Finish");
        press(shell("Submit Project"), "OK");
        Shell error = shell("Error");
        assertTrue(TestRepository.ui(() -> texts(error)).contains(
            "An asset named Billing Library with version 2.1 already exists in the repository."));
        press(error, "OK");
        // Declining the confirmation still ends with an Error dialog, and the wizard stays open in
        // both cases.
        press(wizard, "Finish");
        press(shell("Submit Project"), "Cancel");
        press(shell("Error"), "OK");
        assertFalse(TestRepository.ui(wizard::isDisposed));
        assertEquals(assets, _server.getStore().assets.size());
        press(wizard, "Cancel");
    }

    private static Shell openProjectWizard() throws Exception
    {
        TestRepository.connect(_server, "admin", "admin");
        // Opens the wizard directly through the project action, without the popup's enabling step.
        TestRepository.display().asyncExec(() -> new ProjectSubmissionAction(_project).run(null));
        return shell("Submit Project to Repository");
    }

    private static IWorkbenchWindow window()
    {
        // The tests rely on the first workbench window.
        return PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    /** Waits up to 20 s for a visible dialog with that title. */
    private static Shell shell(String title) throws Exception
    {
        // Polls 100 times every 200 ms and returns the first matching shell the display lists.
        for (int i = 0; i < 100; i++)
        {
            Shell found = TestRepository.ui(() -> {
                for (Shell s : TestRepository.display().getShells())
                    if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()))
                        return s;
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(200);
        }
        throw new AssertionError("No dialog " + title);
    }

    private static IWizardPage page(Shell wizard) throws Exception
    {
        // A JFace window stores itself as its shell's data, which is what makes this cast to
        // WizardDialog work.
        return TestRepository.ui(() -> ((WizardDialog) wizard.getData()).getCurrentPage());
    }

    /** Presses the button once it is enabled (within 20 s), without waiting for a dialog it opens. */
    private static void press(Shell shell, String label) throws Exception
    {
        // Mnemonic ampersands are stripped before comparing; if no visible button matches, the
        // enabled check below fails with a NullPointerException.
        Button button = TestRepository.ui(() -> find(shell, Button.class, b -> b.isVisible() && label.equals(b.getText().replace("&", ""))));
        for (int i = 0; i < 100 && !TestRepository.ui(button::isEnabled); i++)
            Thread.sleep(200);
        assertTrue(label + " enabled", TestRepository.ui(button::isEnabled));
        // Selection is fired asynchronously so that a modal dialog opened by the handler does not
        // block the test thread; the pause then lets the handler start.
        TestRepository.display().asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
        TestRepository.pause(300);
    }

    /**
     * Adds the file as the button's native file dialog does with a chosen file (entry "type/name" in the list, its
     * path in the page's file map); the native GTK dialog itself cannot be driven reliably under Xvfb.
     */
    @SuppressWarnings("unchecked")
    private static void pick(Shell wizard, String button, String file) throws Exception
    {
        // Any label without "Deliverable" or "Documentation" maps to the test results prefix.
        String type = button.contains("Deliverable") ? "deliverable" : button.contains("Documentation") ? "documentation" : "testresults";
        TestRepository.ui(() -> {
            FileSelectionPage page = (FileSelectionPage) ((WizardDialog) wizard.getData()).getCurrentPage();
            List list = find(wizard, List.class, l -> true);
            // The list item and the file map key must be identical: "deliverable/app.jar" maps to
            // the temp directory's app.jar. validatePage then refreshes the page's completeness.
            list.add(type + "/" + file);
            page.getFileMap().put(type + "/" + file, _dir.resolve(file).toString());
            page.validatePage();
            return null;
        });
    }

    /** Types into the text field, or selects in the combo, that follows the label. */
    private static void set(Shell shell, String label, String value) throws Exception
    {
        TestRepository.ui(() -> {
            Control field = field(shell, label, Control.class);
            // A combo is matched by exact item text; if the text is missing, indexOf gives -1 and
            // SWT ignores the out-of-range select.
            if (field instanceof Combo)
                ((Combo) field).select(((Combo) field).indexOf(value));
            else
                ((Text) field).setText(value);
            return null;
        });
    }

    private static <T extends Control> T field(Shell shell, String label, Class<T> type)
    {
        // The field is the control right after the label among its parent's children, so this
        // depends on layout order; a label that is the last child raises the AssertionError.
        Label l = find(shell, Label.class, c -> c.isVisible() && label.equals(c.getText().replace("&", "")));
        Control[] siblings = l.getParent().getChildren();
        for (int i = 0; i < siblings.length - 1; i++)
            if (siblings[i] == l)
                return type.cast(siblings[i + 1]);
        throw new AssertionError("Nothing after " + label);
    }

    private static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test)
    {
        // The search is depth-first: a composite that itself matches is returned before its
        // children are searched, and null means no match anywhere.
        for (Control c : parent.getChildren())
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

    private static TreeItem item(TreeItem[] items, String text)
    {
        // Only the given level of items is searched, by exact text.
        for (TreeItem item : items)
            if (text.equals(item.getText()))
                return item;
        throw new AssertionError("No item " + text);
    }

    private static String texts(Composite parent)
    {
        // Collects label texts depth-first, one per line, so that a dialog's message can be
        // searched with contains.
        StringBuilder all = new StringBuilder();
        for (Control c : parent.getChildren())
        {
            if (c instanceof Label)
                all.append(((Label) c).getText()).append('\n');
            if (c instanceof Composite)
                all.append(texts((Composite) c));
        }
        return all.toString();
    }

    private static RepositoryStore.AssetRec asset(String name)
    {
        // Returns the first asset with that name in the store's iteration order; assets from
        // earlier tests remain in the store.
        for (RepositoryStore.AssetRec rec : _server.getStore().assets.values())
            if (rec.name.equals(name))
                return rec;
        throw new AssertionError("No asset " + name);
    }

    private static byte[] acceptedFile(RepositoryStore.AssetRec asset, String name)
    {
        // Only accepted files of that asset count; an upload that was not accepted is treated as
        // missing.
        for (RepositoryStore.FileRec file : _server.getStore().files.values())
            if (file.assetId == asset.id && file.name.equals(name) && file.accepted)
                return file.content;
        throw new AssertionError("No accepted file " + name + " in asset " + asset.name);
    }

    /** Entry name to content. */
    private static Map<String, String> entries(byte[] zip) throws IOException
    {
        // Each entry is read fully and decoded as UTF-8; a later entry with a repeated name would
        // replace an earlier one.
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }
}
