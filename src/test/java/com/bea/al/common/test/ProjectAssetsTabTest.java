/*
 * Drives the repository browser's project-assets tab against a stub repository server started once
 * for the class, checking the project list, asset rows with their marks, header sorting, mark
 * tooltips, the asset context menu, metadata refresh, disabled controls when disconnected, and
 * search error dialogs. Every widget access goes through ui, and widgets are found by type or
 * tooltip under the tab's control. Each test starts from the state set by connected: logged in,
 * browser shown on tab index 1, name column ascending. Rows are flattened to strings like "P_T
 * Registered | Billing Library | 2.1" so whole tables compare as lists.
 */
package com.bea.al.common.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.Messages;
import com.bea.al.common.views.aler.RefreshAlerMetadataButton;
import com.bea.al.common.views.aler.browser.ContextMenuHandler;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.util.ResourceLoader;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/**
 * The "Project Assets" tab of the repository browser: the project list, a project's assets with their marks,
 * sorting, mark tooltips, the asset menu, reloading the projects, and the disconnected state.
 */
@RunWith(InEclipse.class)
public class ProjectAssetsTabTest
{
    /**
     * Registry key of the image expected in the name column of every asset row.
     */
    private static final String TYPE_ICON = "icons/aler/relview/asset.gif";
    private static RepositoryServer _server;
    /**
     * User of the last connectAs call, so a later call for the same user on the same server can
     * skip reconnecting.
     */
    private static String _user;

    @BeforeClass
    public static void startServer() throws Exception
    {
        _server = TestRepository.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        TestRepository.disconnect();
        _server.stop();
    }

    /** Connected as admin, the browser open on its project assets tab, sorted by name. */
    @Before
    public void connected() throws Exception
    {
        connectAs("admin", "admin");
        ui(() -> {
            AlerBrowser browser = (AlerBrowser) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(AlerBrowser.VIEW_ID);
            ((CTabFolder) browser.getMainPane()).setSelection(1);
            return null;
        });
        // Clicking another column first resets the sort, so the following click on column 4 always
        // sorts names ascending, whatever state earlier tests left; clicking 4 alone could reverse
        // an existing name sort.
        sortBy(5);
        sortBy(4);
    }

    @Test
    public void connectingListsEveryProjectOfTheRepository() throws Exception
    {
        // Connects again even when already connected, to check that a fresh connection fills the
        // combo and selects its first project.
        TestRepository.connect(_server, "admin", "admin");
        assertArrayEquals(new String[] { "Billing", "Mobile App", "Order Management", "Portal", "Usage Detection" },
            ui(() -> combo().getItems()));
        assertEquals(0, (int) ui(() -> combo().getSelectionIndex()));
    }

    /** Each row: marks (P prescribed, M mine, T team), status, name, version. */
    @Test
    public void searchShowsTheChosenProjectsAssetsWithTheirMarks() throws Exception
    {
        assertEquals(List.of(
            "P__ Accepted | Integration Guide | 1.2",
            "__T Submitted | Order Portal | 3.0",
            "_M_ Registered | OrderModel/CustomerService | 1.0",
            "__T Registered | OrderModel/OrderService | 1.0",
            "P_T Unsubmitted | Payment Gateway | 1.0"), search("Mobile App"));
        // The name column carries this registry image on each row; comparing against the registry
        // instance checks it is the same image, not just any image.
        Image typeIcon = ui(() -> AlCommonPlugin.getDefault().getImageRegistry().get(TYPE_ICON));
        assertNotNull(typeIcon);
        assertEquals(List.of(typeIcon, typeIcon, typeIcon, typeIcon, typeIcon), ui(() -> {
            List<Image> images = new ArrayList<Image>();
            for (TableItem item : table().getItems())
                images.add(item.getImage(4));
            return images;
        }));
        // The same Integration Guide asset is prescribed under Mobile App but carries no mark
        // under Billing, so the P mark depends on the chosen project.
        assertEquals(List.of(
            "P_T Registered | Billing Library | 2.1",
            "___ Accepted | Integration Guide | 1.2"), search("Billing"));
    }

