package com.bea.al.common.views.aler.browser;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerBrowser;
import com.bea.al.common.views.aler.AlerBrowserSelection;
import com.bea.al.common.views.aler.OriginalAlerConnection;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.openapi.base.OpenAPIException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Opens the repository's details page of an asset in the browser's details web browser whenever
 * exactly one asset is selected in the AlerBrowser, as long as the browser's details toggle asks
 * for it (AlerBrowser.getLaunchDetailsPaneBrowser()).
 */
public class WebBrowserHandler
{
    private final AlerBrowser _browser;

    private final ISelectionChangedListener _selectionListener = new ISelectionChangedListener()
    {
        public void selectionChanged(SelectionChangedEvent event)
        {
            showDetails(event.getSelection());
        }
    };

    /**
     * Must be created after the browser's selection provider exists; listens to it until dispose.
     */
    public WebBrowserHandler(AlerBrowser browser)
    {
        if (browser == null)
        {
            throw new IllegalArgumentException("The aler browser cannot be null");
        }
        _browser = browser;
        _browser.getSelectionProvider().addSelectionChangedListener(_selectionListener);
    }

    public void dispose()
    {
        _browser.getSelectionProvider().removeSelectionChangedListener(_selectionListener);
    }

    /**
     * Only an AlerBrowserSelection of a single asset opens a page; anything else is ignored.
     * Failures are logged, because they happen on a plain selection change.
     */
    private void showDetails(ISelection selection)
    {
        if (!_browser.getLaunchDetailsPaneBrowser() || !(selection instanceof AlerBrowserSelection))
        {
            return;
        }
        AssetEntity[] assets = ((AlerBrowserSelection) selection).getAssetEntities();
        if (assets.length != 1 || assets[0] == null)
        {
            return;
        }
        try
        {
            URL url = constructDetailsPaneURI(assets[0].getID());
            Control focus = Display.getCurrent().getFocusControl();
            _browser.getWebBrowser().openURL(url);
            // The page's browser editor takes the activation: it goes back to this view, so that the Properties
            // view shows the selected asset, and the keyboard to the table the asset was chosen in.
            _browser.getSite().getPage().activate(_browser);
            if (focus != null && !focus.isDisposed())
            {
                focus.setFocus();
            }
        }
        catch (Exception x)
        {
            LoggingService.logException(AlCommonPlugin.getDefault(), x);
        }
    }

    /**
     * The details page of an asset on the current default connection:
     * <code>&lt;server url&gt;?assetid=&lt;id&gt;</code>, where the server url is the configured
     * url without a trailing AlerPreferences.APP_SUFFIX. While connected, the session's auth token
     * is added as <code>framework.authtoken</code>, as the edit-asset action does.
     */
    public static URL constructDetailsPaneURI(long assetId) throws MalformedURLException, OpenAPIException
    {
        AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        String base = config.getUrl() == null ? "" : config.getUrl().trim();
        if (base.endsWith(AlerPreferences.APP_SUFFIX))
        {
            base = base.substring(0, base.length() - AlerPreferences.APP_SUFFIX.length());
        }

        StringBuilder sb = new StringBuilder(base);
        sb.append("?assetid=").append(assetId);

        OriginalAlerConnection oac = config.getOriginalAlerConnection();
        if (config.getConnectionStatus() == ConnectionStatus.Connected && oac != null)
        {
            // The cached token is used as it is; a connection without one logs in here.
            String token = oac.getAuthToken(false).getToken();
            sb.append("&framework.authtoken=").append(URLEncoder.encode(token, StandardCharsets.UTF_8));
        }
        return new URL(sb.toString());
    }
}
