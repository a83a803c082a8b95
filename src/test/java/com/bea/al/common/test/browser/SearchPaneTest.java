/*
 * Tests the browser view's search pane: the keyword field, the asset type and status combos, the
 * categorization check tree and the filter-criteria table, checking the results and status line
 * the server returns. The server is started once for the class; before each test, openAndClear
 * opens the view again and clears the form. Filter rows are filled in through the table viewer's
 * cell modifier, and tree items are checked and expanded by sending the SWT events a click sends.
 * refreshMetadataReloadsTypes puts records straight into the server's store before asking the view
 * to reload.
 */
package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.connect;
import static com.bea.al.common.test.TestRepository.disconnect;
import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.browser.Browser.click;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.browser.Browser.results;
import static com.bea.al.common.test.browser.Browser.search;
import static com.bea.al.common.test.browser.Browser.statusLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.RefreshAlerMetadataButton;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/** The search pane of the repository browser view against the server stand-in. */
@RunWith(InEclipse.class)
public class SearchPaneTest
{
    private static RepositoryServer _server;
    /**
     * Static because the static helpers (addRow, resultsFor, filterViewer and others) read it. It
     * is reassigned before each test.
     */
    private static AlerBrowser _view;

    @BeforeClass
    public static void connectAndOpen() throws Exception
    {
        _server = TestRepository.start();
        connect(_server, "admin", "admin");
    }

    @AfterClass
    public static void close() throws Exception
    {
        Browser.close();
        disconnect();
        _server.stop();
    }

    @Before
    public void openAndClear() throws Exception
    {
        _view = Browser.open();
        ui(() -> {
            // addRowEditsTheNewRow ends with a cell editor still active, so any open editor is
            // cancelled before Clear.
            filterViewer().cancelEditing();
            click(get(_view, "_searchPane._clearButton"));
            return null;
        });
    }