    /** Extractions count for the connected user only, and rejected ones (in any case) not at all. */
    @Test
    public void myMarksFollowTheConnectedUser() throws Exception
    {
        // Switching user forces a reconnect in connectAs; with alice, the M mark moves from
        // CustomerService to OrderService while P and T stay the same.
        connectAs("alice", "alice123");
        assertEquals(List.of(
            "P__ Accepted | Integration Guide | 1.2",
            "__T Submitted | Order Portal | 3.0",
            "___ Registered | OrderModel/CustomerService | 1.0",
            "_MT Registered | OrderModel/OrderService | 1.0",
            "P_T Unsubmitted | Payment Gateway | 1.0"), search("Mobile App"));
    }

    @Test
    public void headerClicksSortAndAgainReverse() throws Exception
    {
        search("Mobile App");
        assertEquals(List.of("Integration Guide", "Order Portal", "OrderModel/CustomerService", "OrderModel/OrderService",
            "Payment Gateway"), column(4));
        // A second click on the same header reverses the order.
        sortBy(4);
        assertEquals(List.of("Payment Gateway", "OrderModel/OrderService", "OrderModel/CustomerService", "Order Portal",
            "Integration Guide"), column(4));
        // A click on a different header sorts that column ascending.
        sortBy(5);
        assertEquals(List.of("1.0", "1.0", "1.0", "1.2", "3.0"), column(5));
        sortBy(3);
        assertEquals(List.of("Accepted", "Registered", "Registered", "Submitted", "Unsubmitted"), column(3));
        // On a mark column the first click puts marked rows first, so the admin's only M row,
        // CustomerService, comes to the top.
        sortBy(1);
        assertEquals("OrderModel/CustomerService", column(4).get(0));
        sortBy(2);
        // Only the T column is compared, since the order among rows with equal marks is not
        // asserted; three marked rows first, then the two unmarked.
        assertEquals(List.of("__T", "__T", "__T", "___", "___"), marks(2));
        sortBy(2);
        assertEquals(List.of("___", "___", "__T", "__T", "__T"), marks(2));
    }

    @Test
    public void marksShowTheirTooltips() throws Exception
    {
        search("Mobile App");
        // Row 0 is Integration Guide with a P mark, row 2 CustomerService with M, row 1 Order
        // Portal with T; Order Portal has no P, so hovering there opens no tip.
        assertEquals(Messages.getString("AssetListView.24"), hover(0, 0));
        assertEquals(Messages.getString("AssetListView.18"), hover(2, 1));
        assertEquals(Messages.getString("AssetListView.21"), hover(1, 2));
        assertNull(hover(1, 0));
    }

    @Test
    public void rightClickGivesTheAssetMenu() throws Exception
    {
        search("Billing");
        ResourceLoader texts = new ResourceLoader(ContextMenuHandler.class);
        List<String> items = ui(() -> {
            // Selects the first row so the menu is built for an asset; the Show event lets the
            // menu's listeners fill it, and Hide closes it again.
            table().setSelection(0);
            Menu menu = table().getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            List<String> result = new ArrayList<String>();
            for (MenuItem item : menu.getItems())
                if ((item.getStyle() & SWT.SEPARATOR) == 0)
                    result.add(item.getText());
            menu.notifyListeners(SWT.Hide, new Event());
            return result;
        });
        // Separators are skipped above; only the first four entries are compared.
        assertEquals(List.of(texts.resource("text"), texts.resource("subscribe-label"),
            texts.resource("show-in-asset-details-view"), texts.resource("edit-asset-label")), items.subList(0, 4));
    }

    @Test
    public void refreshMetadataReloadsTheProjects() throws Exception
    {
        // Adds a project straight into the server's store, holding the store's monitor while
        // changing its map, so only the refresh button can make it appear in the combo.
        RepositoryStore.ProjectRec project = new RepositoryStore.ProjectRec();
        project.id = 850;
        project.name = "Analytics";
        synchronized (_server.getStore())
        {
            _server.getStore().projects.put(project.id, project);
        }
        try
        {
            // Analytics sorts ahead of the existing five in the refreshed combo.
            assertEquals(List.of("Analytics", "Billing", "Mobile App", "Order Management", "Portal", "Usage Detection"),
                ui(() -> {
                    click(button(new ResourceLoader(RefreshAlerMetadataButton.class).resource("tool-tip-text")));
                    return Arrays.asList(combo().getItems());
                }));
        }
        finally
        {
            // Removes the project and refreshes again so later tests see the original five
            // projects.
            synchronized (_server.getStore())
            {
                _server.getStore().projects.remove(project.id);
            }
            ui(() -> {
                click(button(new ResourceLoader(RefreshAlerMetadataButton.class).resource("tool-tip-text")));
                return null;
            });
        }
    }

