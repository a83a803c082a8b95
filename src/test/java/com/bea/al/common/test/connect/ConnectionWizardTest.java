/*
 * Drives the repository connection wizard from start to finish against a test server. One server
 * serves the whole class, and every test starts disconnected. Helpers find the text fields of the
 * wizard's current page by position and fill the first page's server, user and password before
 * pressing Test Connection. The tests check three things. Finish must store the user, the
 * connected status and the chosen defaults and enable search. Cancel must return the server's
 * session count to where it started. Editing a field after a successful test must disable Finish
 * again.
 */
package com.bea.al.common.test.connect;

import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.TestRepository.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.actions.NewAlerConnectionAction;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;

import stubs.repository.RepositoryServer;

/** The connection wizard, opened by the browser view's Connect button: test, defaults, Finish, Cancel. */
@RunWith(InEclipse.class)
public class ConnectionWizardTest
{
    private static final String TITLE = "Connect to Repository";
    private static RepositoryServer _server;

    @BeforeClass
    public static void start() throws Exception
    {
        _server = TestRepository.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The connection is dropped while the server can still answer, and only then is the server
        // stopped.
        TestRepository.disconnect();
        _server.stop();
    }

    @Before
    public void disconnected() throws Exception
    {
        // Finish, Cancel and the session counts are all judged against a disconnected starting
        // point, so each test resets to it.
        TestRepository.disconnect();
    }

    /** The text fields of the wizard's current page. */
    private static List<Text> texts(Shell wizard)
    {
        // The wizard shell's data is its WizardDialog, and fields are collected only from the
        // current page, so index 0 refers to a different field after Next.
        return TestRepository.all((Composite) ((WizardDialog) wizard.getData()).getCurrentPage().getControl(), Text.class);
    }

    /** Fills page 1 (server, user, password) and presses Test Connection. */
    private static void test(Shell wizard, String user, String password)
    {
        List<Text> texts = texts(wizard);
        // The helper relies on field order: 0 is the server URL, 1 the user and 2 the password.
        texts.get(0).setText(url(_server));
        texts.get(1).setText(user);
        texts.get(2).setText(password);
        Ui.click(Ui.button(wizard, "Test Connection"));
    }

    @Test
    public void finishStoresTheConnectionAndDefaults() throws Exception
    {
        // Usage detection is switched off first so that clicking its checkbox on the second page
        // turns it on, which the final assertions expect.
        AlerPreferences.get().setUsageDetection(false);
        ui(Ui::freshBrowser);
        Ui.later(() -> Ui.click(Ui.button(Ui.workbenchShell(), "Connect to the repository")));
        Shell wizard = TestRepository.shell(TITLE);
        List<String> projects = ui(() -> {
            test(wizard, "alice", "alice123");
            Ui.click(Ui.button(wizard, IDialogConstants.NEXT_ID));
            // The combo items are captured before a project is selected, so the list reflects what
            // the server offered.
            List<String> items = Arrays.asList(Ui.combo(wizard, "<No Project>").getItems());
            Ui.select(Ui.combo(wizard, "<No Project>"), "Portal");
            // On the second page, text field 0 is the namespace.
            texts(wizard).get(0).setText("http://example.com/ns301");
            Ui.click(Ui.button(wizard, "Detect asset usage automatically for the default repository project"));
            Ui.select(Ui.combo(wizard, ScmSelectionWidget.NO_SCM_INFO), "Team Subversion");
            Ui.click(Ui.button(wizard, IDialogConstants.FINISH_ID));
            return items;
        });
        TestRepository.pause(300);
        assertEquals(Arrays.asList("<No Project>", "Order Management", "Portal", "Usage Detection"), projects);
        AlerPreferences prefs = AlerPreferences.get();
        assertEquals("alice", prefs.getConnectionConfiguration().getUser());
        assertEquals(ConnectionStatus.Connected, prefs.getConnectionConfiguration().getConnectionStatus());
        // The default project is stored as a numeric id rather than a name: 52 after choosing
        // Portal.
        assertEquals(52, prefs.getWorkspaceDefaultAlerProject());
        assertEquals("http://example.com/ns301", prefs.getWorkspaceDefaultNamespace());
        assertTrue(prefs.isUsageDetectionEnabled());
        assertEquals("Team Subversion", prefs.getScmSpecName());
        assertTrue(ui(() -> Ui.button(Ui.workbenchShell(), "Search the repository").isEnabled()));
    }

    @Test
    public void cancelClosesTheTestedConnection() throws Exception
    {
        // The baseline is read before the wizard opens, so sessions left over from earlier tests
        // do not affect the comparison.
        int before = Ui.sessions(_server);
        // The wizard is opened through the action itself rather than the browser's button, so no
        // view setup is needed.
        Ui.later(() -> new NewAlerConnectionAction().run());
        Shell wizard = TestRepository.shell(TITLE);
        int tested = ui(() -> {
            test(wizard, "bob", "bob123");
            int open = Ui.sessions(_server);
            Ui.click(Ui.button(wizard, IDialogConstants.CANCEL_ID));
            return open;
        });
        // Testing the connection raises the count by two over the baseline, for example from 3 to
        // 5. Cancel must bring it back to 3.
        assertEquals(before + 2, tested);
        assertEquals(before, Ui.sessions(_server));
    }

    @Test
    public void editAfterTheTestNeedsANewTestBeforeFinish() throws Exception
    {
        Ui.later(() -> new NewAlerConnectionAction().run());
        Shell wizard = TestRepository.shell(TITLE);
        boolean[] finish = ui(() -> {
            test(wizard, "bob", "bob123");
            boolean tested = Ui.button(wizard, IDialogConstants.FINISH_ID).isEnabled();
            // Changing the user after a successful test makes that test stale: Finish is enabled
            // right after the test and must be disabled after the edit.
            texts(wizard).get(1).setText("alice");
            boolean edited = Ui.button(wizard, IDialogConstants.FINISH_ID).isEnabled();
            Ui.click(Ui.button(wizard, IDialogConstants.CANCEL_ID));
            return new boolean[] { tested, edited };
        });
        assertTrue(finish[0]);
        assertFalse(finish[1]);
    }
}