    /** Search: keyword, asset type and status give the matches and their count; Clear resets; no criterion asks first. */
    @Test
    public void searchShowsMatchesAndClearResets() throws Exception
    {
        ui(() -> {
            ((Text) get(_view, "_searchPane._keywordText")).setText("order");
            select(get(_view, "_searchPane._assetTypeCombo"), "Service");
            select(get(_view, "_searchPane._registationStatusCombo"), "Registered");
            return null;
        });
        // With criteria set, the search raises no dialog, so the returned list of dialogs is
        // empty.
        assertEquals(List.of(), search(_view, "Yes"));
        assertEquals(List.of("OrderModel/CustomerService", "OrderModel/OrderService"), results(_view));
        assertEquals("2 results", statusLine(_view));
        // The results composite must be the top control of the stack layout after a search.
        assertSame(get(_view, "_resultsPaneComposite"), get(_view, "_stackLayout.topControl"));

        ui(() -> {
            // Sets one of each kind of criterion: a checked type, a new filter row and the fields
            // above. The assertions below then check that Clear resets the keyword placeholder,
            // status index 0, the filter table and the tree checks.
            check(item(tree().getItems(), "Technology"));
            click(get(_view, "_searchPane._queryFilterTablePane._addNewRowButton"));
            filterViewer().cancelEditing();
            click(get(_view, "_searchPane._clearButton"));
            return null;
        });
        assertEquals("<Enter keywords>", ui(() -> ((Text) get(_view, "_searchPane._keywordText")).getText()));
        assertEquals(0, (int) ui(() -> ((CCombo) get(_view, "_searchPane._registationStatusCombo")).getSelectionIndex()));
        assertEquals(0, (int) ui(() -> filterTable().getItemCount()));
        assertEquals(0, (int) ui(() -> viewer().getCheckedElements().length));
        // With no criterion left, exactly one confirmation is raised. Answering Yes returns all 14
        // assets.
        List<String> dialogs = search(_view, "Yes");
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0), dialogs.get(0).contains("Search for all assets in the repository?"));
        assertEquals(14, results(_view).size());
    }

    /** Checking a collapsed type asks for all its categorizations; a checked child grays its type, and only it counts. */
    @Test
    public void categorizationTreeChecksTypesAndGraysAncestors() throws Exception
    {
        ui(() -> {
            // Checks the top-level type while it is still collapsed; the search then matches
            // assets under any of its categorizations.
            check(item(tree().getItems(), "Technology"));
            return null;
        });
        search(_view, "Yes");
        assertEquals(List.of("InventoryModel/WarehouseService", "ShippingModel/CarrierService"), results(_view));

        TreeItem business = ui(() -> {
            click(get(_view, "_searchPane._clearButton"));
            TreeItem type = item(tree().getItems(), "Line of Business");
            // Expanded so that Finance is among the type's items.
            expand(type, true);
            check(item(type.getItems(), "Finance"));
            return type;
        });
        // A checked child leaves its type both checked and grayed.
        assertTrue(ui(() -> business.getChecked() && business.getGrayed()));
        ui(() -> {
            // After collapsing the type again, only Finance counts, which gives the two assets
            // below.
            expand(business, false);
            return null;
        });
        search(_view, "Yes");
        assertEquals(List.of("Billing Library", "Payment Gateway"), results(_view));
    }

    /** Refresh metadata reloads asset types and categorizations from the server. */
    @Test
    public void refreshMetadataReloadsTypes() throws Exception
    {
        // Adds one asset type, plus one categorization type with one categorization under it
        // (typeId 401), while holding the store's lock.
        synchronized (_server.getStore())
        {
            RepositoryStore.AssetTypeRec type = new RepositoryStore.AssetTypeRec();
            type.id = 400;
            type.name = "Schema";
            _server.getStore().assetTypes.put(type.id, type);
            RepositoryStore.CategorizationTypeRec region = new RepositoryStore.CategorizationTypeRec();
            region.id = 401;
            region.name = "Region";
            _server.getStore().categorizationTypes.put(region.id, region);
            RepositoryStore.CategorizationRec europe = new RepositoryStore.CategorizationRec();
            europe.id = 402;
            europe.name = "Europe";
            europe.typeId = 401;
            _server.getStore().categorizations.put(europe.id, europe);
        }
        ui(() -> {
            RefreshAlerMetadataButton refresh = get(_view, "_searchPane._refreshMetadataButton");
            click(get(refresh, "_refreshMetadataButton"));
            return null;
        });
        // After the refresh, the new asset type is in the combo and the new categorization type is
        // a top item of the tree.
        assertTrue(ui(() -> Arrays.asList(((CCombo) get(_view, "_searchPane._assetTypeCombo")).getItems()).contains("Schema")));
        assertEquals("Region", ui(() -> item(tree().getItems(), "Region").getText()));
    }

    /** The server answers for real: the asset-type entries, the status, filter rows with =, != and like, no match. */
    @Test
    public void serverEvaluatesEachKindOfCriterion() throws Exception
    {
        // Each resultsFor call clears the form and sets only the given criterion. The
        // angle-bracket entries are special asset-type choices.
        assertEquals(10, resultsFor("<Assets Submitted from Models>", null).size());
        assertEquals(List.of("Billing Library", "Integration Guide", "Order Portal", "Payment Gateway"),
            resultsFor("<Assets Not Submitted from Models>", null));
        assertEquals(List.of("InventoryModel/StockService", "InventoryModel/WarehouseService", "OrderModel/CustomerService",
            "OrderModel/OrderService", "ShippingModel/CarrierService", "ShippingModel/ShipmentService",
            "ShippingModel/TrackingService"), resultsFor("<Consumable Services>", null));
        assertEquals(List.of("Integration Guide", "Order Portal", "Payment Gateway"), resultsFor(null, "Unregistered"));

        ui(() -> {
            // With both rows (Name like order*, Version != 1.0), the only result is Order Portal.
            addRow("Name", "like", "order*");
            addRow("Version", "!=", "1.0");
            return null;
        });
        search(_view, "Yes");
        assertEquals(List.of("Order Portal"), results(_view));

        ui(() -> {
            click(get(_view, "_searchPane._clearButton"));
            // A Source Info row plus a keyword that matches nothing must give an empty table and
            // the status "0 results".
            addRow("Source Info", "=", "ALSync");
            ((Text) get(_view, "_searchPane._keywordText")).setText("nothing-matches-this");
            return null;
        });
        search(_view, "Yes");
        assertEquals(List.of(), results(_view));
        assertEquals("0 results", statusLine(_view));
    }

    /** A row with a field and no operator shows the error icon and keeps Search disabled, also after a refresh. */
    @Test
    public void incompleteRowKeepsSearchDisabled() throws Exception
    {
        Button search = get(_view, "_searchPane._srchButton");
        // A null operator is passed on as index -1, so the row has a field but no operator.
        TableItem row = ui(() -> addRow("Name", null, null));
        // The incomplete row shows the error image and keeps Search disabled; the refresh below
        // must not enable it again.
        assertSame(AlCommonPlugin.Images.ALER_QUERY_CRITERION_ERRROR_IMAGE.getImage(), ui(() -> row.getImage(0)));
        assertFalse(ui(() -> search.getEnabled()));
        ui(() -> {
            RefreshAlerMetadataButton refresh = get(_view, "_searchPane._refreshMetadataButton");
            click(get(refresh, "_refreshMetadataButton"));
            return null;
        });
        assertFalse(ui(() -> search.getEnabled()));

        ui(() -> {
            // Index 0 chooses "=", which completes the row, so the normal image returns and Search
            // is enabled.
            modifier().modify(row, "Operator", 0);
            return null;
        });
        assertSame(AlCommonPlugin.Images.ALER_QUERY_CRITERION_IMAGE.getImage(), ui(() -> row.getImage(0)));
        assertTrue(ui(() -> search.getEnabled()));
    }

    /** "+" with a middle row selected opens the editor on the new last row and leaves the others as they were. */
    @Test
    public void addRowEditsTheNewRow() throws Exception
    {
        ui(() -> {
            addRow("Name", "like", "a");
            addRow("Name", "like", "b");
            addRow("Name", "like", "c");
            // The middle row is selected before "+", to show that the new row still goes at the
            // end.
            filterTable().setSelection(1);
            click(get(_view, "_searchPane._queryFilterTablePane._addNewRowButton"));
            return null;
        });
        // The new row at index 3 is selected and its editor is open; the operators in column 2
        // show the old rows unchanged and the new row set to "=".
        assertEquals(3, (int) ui(() -> filterTable().getSelectionIndex()));
        assertTrue(ui(() -> filterViewer().isCellEditorActive()));
        assertEquals(List.of("like", "like", "like", "="), ui(() -> {
            List<String> operators = new java.util.ArrayList<String>();
            for (TableItem item : filterTable().getItems())
                operators.add(item.getText(2));
            return operators;
        }));
    }

    /**
     * A null argument leaves that combo as Clear set it.
     */
    private static List<String> resultsFor(String assetType, String status) throws Exception
    {
        ui(() -> {
            click(get(_view, "_searchPane._clearButton"));
            if (assetType != null)
                select(get(_view, "_searchPane._assetTypeCombo"), assetType);
            if (status != null)
                select(get(_view, "_searchPane._registationStatusCombo"), status);
            return null;
        });
        search(_view, "Yes");
        return results(_view);
    }

    /** Adds a row with "+" and sets its cells as the cell editors do (null operator: none chosen); on the UI thread. */
    private static TableItem addRow(String field, String operator, String value) throws Exception
    {
        // The editor that "+" opens is cancelled before the cells are set through the modifier.
        click(get(_view, "_searchPane._queryFilterTablePane._addNewRowButton"));
        filterViewer().cancelEditing();
        Table table = filterTable();
        // "+" appends, so the new row is the last item.
        TableItem row = table.getItem(table.getItemCount() - 1);
        // Cell editor 1 is the Field combo. The modifier takes the position of the field in that
        // combo, not its text.
        CCombo fields = (CCombo) filterViewer().getCellEditors()[1].getControl();
        modifier().modify(row, "Field", fields.indexOf(field));
        // Operators are given as indexes in this order: "=" is 0, "!=" is 1, "like" is 2, and an
        // unknown text gives -1.
        List<String> operators = Arrays.asList("=", "!=", "like");
        modifier().modify(row, "Operator", operator == null ? -1 : operators.indexOf(operator));
        if (value != null)
            modifier().modify(row, "Value", value);
        return row;
    }

    private static void select(CCombo combo, String item)
    {
        // Must be called on the UI thread.
        combo.select(combo.indexOf(item));
    }

    private static CheckboxTreeViewer viewer() throws Exception
    {
        return get(_view, "_searchPane._catTreeViewer");
    }

    private static Tree tree() throws Exception
    {
        return viewer().getTree();
    }

    private static TableViewer filterViewer() throws Exception
    {
        return get(_view, "_searchPane._queryFilterTablePane._filterCriteriaTableViewer");
    }

    private static Table filterTable() throws Exception
    {
        return filterViewer().getTable();
    }

    private static ICellModifier modifier() throws Exception
    {
        return filterViewer().getCellModifier();
    }

    /**
     * Matches exact text among the given items only, without searching deeper. It throws when
     * nothing matches.
     */
    private static TreeItem item(TreeItem[] items, String text)
    {
        for (TreeItem item : items)
            if (item.getText().equals(text))
                return item;
        throw new IllegalStateException("no tree item " + text);
    }

    /** Checks an item as a click on its box does. */
    private static void check(TreeItem item)
    {
        // setChecked sends no event, so a Selection event with detail CHECK is sent to the tree,
        // as a click on the box does.
        item.setChecked(true);
        Event e = new Event();
        e.item = item;
        e.detail = SWT.CHECK;
        item.getParent().notifyListeners(SWT.Selection, e);
    }

    /** Expands or collapses an item as a click on its arrow does. */
    private static void expand(TreeItem item, boolean expanded)
    {
        Event e = new Event();
        e.item = item;
        // The Expand or Collapse event is sent before the state changes, the order a real click on
        // the arrow follows.
        item.getParent().notifyListeners(expanded ? SWT.Expand : SWT.Collapse, e);
        item.setExpanded(expanded);
    }
}
