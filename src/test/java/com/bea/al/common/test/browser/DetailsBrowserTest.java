/*
 * Tests the repository browser's details toggle against a stub repository server. Each test starts
 * the server, connects as admin, opens the browser view, clears the search pane and runs a search;
 * stop then closes every editor, disconnects and stops the server. The toggle test drives
 * selections through the view and reads the details editor's address and HTML through helpers that
 * poll and wrap widget access in ui. The address test builds details URIs straight from
 * WebBrowserHandler under a second user's connection configuration. detailsEditorReference,
 * detailsEditor, browser and find chain together to reach the SWT Browser widget while the web
 * browser editor is open.
 */
package com.bea.al.common.test.browser;

import static com.bea.al.common.test.TestRepository.connect;
import static com.bea.al.common.test.TestRepository.disconnect;
import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.TestRepository.url;
import static com.bea.al.common.test.browser.Browser.click;
import static com.bea.al.common.test.TestRepository.get;
import static com.bea.al.common.test.browser.Browser.page;
import static com.bea.al.common.test.browser.Browser.search;
import static com.bea.al.common.test.browser.Browser.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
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
import com.bea.al.common.views.aler.browser.WebBrowserHandler;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.sync.repmodel.entity.AssetEntity;

import stubs.repository.RepositoryServer;

/** The details toggle of the repository browser: a selected asset's details page in the workbench browser. */
@RunWith(InEclipse.class)
public class DetailsBrowserTest
{
    /**
     * A fresh server per test, stopped in stop after the disconnect.
     */
    private RepositoryServer _server;
    private AlerBrowser _view;

    @Before
    public void searchAll() throws Exception
    {
        _server = TestRepository.start();
        connect(_server, "admin", "admin");
        _view = Browser.open();
        ui(() -> {
            // Clearing the pane first keeps criteria from an earlier test or class out of the
            // search that follows.
            click(get(_view, "_searchPane._clearButton"));
            return null;
        });
        search(_view, "Yes");
    }

    /** Closes the view, so that the next test class opens it fresh. */
    @AfterClass
    public static void closeViews() throws Exception
    {
        Browser.close();
    }

    @After
    public void stop() throws Exception
    {
        // With false, editors close without a save prompt, so the next test starts with no details
        // editor and pageText waits for a new one.
        ui(() -> page().closeAllEditors(false));
        disconnect();
        _server.stop();
    }

    /**
     * Toggle on: the selected asset's page shows in the workbench browser while the repository browser stays active
     * (so the Properties view keeps its asset). Toggle off, or two assets at once: the page stays as it was.
     */
    @Test
    public void toggleOnShowsTheSelectedAssetsPageToggleOffLeavesIt() throws Exception
    {
        toggle(true);
        select(_view, "OrderModel/OrderService");
        // Waits until the page holds the asset's text, because the editor loads the page
        // asynchronously after the selection.
        String page = pageText("Creates, reads and cancels orders");
        assertTrue(page, page.contains("OrderModel/OrderService 1.0"));
        assertTrue(page, page.contains("<th align=\"left\">Artifact</th><td>OrderService.wsdl</td>"));
        assertTrue(page, page.contains("<th align=\"left\">Editing as</th><td>admin</td>"));
        String shown = ui(() -> browser().getUrl());
        // Only the prefix is compared, because the token part differs from session to session.
        assertTrue(shown, shown.startsWith(url(_server) + "/?assetid=101&framework.authtoken="));
        assertEquals("Asset Details", ui(() -> detailsEditor().getTitle()));
        // The details editor must not take the activation from the repository browser.
        assertSame(_view, ui(() -> page().getActivePart()));

        toggle(false);
        select(_view, "Order Portal");
        // A plain wait: there is no new text to poll for, so this gives any navigation time to
        // happen before the address is compared.
        pause(1500);
        assertEquals(shown, ui(() -> browser().getUrl()));

        toggle(true);
        // The first two result rows are put into one selection directly on the provider, the way a
        // multiple selection in the table would reach it.
        ui(() -> {
            Table table = Browser.resultsTable(_view);
            _view.getSelectionProvider().setSelection(new AlerBrowserSelection(AlerPreferences.get().getConnectionConfiguration(),
                new AlerAssetPropertySource[] { new AlerAssetPropertySource((AssetEntity) table.getItem(0).getData()),
                    new AlerAssetPropertySource((AssetEntity) table.getItem(1).getData()) }));
            return null;
        });
        pause(1500);
        assertEquals(shown, ui(() -> browser().getUrl()));
    }

