/*
 * Checks how the plug-in reacts when its repository connection disappears. Before each test a
 * repository server is started, the client connects as admin and the browser view is refreshed;
 * after each test the server is stopped. One test stops the server and then asks the browser to
 * reload from the repository. It expects a "Repository Connection Lost" dialog, a Disconnected
 * status, a disabled search button and a connect button that stays enabled. The other test raises
 * the connection-lost dialog from a plain thread and expects the call to finish without throwing
 * while the search button turns disabled.
 */
package com.bea.al.common.test.connect;

import static com.bea.al.common.test.TestRepository.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.sync.exception.ConnectionException;

import stubs.repository.RepositoryServer;

/** Lost connection: the server stops while connected; the next action says so and the views turn disconnected. */
@RunWith(InEclipse.class)
public class ConnectionLostTest
{
    private static final String LOST = "Repository Connection Lost";
    private RepositoryServer _server;

    @Before
    public void connected() throws Exception
    {
        _server = TestRepository.start();
        TestRepository.connect(_server, "admin", "admin");
        ui(Ui::freshBrowser);
    }

    @After
    public void stop()
    {
        _server.stop();
    }

    /** The search pane's search and connect buttons are enabled. */
    private static boolean[] searchAndConnectEnabled() throws Exception
    {
        // Index 0 holds the search button's state and index 1 the connect button's, and callers
        // pick the one they need by index.
        return ui(() -> new boolean[] { Ui.button(Ui.workbenchShell(), "Search the repository").isEnabled(),
            Ui.button(Ui.workbenchShell(), "Connect to the repository").isEnabled() });
    }

    @Test
    public void refreshAfterTheServerStoppedShowsConnectionLostAndTheViewsTurnDisconnected() throws Exception
    {
        assertTrue(searchAndConnectEnabled()[0]);
        // The server goes away while the client still holds its session, so the reload request
        // that follows is the one that fails.
        _server.stop();
        Ui.later(() -> Ui.click(Ui.button(Ui.workbenchShell(), "Reload the asset types, categorizations and fields from the repository")));
        String text = Ui.close(LOST);
        // Gives the status change and the view updates time to finish after the dialog closes,
        // before their state is read.
        TestRepository.pause(300);
        assertTrue(text, text.contains("The connection to the repository was lost."));
        assertEquals(ConnectionStatus.Disconnected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
        boolean[] enabled = searchAndConnectEnabled();
        assertFalse(enabled[0]);
        assertTrue(enabled[1]);
    }

    @Test
    public void connectionLostInABackgroundJobTurnsTheViewsDisconnectedOnTheUiThread() throws Exception
    {
        Throwable[] failure = new Throwable[1];
        // The dialog call runs off the test's own thread, and any throwable is kept in the array
        // because an exception inside the thread cannot fail the test by itself.
        Thread job = new Thread(() -> {
            try
            {
                AlerUtil.showConnectionLostDialog(new ConnectionException("gone"));
            }
            catch (Throwable t)
            {
                failure[0] = t;
            }
        });
        job.start();
        Ui.close(LOST);
        // The join is bounded at 20 seconds so a job that never returns cannot hang the run; the
        // null check then surfaces anything the job threw.
        job.join(20000);
        assertNull(failure[0]);
        assertFalse(searchAndConnectEnabled()[0]);
    }
}
