/*
 * Tests the repository browser view's results table inside a running Eclipse workbench, against a
 * repository server that is started once for the class. Before each test, searchServices opens the
 * view, shows every column, clears the form and searches for OrderModel services, which gives two
 * rows. The tests then sort by clicking headers, rebuild the table after changing the shown-column
 * preference, drive the column chooser dialog through its widgets, and read the property sheet
 * after a selection. Widget state is read and changed inside ui(...). The headers, column,
 * collect, button and choose helpers find widgets by their text.
 */
package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.connect;
import static com.bea.al.common.test.TestRepository.disconnect;
import static com.bea.al.common.test.TestRepository.display;
import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.browser.Browser.click;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.browser.Browser.page;
import static com.bea.al.common.test.browser.Browser.results;
import static com.bea.al.common.test.browser.Browser.resultsTable;
import static com.bea.al.common.test.browser.Browser.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.preferences.AquaLogicSuitePreferenceInitializer;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.DisplayAssetPropViewsButton;
import com.bea.al.common.views.aler.browser.AlerBrowserResultsPane;
import com.bea.al.common.views.aler.browser.AlerResultsColumns;
import com.bea.sync.repmodel.entity.AssetEntity;

import stubs.repository.RepositoryServer;

/** The results pane of the repository browser view: table, column chooser, property sheet. */
@RunWith(InEclipse.class)
public class ResultsPaneTest
{
    /**
     * The same server serves every test. It is started in connectToServer and stopped in close,
     * after the view is closed and the session disconnected.
     */
    private static RepositoryServer _server;
    /**
     * Reassigned by searchServices before each test.
     */
    private AlerBrowser _view;

    @BeforeClass
    public static void connectToServer() throws Exception
    {
        _server = TestRepository.start();
        connect(_server, "admin", "admin");
    }

    @AfterClass
    public static void close() throws Exception
    {
        // Teardown runs in the reverse order of setup: the view first, then the connection, then
        // the server.
        Browser.close();
        disconnect();
        _server.stop();
    }

    /** Opens the view with all columns and searches for the order model's assets of type Service. */
    @Before
    public void searchServices() throws Exception
    {
        _view = Browser.open();
        ui(() -> {
            // Restores all seven columns in their default order, since the chooser and rebuild
            // tests change this preference and save it.
            AquaLogicSuitePreferenceInitializer.getInstance().setShownColumnLabels(AlerResultsColumns.getAllColumnLabels());
            ((AlerBrowserResultsPane) get(_view, "_resultsPane")).rebuildResultTable();
            // Clearing first drops any criteria set by the previous test before the keyword and
            // type are set.
            click(get(_view, "_searchPane._clearButton"));
            ((Text) get(_view, "_searchPane._keywordText")).setText("OrderModel");
            org.eclipse.swt.custom.CCombo types = get(_view, "_searchPane._assetTypeCombo");
            types.select(types.indexOf("Service"));
            return null;
        });
        // "Yes" is the answer given to any confirmation dialog the search raises.
        search(_view, "Yes");
    }

    /** The columns follow the preference; a header click sorts, a second one reverses; the asset cell shows the name. */
    @Test
    public void headerSortsAndAssetCellShowsName() throws Exception
    {
        Table table = resultsTable(_view);
        // headers reads columns in display order, so this checks the order as well as the labels.
        assertEquals(List.of("Asset", "Model", "Namespace", "Type", "Status", "Product", "Artifacts"), headers(table));
        assertEquals(List.of("OrderModel/CustomerService", "OrderModel/OrderService"), results(_view));
        ui(() -> {
            // The first click on Artifacts sorts ascending, and the order stays CustomerService,
            // OrderService.
            click(column(table, "Artifacts"));
            return null;
        });
        assertEquals(List.of("OrderModel/CustomerService", "OrderModel/OrderService"), results(_view));
        ui(() -> {
            // A second click on the same header reverses the sort, so OrderService comes first.
            click(column(table, "Artifacts"));
            return null;
        });
        assertEquals(List.of("OrderModel/OrderService", "OrderModel/CustomerService"), results(_view));

        // Sends a MouseMove two pixels inside the first row's Asset cell; the tooltip the table
        // then carries must be that row's asset name.
        String tip = ui(() -> {
            Rectangle cell = table.getItem(0).getBounds(0);
            Event move = new Event();
            move.x = cell.x + 2;
            move.y = cell.y + 2;
            table.notifyListeners(SWT.MouseMove, move);
            return table.getToolTipText();
        });
        assertEquals(results(_view).get(0), tip);
    }

