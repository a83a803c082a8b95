/*
 * Drives the workspace repository preference page against one test server shared by the class,
 * with every test starting disconnected. Helpers open the page without blocking and find its text
 * fields by position: 0 server, 1 user, 2 password, 3 namespace. They fill the first three and
 * press Test Connection. One test checks that a tested connection fills the project and store
 * combos, and that OK stores the URL and password encrypted and enables searching in the views.
 * Another checks that a bad password shows the server's error and blocks OK. Three tests check
 * that Cancel, an edit after a test, and replacing a live connection all leave the server's
 * session count as expected. The rest cover how Restore Defaults and an early connection setting
 * treat stored values.
 */
package com.bea.al.common.test.connect;

import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.TestRepository.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.util.EncryptUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;

import stubs.repository.RepositoryServer;

/** Preferences > Asset Repository Suite > Repository: test the connection, choose the defaults, OK, Cancel. */
@RunWith(InEclipse.class)
public class RepositoryPreferencePageTest
{
    private static RepositoryServer _server;

    @BeforeClass
    public static void start() throws Exception
    {
        _server = TestRepository.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        TestRepository.disconnect();
        _server.stop();
    }

    @Before
    public void disconnected() throws Exception
    {
        // Session counts and connection status are compared against a known disconnected start, so
        // each test resets to it.
        TestRepository.disconnect();
    }

    private static PreferenceDialog open() throws Exception
    {
        return ui(() -> {
            // The preferences dialog is opened directly at the repository page given by
            // AlerPreferences.PAGE_ID.
            PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(Ui.workbenchShell(), AlerPreferences.PAGE_ID, null, null);
            d.setBlockOnOpen(false);
            d.open();
            return d;
        });
    }

    private static Composite page(PreferenceDialog d)
    {
        return (Composite) ((IPreferencePage) d.getSelectedPage()).getControl();
    }

    /** The page's text fields: server, user, password, namespace. */
    private static List<Text> texts(PreferenceDialog d)
    {
        return TestRepository.all(page(d), Text.class);
    }

    private static void test(PreferenceDialog d, String user, String password)
    {
        texts(d).get(0).setText(url(_server));
        texts(d).get(1).setText(user);
        texts(d).get(2).setText(password);
        // Test Connection is pressed last, after all three fields hold the values to test.
        Ui.click(Ui.button(page(d), "Test Connection"));
    }

