package com.bea.al.common.test;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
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
        return answering(null, code);
    }

    /**
     * Runs the code from the test thread, pressing the button labelled answer in every dialog that opens meanwhile
     * (closing a dialog without that button); returns the texts the dialogs showed, as closingDialogs does.
     */
    public static List<String> answering(String answer, Callable<?> code) throws Exception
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
                            Button button = collect(shell, text, answer);
                            texts.add(text.toString());
                            if (button != null)
                                button.notifyListeners(SWT.Selection, new Event());
                            else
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

    /** Appends the texts of the labels and text fields under composite; returns its button labelled answer, if any. */
    private static Button collect(Composite composite, StringBuilder text, String answer)
    {
        Button found = null;
        for (Control child : composite.getChildren())
        {
            if (child instanceof Label && ((Label) child).getText() != null)
                text.append('\n').append(((Label) child).getText());
            else if (child instanceof Text)
                text.append('\n').append(((Text) child).getText());
            else if (child instanceof Button && ((Button) child).getText().replace("&", "").equals(answer))
                found = (Button) child;
            if (child instanceof Composite)
            {
                Button inner = collect((Composite) child, text, answer);
                found = found != null ? found : inner;
            }
        }
        return found;
    }

    /** From the test thread: waits (30 s at most) for a visible shell with the title. */
    public static Shell shell(String title) throws Exception
    {
        return shell(title, null);
    }

    /** From the test thread: waits (30 s at most) for a visible shell with the title other than not. */
    public static Shell shell(String title, Shell not) throws Exception
    {
        for (int i = 0; i < 300; i++)
        {
            Shell found = ui(() -> {
                for (Shell s : display().getShells())
                    if (s != not && !s.isDisposed() && s.isVisible() && title.equals(s.getText()))
                        return s;
                return null;
            });
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** The controls of the kind under root, in widget order (call on the UI thread). */
    public static <T extends Control> List<T> all(Composite root, Class<T> kind)
    {
        List<T> found = new ArrayList<T>();
        for (Control child : root.getChildren())
        {
            if (kind.isInstance(child))
                found.add(kind.cast(child));
            if (child instanceof Composite)
                found.addAll(all((Composite) child, kind));
        }
        return found;
    }

    /** A field of the object, private ones too: owner.a.b for "a.b". */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String path) throws Exception
    {
        Object o = owner;
        for (String name : path.split("\\."))
        {
            Field f = null;
            for (Class<?> c = o.getClass(); f == null && c != null; c = c.getSuperclass())
                for (Field candidate : c.getDeclaredFields())
                    if (candidate.getName().equals(name))
                        f = candidate;
            if (f == null)
                throw new NoSuchFieldException(path);
            f.setAccessible(true);
            o = f.get(o);
        }
        return (T) o;
    }
}