    /** After a header sort, fewer shown columns rebuild the table unsorted, in the order of the results. */
    @Test
    public void rebuildAfterASortDropsTheSort() throws Exception
    {
        Table table = resultsTable(_view);
        ui(() -> {
            click(column(table, "Artifacts"));
            click(column(table, "Artifacts"));
            return null;
        });
        assertEquals(List.of("OrderModel/OrderService", "OrderModel/CustomerService"), results(_view));
        ui(() -> {
            // Cuts the shown columns down to Asset and Type, then rebuilds the table while the
            // reversed sort is still active.
            AquaLogicSuitePreferenceInitializer.getInstance().setShownColumnLabels(
                List.of(AlerResultsColumns.ASSET_COLUMN, AlerResultsColumns.TYPE_COLUMN));
            ((AlerBrowserResultsPane) get(_view, "_resultsPane")).rebuildResultTable();
            return null;
        });
        assertEquals(List.of("Asset", "Type"), headers(table));
        // The rows are back in the search's order, CustomerService first, so the rebuild did not
        // keep the sort.
        assertEquals(List.of("OrderModel/CustomerService", "OrderModel/OrderService"), results(_view));
    }

    /** Results with no type or status (empty cells) sort by those columns too: first, and last when reversed. */
    @Test
    public void missingTypeOrStatusSortsFirst() throws Exception
    {
        Table table = resultsTable(_view);
        List<List<String>> orders = ui(() -> {
            // This asset has a null registration status, and the assertions below expect its Type
            // and Status cells to be empty.
            AssetEntity untyped = new AssetEntity(900, "Untyped", "1.0", null, UUID.randomUUID());
            untyped.setRegistrationStatus(null);
            ((AlerBrowserResultsPane) get(_view, "_resultsPane")).newQueryResults(
                new AssetEntity[] { (AssetEntity) table.getItem(0).getData(), untyped });
            // Type is clicked once, and Status twice (ascending, then reversed). After each click
            // one snapshot is taken, with cells 3 and 4 (Type and Status in the full layout)
            // joined after the name.
            List<List<String>> sorted = new ArrayList<List<String>>();
            for (String header : List.of("Type", "Status", "Status"))
            {
                click(column(table, header));
                List<String> names = new ArrayList<String>();
                for (TableItem item : table.getItems())
                    names.add(((AssetEntity) item.getData()).getName() + " " + item.getText(3) + item.getText(4));
                sorted.add(names);
            }
            return sorted;
        });
        // Ascending by Type puts the empty cell first.
        assertEquals(List.of("Untyped ", "OrderModel/CustomerService ServiceRegistered"), orders.get(0));
        // Ascending by Status gives the same order as by Type.
        assertEquals(orders.get(0), orders.get(1));
        // The reversed Status sort moves the empty cell to the end.
        assertEquals(List.of("OrderModel/CustomerService ServiceRegistered", "Untyped "), orders.get(2));
    }

    /** The chooser removes, reorders and adds columns; OK rebuilds the table and the choice is saved for a restart. */
    @Test
    public void columnChooserRebuildsTableAndSavesChoice() throws Exception
    {
        ui(() -> {
            // The click is queued with asyncExec, so this ui call returns even while the dialog it
            // opens stays up. The pause then gives the dialog time to appear.
            display().asyncExec(() -> click(chooseColumnsButton()));
            return null;
        });
        pause(1000);
        Shell dialog = ui(() -> {
            // The dialog is found by its title among the visible shells.
            for (Shell shell : display().getShells())
                if (shell.isVisible() && "Choose Columns".equals(shell.getText()))
                    return shell;
            return null;
        });
        assertNotNull("column chooser", dialog);
        ui(() -> {
            List<Control> all = new ArrayList<Control>();
            collect(dialog, all);
            List<org.eclipse.swt.widgets.List> lists = new ArrayList<org.eclipse.swt.widgets.List>();
            for (Control c : all)
                if (c instanceof org.eclipse.swt.widgets.List)
                    lists.add((org.eclipse.swt.widgets.List) c);
            // The test takes the first List in the widget tree as the available columns and the
            // second as the shown ones.
            org.eclipse.swt.widgets.List available = lists.get(0), shown = lists.get(1);
            // Trace from Asset, Model, Namespace, Type, Status, Product, Artifacts: removing
            // Model, then moving Status up, gives Asset, Namespace, Status, Type, Product,
            // Artifacts. Adding Model back appends it at the end, which gives the chosen list
            // below.
            choose(shown, "Model");
            click(button(all, "< Remove"));
            choose(shown, "Status");
            click(button(all, "Move Up"));
            choose(available, "Model");
            click(button(all, "Add >"));
            click(button(all, "OK"));
            return null;
        });
        pause(500);
        List<String> chosen = List.of("Asset", "Namespace", "Status", "Type", "Product", "Artifacts", "Model");
        Table table = resultsTable(_view);
        assertEquals(chosen, headers(table));
        // Status is now column 2, and the first row's status is Registered.
        assertEquals("Registered", ui(() -> table.getItem(0).getText(2)));
        // The instance-scope preference file in the workspace metadata holds the chosen labels,
        // each followed by ";".
        Path prefs = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath()
            .resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.bea.al.common.prefs");
        assertTrue(Files.readString(prefs).contains("alerResultShownColumns=Asset;Namespace;Status;Type;Product;Artifacts;Model;"));

        ui(() -> {
            // Hiding the view and opening a new one shows that the headers come from the saved
            // choice.
            page().hideView(_view);
            return null;
        });
        assertEquals(chosen, headers(resultsTable(Browser.open())));
    }

