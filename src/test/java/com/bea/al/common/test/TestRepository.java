package com.bea.al.common.test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.AlerConnectionConfiguration;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/** Test helpers: a repository server stand-in on a free port with fresh data, connecting, the UI thread, dialogs. */
public final class TestRepository
{
    private TestRepository()
    {
    }

    /** Starts a server stand-in with the data file's content on a free port. */
    public static RepositoryServer start() throws Exception
    {
        RepositoryServer server = new RepositoryServer(RepositoryStore.load(Path.of(System.getProperty("repository.data"))));
        server.start(0);
        return server;
    }

    public static String url(RepositoryServer server)
    {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Connects as the user the way the preference page's Test Connection and OK do; returns the default connection. */
    public static AlerConnectionConfiguration connect(RepositoryServer server, String user, String password) throws Exception
    {
        AlerConnectionConfiguration config = new AlerConnectionConfiguration();
        config.setUrl(url(server));
        config.setUser(user);
        config.setPassword(password);
        AlerPreferences.get().updateConnectionConfiguration(config);
        ui(() -> {
            AlerPreferences.get().setDefaultConnectionConfiguration(config);
            return null;
        });
        return AlerPreferences.get().getConnectionConfiguration();
    }

    public static void disconnect() throws Exception
    {
        ui(() -> {
            AlerPreferences.get().closeAlerConnection();
            return null;
        });
    }

    /** Runs the code on the UI thread and returns its result. */
    public static <T> T ui(Callable<T> code) throws Exception
    {
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        display().syncExec(() -> {
            try
            {
                result[0] = code.call();
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
        });
        if (failure[0] instanceof Error)
            throw (Error) failure[0];
        if (failure[0] != null)
            throw (Exception) failure[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    public static Display display()
    {
        return PlatformUI.getWorkbench().getDisplay();
    }

    /** Lets the UI thread work for the given time (call from the test thread). */
    public static void pause(long millis) throws InterruptedException
    {
        Thread.sleep(millis);
        display().syncExec(() -> {
            while (display().readAndDispatch())
            {
                // run pending events
            }
        });
    }

    /**
     * Closes every dialog that opens while the code runs (from the test thread) and returns the texts they
     * showed: for each dialog its title and the texts of its labels, joined by newlines.
     */
    public static List<String> closingDialogs(Callable<?> code) throws Exception
    {
        List<String> texts = new ArrayList<String>();
        Shell main = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        boolean[] running = { true };
        Thread watcher = new Thread(() -> {
            while (running[0])
            {
                display().syncExec(() -> {
                    for (Shell shell : display().getShells())
                        if (shell != main && shell.isVisible() && !shell.isDisposed())
                        {
                            StringBuilder text = new StringBuilder(shell.getText());
                            collect(shell, text);
                            texts.add(text.toString());
                            shell.close();
                        }
                });
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        watcher.start();
        try
        {
            code.call();
        }
        finally
        {
            Thread.sleep(600);
            running[0] = false;
            watcher.join();
        }
        return texts;
    }

    private static void collect(Composite composite, StringBuilder text)
    {
        for (Control child : composite.getChildren())
        {
            if (child instanceof Label && ((Label) child).getText() != null)
                text.append('\n').append(((Label) child).getText());
            else if (child instanceof Text)
                text.append('\n').append(((Text) child).getText());
            if (child instanceof Composite)
                collect((Composite) child, text);
        }
    }
}