    @Test
    public void disconnectedTheControlsAreDisabled() throws Exception
    {
        TestRepository.disconnect();
        // Disconnecting empties the project combo.
        assertEquals(0, (int) ui(() -> combo().getItemCount()));
        assertEquals("combo false, table false, search false, refresh false, connect true", enabledStates());
        // The status is no longer Connected, so connectAs really reconnects here.
        connectAs("admin", "admin");
        assertEquals("combo true, table true, search true, refresh true, connect false", enabledStates());
    }

    /** A session the server no longer knows gives the server's message; an unreachable server the tab's own. */
    @Test
    public void searchFailuresAreReported() throws Exception
    {
        // Fills the table with Billing's two rows first, so the checks below can see that a failed
        // search leaves them in place.
        search("Billing");
        try
        {
            synchronized (_server.getStore())
            {
                // Dropping all sessions makes the server reject the tab's session on the next
                // request.
                _server.getStore().sessions.clear();
            }
            List<String> dialogs = TestRepository.closingDialogs(() -> search("Portal"));
            assertEquals(1, dialogs.size());
            assertTrue(dialogs.get(0), dialogs.get(0).contains(AlerPropertiesUtil.getMessage(1002, new Object[0])));
            assertEquals(2, rows().size());
            // The kept rows still sort: reversing the ascending name order gives Integration Guide
            // before Billing Library.
            sortBy(4);
            assertEquals(List.of("Integration Guide", "Billing Library"), column(4));

            // A second server is connected and then stopped, so the next search finds it
            // unreachable and the tab shows its own message.
            RepositoryServer gone = TestRepository.start();
            TestRepository.connect(gone, "admin", "admin");
            gone.stop();
            dialogs = TestRepository.closingDialogs(() -> search("Portal"));
            assertEquals(1, dialogs.size());
            assertTrue(dialogs.get(0), dialogs.get(0).contains(Messages.getString("query-exception-msg")));
        }
        finally
        {
            // Disconnects so the next test's connectAs must reconnect to the class's server rather
            // than the stopped one.
            TestRepository.disconnect();
        }
    }

    /**
     * Reports the enabled state of the combo, table and the search, refresh and connect buttons as
     * one string, so a single assertion checks all five.
     */
    private static String enabledStates() throws Exception
    {
        return ui(() -> "combo " + combo().isEnabled() + ", table " + table().isEnabled() + ", search "
            + button(Messages.getString("search-tool-tip")).isEnabled() + ", refresh "
            + button(new ResourceLoader(RefreshAlerMetadataButton.class).resource("tool-tip-text")).isEnabled() + ", connect "
            + button(Messages.getString("connect-to-aler-tool-tip")).isEnabled());
    }

    /**
     * Reconnects only when the connection is not Connected, the user differs from the last one, or
     * the preferences point at another server's URL; otherwise the current session is reused.
     */
    private static void connectAs(String user, String password) throws Exception
    {
        if (AlerPreferences.get().getConnectionConfiguration().getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected
            || !user.equals(_user) || !TestRepository.url(_server).equals(AlerPreferences.get().getConnectionConfiguration().getUrl()))
            TestRepository.connect(_server, user, password);
        _user = user;
    }

    /** Chooses the project and presses Search; returns the rows. */
    private static List<String> search(String project) throws Exception
    {
        // Fails with the project's name as message when the combo does not list it.
        assertTrue(project, ui(() -> combo().indexOf(project)) >= 0);
        // Selection and click run in one UI call, so the search uses the project just chosen.
        ui(() -> {
            combo().select(combo().indexOf(project));
            click(button(Messages.getString("search-tool-tip")));
            return null;
        });
        return rows();
    }