    /** A selected result shows its ten properties; the details button opens the Properties and relationships views. */
    @Test
    public void selectionShowsPropertiesAndButtonOpensViews() throws Exception
    {
        ui(() -> {
            DisplayAssetPropViewsButton details = get(_view, "_displayPropViewsButton");
            // The details widget's inner button is clicked; it must open both the Properties view
            // and the relationships view.
            click(get(details, "_propsButton"));
            return null;
        });
        PropertySheet properties = ui(() -> (PropertySheet) page().findView(AlerBrowser.PROPERTIES_VIEW_ID));
        assertNotNull(properties);
        assertNotNull(ui(() -> page().findView(AlerBrowser.RELATIONSHIPS_VIEW_ID)));

        Table table = resultsTable(_view);
        // The row is looked up by name, so the test does not depend on the result order.
        int row = results(_view).indexOf("OrderModel/OrderService");
        ui(() -> {
            // setSelection sends no event in SWT, so a Selection event is sent by hand, as a user
            // click would.
            table.setSelection(row);
            Event select = new Event();
            select.item = table.getItem(row);
            table.notifyListeners(SWT.Selection, select);
            return null;
        });
        // Gives the property sheet time to show the selected asset.
        pause(500);
        List<String> rows = ui(() -> {
            List<Control> all = new ArrayList<Control>();
            collect(properties.getCurrentPage().getControl(), all);
            // The property sheet's first Tree is used; its first top item is the category, and
            // each child holds a name in column 0 and a value in column 1.
            Tree tree = (Tree) all.stream().filter(c -> c instanceof Tree).findFirst().get();
            TreeItem category = tree.getItem(0);
            List<String> texts = new ArrayList<String>();
            texts.add(category.getText());
            for (TreeItem item : category.getItems())
                texts.add(item.getText(0) + "=" + item.getText(1));
            return texts;
        });
        assertEquals("Asset", rows.get(0));
        // Eleven entries: the category label plus ten properties.
        assertEquals(11, rows.size());
        assertTrue(rows.toString(), rows.contains("Name=OrderModel/OrderService"));
        assertTrue(rows.toString(), rows.contains("Artifacts=OrderService.wsdl"));
        assertTrue(rows.toString(), rows.contains("Registration Status=Registered"));
    }

    /**
     * getColumnOrder gives the display order, so moved columns are listed where they are shown
     * rather than in creation order.
     */
    private static List<String> headers(Table table) throws Exception
    {
        return ui(() -> {
            List<String> texts = new ArrayList<String>();
            for (int i : table.getColumnOrder())
                texts.add(table.getColumn(i).getText());
            return texts;
        });
    }

    /**
     * Must be called inside ui. It throws when no header has exactly this text.
     */
    private static TableColumn column(Table table, String text)
    {
        for (TableColumn column : table.getColumns())
            if (column.getText().equals(text))
                return column;
        throw new IllegalStateException("no column " + text);
    }

    /**
     * Called from a Runnable given to asyncExec, which cannot throw checked exceptions, so any
     * failure is rethrown unchecked.
     */
    private Button chooseColumnsButton()
    {
        try
        {
            return get(_view, "_chooseColumnButton");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the tree depth-first, adding each parent before its children.
     */
    private static void collect(Control control, List<Control> all)
    {
        all.add(control);
        if (control instanceof org.eclipse.swt.widgets.Composite)
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren())
                collect(child, all);
    }

    /**
     * "&" mnemonic markers are removed before comparing, so a label such as "&OK" matches "OK".
     */
    private static Button button(List<Control> all, String text)
    {
        for (Control c : all)
            if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(text))
                return (Button) c;
        throw new IllegalStateException("no button " + text);
    }

    /** Selects the item of the list as a click on it does. */
    private static void choose(org.eclipse.swt.widgets.List list, String item)
    {
        // setSelection sends no event, so the click follows to let the dialog react to the new
        // selection.
        list.setSelection(list.indexOf(item));
        click(list);
    }
}