    @Test
    public void testedConnectionFillsTheCombosAndOkStoresItEncryptedAndTellsTheViews() throws Exception
    {
        ui(Ui::freshBrowser);
        PreferenceDialog d = open();
        String[][] items = ui(() -> {
            test(d, "admin", "admin");
            // Both combos' items are captured right after the test, before any selection is made.
            String[][] combos = { Ui.combo(page(d), "<No Project>").getItems(), Ui.combo(page(d), ScmSelectionWidget.NO_SCM_INFO).getItems() };
            Ui.select(Ui.combo(page(d), "<No Project>"), "Billing");
            texts(d).get(3).setText("http://example.com/ns300");
            Ui.select(Ui.combo(page(d), ScmSelectionWidget.NO_SCM_INFO), "Build Share");
            Ui.click(Ui.button(d.getShell(), IDialogConstants.OK_ID));
            return combos;
        });
        // The project combo lists "<No Project>" first and then the server's projects in the order
        // shown.
        assertEquals(Arrays.asList("<No Project>", "Order Management", "Billing", "Usage Detection"), Arrays.asList(items[0]));
        // The store combo has exactly three entries, and two of them must be the named stores.
        assertEquals(3, items[1].length);
        assertTrue(Arrays.asList(items[1]).containsAll(Arrays.asList("Team Subversion", "Build Share")));

        IPreferenceStore store = AlerPreferences.get().getPreferenceStore();
        // The stored URL must decrypt to the server URL, and its raw text must not contain the
        // loopback address.
        assertEquals(url(_server), EncryptUtil.decrypt(store.getString(AlerPreferences.ALER_URL_PREF_ID)));
        assertFalse(store.getString(AlerPreferences.ALER_URL_PREF_ID).contains("127.0.0.1"));
        // The password is compared with a fresh encryption of "admin", so encrypting the same
        // input must give the same text.
        assertEquals(EncryptUtil.encrypt("admin"), store.getString(AlerPreferences.PASSWORD_PREF_ID));
        // The chosen project is stored as a numeric id: 51 after choosing Billing.
        assertEquals(51, store.getLong(AlerPreferences.ALER_PROJECT_PREF_ID));
        assertEquals("http://example.com/ns300", AlerPreferences.get().getWorkspaceDefaultNamespace());
        assertEquals("Build Share", AlerPreferences.get().getScmSpecName());
        assertEquals(ConnectionStatus.Connected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
        assertTrue(ui(() -> Ui.button(Ui.workbenchShell(), "Search the repository").isEnabled()));

        // Reopening the page shows the values read back from the store; the password field is not
        // compared.
        PreferenceDialog again = open();
        List<String> shown = ui(() -> {
            List<String> values = Arrays.asList(texts(again).get(0).getText(), texts(again).get(1).getText(),
                texts(again).get(3).getText(), Ui.combo(page(again), "<No Project>").getText(),
                Ui.combo(page(again), ScmSelectionWidget.NO_SCM_INFO).getText());
            again.close();
            return values;
        });
        assertEquals(Arrays.asList(url(_server), "admin", "http://example.com/ns300", "Billing", "Build Share"), shown);
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndBlocksOk() throws Exception
    {
        PreferenceDialog d = open();
        // Testing with a wrong password is expected to raise an "Error" dialog, whose text is then
        // checked for the server's message.
        Ui.later(() -> test(d, "admin", "wrong"));
        String error = Ui.close("Error");
        TestRepository.pause(300);
        boolean[] state = ui(() -> {
            // Both the page's validity and the OK button are captured before the dialog closes;
            // both must be off.
            boolean[] s = { ((IPreferencePage) d.getSelectedPage()).isValid(), Ui.button(d.getShell(), IDialogConstants.OK_ID).isEnabled() };
            d.close();
            return s;
        });
        assertTrue(error, error.contains("The user name or password is not valid."));
        assertFalse(state[0]);
        assertFalse(state[1]);
    }

    @Test
    public void cancelClosesTheTestedConnection() throws Exception
    {
        // The baseline is read before the page opens, so sessions left by earlier tests do not
        // matter.
        int before = Ui.sessions(_server);
        PreferenceDialog d = open();
        int tested = ui(() -> {
            test(d, "bob", "bob123");
            int open = Ui.sessions(_server);
            Ui.click(Ui.button(d.getShell(), IDialogConstants.CANCEL_ID));
            return open;
        });
        // Testing raises the count by two over the baseline, and Cancel must bring it back and
        // leave the status not Connected.
        assertEquals(before + 2, tested);
        assertEquals(before, Ui.sessions(_server));
        assertNotEquals(ConnectionStatus.Connected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
    }

    @Test
    public void editAfterTheTestClosesTheTestedConnectionAndOkStoresItUnconnected() throws Exception
    {
        int before = Ui.sessions(_server);
        PreferenceDialog d = open();
        ui(() -> {
            test(d, "admin", "admin");
            // Changing the password after the test makes the test stale. The count must return to
            // the baseline, and OK stores the new password without connecting.
            texts(d).get(2).setText("admin2");
            Ui.click(Ui.button(d.getShell(), IDialogConstants.OK_ID));
            return null;
        });
        assertEquals(before, Ui.sessions(_server));
        assertEquals("admin2", AlerPreferences.get().getConnectionConfiguration().getPassword());
        assertNotEquals(ConnectionStatus.Connected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
    }

    @Test
    public void okReplacingALiveConnectionClosesIt() throws Exception
    {
        TestRepository.connect(_server, "admin", "admin");
        // This count includes the live admin connection.
        int live = Ui.sessions(_server);
        PreferenceDialog d = open();
        ui(() -> {
            test(d, "bob", "bob123");
            Ui.click(Ui.button(d.getShell(), IDialogConstants.OK_ID));
            return null;
        });
        // After testing and accepting bob, the count equals the count taken with admin live, while
        // the user is bob and connected, so the old connection does not stay open beside the new
        // one.
        assertEquals(live, Ui.sessions(_server));
        assertEquals("bob", AlerPreferences.get().getConnectionConfiguration().getUser());
        assertEquals(ConnectionStatus.Connected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
    }

    @Test
    public void restoreDefaultsShowsTheStoredSettingsAgain() throws Exception
    {
        TestRepository.connect(_server, "alice", "alice123");
        PreferenceDialog d = open();
        List<String> shown = ui(() -> {
            texts(d).get(1).setText("bob");
            texts(d).get(2).setText("bob123");
            // Restore Defaults sits outside the page's own composite, two parents up, so the
            // search starts there.
            Ui.click(Ui.button(page(d).getParent().getParent(), "Restore &Defaults"));
            // The fields are read before OK and must show the stored alice connection rather than
            // the typed bob values.
            List<String> values = Arrays.asList(texts(d).get(0).getText(), texts(d).get(1).getText(), texts(d).get(2).getText());
            Ui.click(Ui.button(d.getShell(), IDialogConstants.OK_ID));
            return values;
        });
        assertEquals(Arrays.asList(url(_server), "alice", "alice123"), shown);
        assertEquals("alice", AlerPreferences.get().getConnectionConfiguration().getUser());
        assertEquals(ConnectionStatus.Connected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
    }

    /** A connection with no stored user or password: Restore Defaults shows those fields empty. */
    @Test
    public void restoreDefaultsShowsMissingValuesEmpty() throws Exception
    {
        ui(() -> {
            // This configuration carries only a URL, with no user or password.
            AlerConnectionConfiguration config = new AlerConnectionConfiguration();
            config.setUrl(url(_server));
            AlerPreferences.get().setDefaultConnectionConfiguration(config);
            return null;
        });
        PreferenceDialog d = open();
        List<String> shown = ui(() -> {
            texts(d).get(1).setText("bob");
            // After Restore Defaults, the user typed as bob must return to empty, and so must the
            // password.
            Ui.click(Ui.button(page(d).getParent().getParent(), "Restore &Defaults"));
            List<String> values = Arrays.asList(texts(d).get(0).getText(), texts(d).get(1).getText(), texts(d).get(2).getText());
            d.close();
            return values;
        });
        assertEquals(Arrays.asList(url(_server), "", ""), shown);
    }

    /** A connection set before anything read the preferences (as at a start) leaves the stored defaults readable. */
    @Test
    public void connectionSetFirstLeavesTheStoredDefaults() throws Exception
    {
        IPreferenceStore store = AlerPreferences.get().getPreferenceStore();
        // A project id of 7 and a namespace are stored before any connection is set, and the test
        // expects them to survive.
        store.setValue(AlerPreferences.ALER_PROJECT_PREF_ID, 7L);
        store.setValue("aler.namespace", "http://example.com/stored");
        // The cached connection field is reset to null by reflection, so the next
        // setDefaultConnectionConfiguration runs as if nothing had read the preferences yet.
        Field cached = AlerPreferences.class.getDeclaredField("_alerConnection");
        cached.setAccessible(true);
        cached.set(null, null);
        try
        {
            ui(() -> {
                AlerConnectionConfiguration config = new AlerConnectionConfiguration();
                config.setUrl(url(_server));
                AlerPreferences.get().setDefaultConnectionConfiguration(config);
                return null;
            });
            assertEquals(7L, AlerPreferences.get().getWorkspaceDefaultAlerProject());
            assertEquals("http://example.com/stored", AlerPreferences.get().getWorkspaceDefaultNamespace());
        }
        finally
        {
            // The finally block restores -1 and an empty namespace even when an assertion fails,
            // so later tests see the defaults.
            AlerPreferences.get().setWorkspaceDefaultAlerProject(-1L);
            AlerPreferences.get().setDefualtNamespace("");
        }
    }
}