    /**
     * The page's address: the configured server address without the service path, the asset id, and while connected
     * the session's token, which the server accepts as the user's.
     */
    @Test
    public void addressDropsTheServicePathAndCarriesTheTokenOnlyWhileConnected() throws Exception
    {
        // Disconnects the admin session so that the configuration below becomes the one the URIs
        // are built from.
        disconnect();
        AlerConnectionConfiguration config = new AlerConnectionConfiguration();
        // The service suffix is added here so the assertion below shows that the details address
        // leaves it out.
        config.setUrl(url(_server) + AlerPreferences.APP_SUFFIX);
        config.setUser("alice");
        config.setPassword("alice123");
        AlerPreferences.get().updateConnectionConfiguration(config);
        ui(() -> {
            AlerPreferences.get().setDefaultConnectionConfiguration(config);
            return null;
        });
        // The expected token parameter is URL-encoded with UTF-8, so a token with reserved
        // characters still compares equal.
        String token = AlerPreferences.get().getConnectionConfiguration().getOriginalAlerConnection().getAuthToken().getToken();
        assertEquals(url(_server) + "?assetid=103&framework.authtoken=" + URLEncoder.encode(token, StandardCharsets.UTF_8),
            WebBrowserHandler.constructDetailsPaneURI(103).toString());
        // Fetching the page shows that the server accepts the token as alice's session.
        String page = new String(WebBrowserHandler.constructDetailsPaneURI(103).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h1>Billing Library 2.1</h1>"));
        assertTrue(page, page.contains("<th align=\"left\">Editing as</th><td>alice</td>"));

        disconnect();
        // Without a connection there is no session token, so only the asset id remains.
        assertEquals(url(_server) + "?assetid=103", WebBrowserHandler.constructDetailsPaneURI(103).toString());
    }

    /** Sets the details toggle on or off by clicking it when it is not so. */
    private void toggle(boolean on) throws Exception
    {
        ui(() -> {
            // Clicks only when the view's flag differs, so calling toggle with the current state
            // changes nothing.
            if (_view.getLaunchDetailsPaneBrowser() != on)
            {
                Button toggle = get(_view, "_toggleDisplayBrowserButton");
                // Flipping the selection before the click matches what a real press does to an SWT
                // toggle button.
                toggle.setSelection(!toggle.getSelection());
                click(toggle);
            }
            assertEquals(on, _view.getLaunchDetailsPaneBrowser());
            return null;
        });
    }

    private static IEditorReference detailsEditorReference()
    {
        // Returns the first editor with the workbench web browser id, or null when none is open.
        for (IEditorReference ref : page().getEditorReferences())
            if (ref.getId().equals("org.eclipse.ui.browser.editor"))
                return ref;
        return null;
    }

    private static IEditorPart detailsEditor()
    {
        IEditorReference ref = detailsEditorReference();
        // A missing editor fails with a message here, not with a NullPointerException later.
        assertNotNull("no details browser", ref);
        // Passing true restores the editor part if the reference has not created it yet.
        return ref.getEditor(true);
    }

    /** The SWT browser of the open details editor. */
    private static org.eclipse.swt.browser.Browser browser()
    {
        // Called only for its assertion; the search below walks the whole active window's shell.
        detailsEditor();
        return find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
    }

    private static org.eclipse.swt.browser.Browser find(Control control)
    {
        // Depth-first in getChildren order; the first Browser found is returned, and null when the
        // tree has none.
        if (control instanceof org.eclipse.swt.browser.Browser)
            return (org.eclipse.swt.browser.Browser) control;
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
                if (find(child) != null)
                    return find(child);
        return null;
    }

    /** Waits for the details browser to show a page containing the text; returns the page. */
    private static String pageText(String text) throws Exception
    {
        String page = "";
        // At most 100 tries 100 ms apart, about ten seconds. The last text is returned even if it
        // never matched, so the caller's assertTrue prints it.
        for (int i = 0; i < 100 && !page.contains(text); i++)
        {
            pause(100);
            // Reads an empty page while no details editor is open yet, so polling continues
            // instead of failing in detailsEditor.
            page = ui(() -> detailsEditorReference() == null ? "" : browser().getText());
        }
        return page;
    }
}