    /**
     * Formats each row as marks, status (column 3), name (column 4) and version (column 5), e.g.
     * "_M_ Registered | OrderModel/CustomerService | 1.0".
     */
    private static List<String> rows() throws Exception
    {
        return ui(() -> {
            List<String> rows = new ArrayList<String>();
            for (TableItem item : table().getItems())
                rows.add(marks(item) + " " + item.getText(3) + " | " + item.getText(4) + " | " + item.getText(5));
            return rows;
        });
    }

    /**
     * Columns 0, 1 and 2 show the P, M and T marks as images; a column with no image gives an
     * underscore.
     */
    private static String marks(TableItem item)
    {
        return (item.getImage(0) != null ? "P" : "_") + (item.getImage(1) != null ? "M" : "_")
            + (item.getImage(2) != null ? "T" : "_");
    }

    /** The marks of each row, only the given mark column's letter kept. */
    private static List<String> marks(int markColumn) throws Exception
    {
        return ui(() -> {
            List<String> result = new ArrayList<String>();
            for (TableItem item : table().getItems())
            {
                // For a row marked "P_T" and mark column 2 this gives "__T".
                char[] m = "___".toCharArray();
                m[markColumn] = marks(item).charAt(markColumn);
                result.add(new String(m));
            }
            return result;
        });
    }

    private static List<String> column(int index) throws Exception
    {
        return ui(() -> {
            List<String> result = new ArrayList<String>();
            for (TableItem item : table().getItems())
                result.add(item.getText(index));
            return result;
        });
    }

    private static void sortBy(int column) throws Exception
    {
        ui(() -> {
            table().getColumn(column).notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }

    /** Hovers over the cell and returns the text of the tip that opens, or null when none does. */
    private static String hover(int row, int column) throws Exception
    {
        return ui(() -> {
            Table table = table();
            Shell main = table.getShell();
            // Hovers at the centre of the cell so the tip belongs to that cell only.
            Rectangle cell = table.getItem(row).getBounds(column);
            Event hover = new Event();
            hover.x = cell.x + cell.width / 2;
            hover.y = cell.y + cell.height / 2;
            table.notifyListeners(SWT.MouseHover, hover);
            String text = null;
            // A tip is taken to be a visible child shell of the main shell holding a single Label;
            // if several match, the last one wins.
            for (Shell shell : main.getShells())
                if (shell.isVisible() && shell.getChildren().length == 1 && shell.getChildren()[0] instanceof Label)
                    text = ((Label) shell.getChildren()[0]).getText();
            // The move event closes the tip so it does not show up in the next hover.
            table.notifyListeners(SWT.MouseMove, new Event());
            return text;
        });
    }

    /**
     * Uses findView, so the browser must already be open, which connected ensures; the tab is item
     * 1 of the browser's tab folder.
     */
    private static Composite tab() throws Exception
    {
        AlerBrowser browser = (AlerBrowser) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
            .findView(AlerBrowser.VIEW_ID);
        return (Composite) ((CTabFolder) browser.getMainPane()).getItem(1).getControl();
    }

    private static CCombo combo() throws Exception
    {
        // Takes the first combo found under the tab; table picks the first table the same way.
        return TestRepository.all(tab(), CCombo.class).get(0);
    }

    private static Table table() throws Exception
    {
        return TestRepository.all(tab(), Table.class).get(0);
    }

    /**
     * Buttons are matched by tooltip text; a missing one throws with that text in the message.
     */
    private static Button button(String toolTip) throws Exception
    {
        for (Button button : TestRepository.all(tab(), Button.class))
            if (toolTip.equals(button.getToolTipText()))
                return button;
        throw new IllegalStateException("no button " + toolTip);
    }

    private static void click(Button button)
    {
        // Fires the selection listeners directly, without a real mouse click.
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Hands the code to TestRepository.ui and returns its result; every widget read and event in
     * this class goes through it.
     */
    private static <T> T ui(java.util.concurrent.Callable<T> code) throws Exception
    {
        return TestRepository.ui(code);
    }
}
