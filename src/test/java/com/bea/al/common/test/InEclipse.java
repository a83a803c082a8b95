/*
 * A JUnit runner with two modes, chosen by whether the inEclipse.results system property is set.
 * Outside Eclipse, run() calls launch(). launch() builds a fresh Equinox install under
 * target/test-eclipse, with a fragment holding the compiled tests and a config.ini listing the
 * class-path bundles, then starts it in a child JVM and waits. In the child, Startup runs every
 * marked test class and serializes a map from test display name to Result, and the outer runner
 * replays that map through its notifier. The map is cached in a static field, so only the first
 * test class pays for the launch. Inside Eclipse, run() is plain BlockJUnit4ClassRunner.
 */
package com.bea.al.common.test;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs a test class inside the assembled Eclipse workbench. Under Surefire, the first such class launches one
 * Eclipse (the bundles on the test class path, Debian's, target/model-editor as the stand-in model editor,
 * target/classes as the plug-in and a fragment holding the test classes) that runs every test class marked
 * @RunWith(InEclipse.class); each method's result is reported back.
 * Inside Eclipse it is a plain JUnit 4 runner.
 */
public class InEclipse extends BlockJUnit4ClassRunner
{
    /**
     * This property carries the results file path into the child JVM, and its presence is also
     * what separates the two modes.
     */
    private static final String RESULTS = "inEclipse.results";
    /**
     * These jars are added to osgi.bundles by reference from /usr/share/java, not taken from the
     * test class path.
     */
    private static final String[] DEBIAN_BUNDLES = { "batik-css.jar", "batik-util.jar", "batik-i18n.jar",
        "batik-gui-util.jar", "xml-apis-ext.jar", "atinject-jsr330-api.jar", "commons-jxpath.jar",
        "eclipse-e4-core-di.jar", "eclipse-wst-common-project-facet-core.jar" };
    /**
     * Holds the results of the single launch, shared by every InEclipse class in this JVM. It is
     * null until launch() finishes, or until run() stores a failed launch.
     */
    private static Map<String, Result> _results;

    /** One test method's outcome. */
    static class Result implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * Null for a passed or ignored test; the Throwable is serialized with the map across the
         * process boundary.
         */
        Throwable failure;
        /**
         * Only the child's testIgnored listener sets this.
         */
        boolean ignored;

        Result()
        {
        }

        Result(Throwable failure)
        {
            this.failure = failure;
        }
    }

    public InEclipse(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    static boolean insideEclipse()
    {
        // Only launch() passes this property to the child JVM, so the Surefire JVM sees null and
        // takes the launching path.
        return System.getProperty(RESULTS) != null;
    }

    @Override
    public void run(RunNotifier notifier)
    {
        if (insideEclipse())
        {
            super.run(notifier);
            return;
        }
        Map<String, Result> results;
        try
        {
            results = launch();
        }
        catch (Exception e)
        {
            // A launch that throws becomes a single "launch" entry. Storing it in _results makes
            // every later class report the same failure instead of launching again.
            results = new HashMap<String, Result>();
            results.put("launch", new Result(e));
            _results = results;
        }
        for (Description method : getDescription().getChildren())
        {
            // Results are keyed by JUnit display name (method name followed by the class in
            // parentheses), which must match the names the child's RunListener recorded.
            Result r = results.get(method.getDisplayName());
            if (r == null)
            {
                // A method with no result fails with the launch or hang failure if there is one.
                // Otherwise it fails with an assertion that Eclipse never reported it, for example
                // a test the child never reached.
                r = new Result(results.containsKey("launch") ? results.get("launch").failure
                    : new AssertionError("no result from Eclipse for " + method.getDisplayName()));
            }
            if (r.ignored)
            {
                notifier.fireTestIgnored(method);
                continue;
            }
            // Start, failure and finish are replayed in that order so Surefire counts the test;
            // the failure carries the child's own Throwable.
            notifier.fireTestStarted(method);
            if (r.failure != null)
                notifier.fireTestFailure(new Failure(method, r.failure));
            notifier.fireTestFinished(method);
        }
    }

    /** Launches Eclipse once for all in-Eclipse test classes; returns the results by test display name. */
    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Result> launch() throws Exception
    {
        // Later classes get the cached map. The method is synchronized, so concurrent callers
        // cannot launch twice.
        if (_results != null)
            return _results;
        Path base = Path.of("target").toAbsolutePath();
        Path run = base.resolve("test-eclipse");
        // The previous run directory is removed so that an old results.ser cannot pass the
        // existence check below as this run's results.
        deleteTree(run);
        Path fragment = run.resolve("fragment");
        Files.createDirectories(fragment.resolve("META-INF"));
        List<String> classes = testClasses(base.resolve("test-classes"));
        List<String> libs = new ArrayList<String>();
        List<String> bundles = new ArrayList<String>();
        // The test class path is split three ways. junit and hamcrest jars are copied into the
        // fragment and listed on its Bundle-ClassPath. Other jar files whose manifest names a
        // Bundle-SymbolicName become OSGi bundles. The equinox launcher is left out because it is
        // started with -jar.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            File file = new File(entry);
            String name = file.getName();
            if (name.startsWith("junit-") || name.startsWith("hamcrest-"))
            {
                Files.copy(file.toPath(), fragment.resolve(name));
                libs.add(name);
            }
            else if (file.isFile() && isBundle(file) && !name.startsWith("org.eclipse.equinox.launcher"))
                bundles.add(entry);
        }
        copyTree(base.resolve("test-classes"), fragment);
        // The manifest makes the test classes a fragment of com.bea.al.common, so they load
        // through the host plug-in's class loader and see its classes.
        Files.writeString(fragment.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-SymbolicName: com.bea.al.common.tests;singleton:=true\nBundle-Version: 1.0.0\n"
            + "Fragment-Host: com.bea.al.common\nBundle-ClassPath: ., " + String.join(", ", libs) + "\n");
        // fragment.xml registers Startup on org.eclipse.ui.startup, so the workbench calls
        // earlyStartup once it is up.
        Files.writeString(fragment.resolve("fragment.xml"), "<?xml version=\"1.0\"?>\n<fragment><extension point=\"org.eclipse.ui.startup\">"
            + "<startup class=\"" + Startup.class.getName() + "\"/></extension></fragment>\n");
        String framework = null;
        StringBuilder osgiBundles = new StringBuilder();
        for (String bundle : bundles)
        {
            String name = new File(bundle).getName();
            // The framework jar is named in osgi.framework instead of being listed among the
            // bundles.
            if (name.startsWith("org.eclipse.osgi-"))
            {
                framework = bundle;
                continue;
            }
            // equinox.common, felix.scr and equinox.event are started at level 2, and core.runtime
            // at the default level 4 set below. Every other bundle is only installed.
            String start = name.matches("(org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event)-.*") ? "@2:start"
                : name.startsWith("org.eclipse.core.runtime-") ? "@start" : "";
            osgiBundles.append("reference:file:").append(bundle).append(start).append(',');
        }
        for (String deb : DEBIAN_BUNDLES)
            osgiBundles.append("reference:file:/usr/share/java/").append(deb).append(',');
        // Directory bundles come last: model-editor, then target/classes as the plug-in, then the
        // fragment. The trailing slash marks each as a directory reference.
        osgiBundles.append("reference:file:").append(base.resolve("model-editor")).append("/,");
        osgiBundles.append("reference:file:").append(base.resolve("classes")).append("/,reference:file:").append(fragment).append('/');
        Path config = run.resolve("configuration");
        Files.createDirectories(config);
        Files.writeString(config.resolve("config.ini"), "osgi.framework=file:" + framework + "\nosgi.bundles=" + osgiBundles
            + "\nosgi.bundles.defaultStartLevel=4\nosgi.install.area=file:" + run + "/\neclipse.application=org.eclipse.ui.ide.workbench\n"
            + "eclipse.pluginCustomization=" + Path.of("plugin_customization.ini").toAbsolutePath() + "\n");
        Path results = run.resolve("results.ser");
        // No web browser here: the stand-in that fetches launched addresses is the desktop's handler of them.
        Path browser = run.resolve("browser");
        // waitFor makes the registration finish before Eclipse starts; the same directory is put
        // first in XDG_DATA_DIRS and passed as browser.dir below.
        new ProcessBuilder("bash", Path.of("stubs/fetch-url").toAbsolutePath().toString(), "register", browser.toString())
            .inheritIO().start().waitFor();
        // The first class-path entry is the default, replaced by the last
        // org.eclipse.equinox.launcher entry found.
        String launcher = System.getProperty("java.class.path").split(File.pathSeparator)[0];
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (new File(entry).getName().startsWith("org.eclipse.equinox.launcher"))
                launcher = entry;
        // The child uses this JVM's own java and receives the results path, the comma-joined test
        // class names and the repository data file.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-modules=ALL-SYSTEM", "-Xmx1g", "-D" + RESULTS + "=" + results,
            "-DinEclipse.classes=" + String.join(",", classes), "-Drepository.data=" + Path.of("stubs/repository-data.txt").toAbsolutePath(),
            "-Dbrowser.dir=" + browser,
            "-jar", launcher, "-configuration", "file:" + config + "/", "-data", run.resolve("workspace").toString(),
            "-application", "org.eclipse.ui.ide.workbench", "-consoleLog", "-nosplash");
        pb.environment().put("NO_AT_BRIDGE", "1");
        // GTK_THEME is set only when the caller has not chosen one; XDG_CONFIG_HOME points inside
        // the run directory so desktop settings written by Eclipse stay there.
        pb.environment().putIfAbsent("GTK_THEME", "Adwaita");
        pb.environment().put("XDG_DATA_DIRS", browser + ":/usr/local/share:/usr/share");
        pb.environment().put("XDG_CONFIG_HOME", run.resolve("config").toString());
        Path log = run.resolve("eclipse.log");
        // All child output goes to eclipse.log, which includes the "inEclipse: started" lines that
        // threads() looks for and tail() shows.
        pb.redirectErrorStream(true).redirectOutput(log.toFile());
        Process process = pb.start();
        String hung = null;
        // The timeout is in seconds from inEclipse.timeout, default 900. The thread dump is taken
        // before the kill because jcmd needs the process alive.
        if (!process.waitFor(Long.getLong("inEclipse.timeout", 900), TimeUnit.SECONDS))
        {
            hung = threads(process, log);
            process.destroyForcibly().waitFor();
        }
        // A missing file means Startup never saved once. The message then carries either the last
        // 40 log lines or the hang report.
        if (!Files.exists(results))
            throw new AssertionError("Eclipse wrote no test results; see " + log + ":\n" + (hung == null ? tail(log) : hung));
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(results)))
        {
            // After a hang the file still holds every test finished before it, because Startup
            // saves after each test.
            _results = (Map<String, Result>) in.readObject();
        }
        if (hung != null)
            _results.put("launch", new Result(new AssertionError("Eclipse did not finish the tests; see " + log + ":\n" + hung)));
        return _results;
    }

    private static String tail(Path log) throws IOException
    {
        if (!Files.exists(log))
            return "";
        List<String> lines = Files.readAllLines(log);
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }

    /** A hung Eclipse: the test it was running, and the stacks of its UI thread and of the thread running the tests. */
    private static String threads(Process process, Path log) throws Exception
    {
        // reduce keeps the last matching line, or "" when no test ever started.
        String started = Files.readAllLines(log).stream().filter(l -> l.startsWith("inEclipse: started ")).reduce("", (a, b) -> b);
        Process jcmd = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jcmd").toString(),
            String.valueOf(process.pid()), "Thread.print").redirectErrorStream(true).start();
        String dump = new String(jcmd.getInputStream().readAllBytes());
        // The full dump is appended to the log, and only excerpts go into the message.
        Files.writeString(log, dump, StandardOpenOption.APPEND);
        StringBuilder found = new StringBuilder("Hung at " + started);
        // Thread blocks are separated by blank lines. The "main" thread and any thread whose stack
        // contains InEclipse$Startup are kept, each cut to 45 lines.
        for (String thread : dump.split("\n\\s*\n"))
            if (thread.startsWith("\"main\"") || thread.contains("InEclipse$Startup"))
                found.append("\n").append(thread.lines().limit(45).collect(Collectors.joining("\n")));
        return found.toString();
    }

    private static boolean isBundle(File jar)
    {
        try (JarFile j = new JarFile(jar))
        {
            // An unreadable jar, or one without Bundle-SymbolicName, is not treated as a bundle.
            return j.getManifest() != null && j.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static List<String> testClasses(Path dir) throws IOException
    {
        List<String> found = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(dir))
        {
            // Nested classes (names with $) are skipped. For example,
            // com/bea/al/common/test/ModelEditorTest.class becomes
            // com.bea.al.common.test.ModelEditorTest.
            for (Path p : files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).collect(Collectors.toList()))
            {
                String name = dir.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                try
                {
                    // The false argument loads the class without running its static initializers
                    // in this JVM. Only an exact @RunWith(InEclipse.class) counts, and classes
                    // that fail to load are skipped.
                    RunWith runWith = Class.forName(name, false, InEclipse.class.getClassLoader()).getAnnotation(RunWith.class);
                    if (runWith != null && runWith.value() == InEclipse.class)
                        found.add(name);
                }
                catch (Throwable e)
                {
                    // not a test class
                }
            }
        }
        return found;
    }

    private static void copyTree(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : files.collect(Collectors.toList()))
            {
                // Files.walk yields each directory before its contents, so target directories
                // exist before their files are copied.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException
    {
        if (!Files.exists(dir))
            return;
        try (Stream<Path> files = Files.walk(dir))
        {
            // Reverse order puts every path before its parent (a/b sorts after a), so each
            // directory is already empty when deleted.
            for (Path p : files.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList()))
                Files.delete(p);
        }
    }

    /** Inside Eclipse: runs the test classes once the workbench is up, writes the results and closes Eclipse. */
    public static class Startup implements IStartup
    {
        @Override
        public void earlyStartup()
        {
            Map<String, Result> results = new HashMap<String, Result>();
            try
            {
                List<Class<?>> classes = new ArrayList<Class<?>>();
                // An absent or empty property yields no classes, and empty names from split are
                // skipped.
                for (String name : System.getProperty("inEclipse.classes", "").split(","))
                    if (!name.isEmpty())
                        classes.add(Class.forName(name));
                JUnitCore core = new JUnitCore();
                core.addListener(new RunListener()
                {
                    @Override
                    public void testStarted(Description description)
                    {
                        // These lines in eclipse.log are how threads() names the test that hung.
                        System.out.println("inEclipse: started " + description.getDisplayName() + " at " + LocalTime.now());
                    }

                    @Override
                    public void testFinished(Description description)
                    {
                        // putIfAbsent keeps a failure recorded by testFailure, which fires before
                        // testFinished. Saving here keeps the file current after each test.
                        results.putIfAbsent(description.getDisplayName(), new Result());
                        save(results);
                    }

                    @Override
                    public void testFailure(Failure failure)
                    {
                        results.put(failure.getDescription().getDisplayName(), new Result(failure.getException()));
                    }

                    @Override
                    public void testIgnored(Description description)
                    {
                        // Ignored tests fire no testFinished, so they reach the file only through
                        // a later save.
                        Result r = new Result();
                        r.ignored = true;
                        results.put(description.getDisplayName(), r);
                    }
                });
                core.run(classes.toArray(new Class<?>[0]));
            }
            catch (Throwable e)
            {
                // Any Throwable while loading classes or running JUnit becomes the "launch" entry
                // that the outer runner falls back on.
                results.put("launch", new Result(e));
            }
            try
            {
                save(results);
            }
            finally
            {
                // The workbench is closed on the UI thread. If Eclipse has not ended within 20
                // seconds, the daemon thread calls System.exit; being a daemon, it does not itself
                // keep the JVM alive.
                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
                Thread exit = new Thread(() -> {
                    try
                    {
                        Thread.sleep(20000);
                    }
                    catch (InterruptedException e)
                    {
                        // exit now
                    }
                    System.exit(0);
                });
                exit.setDaemon(true);
                exit.start();
            }
        }

        /** Writes the results so far as a whole, so that a run that hangs still reports the tests it finished. */
        private static void save(Map<String, Result> results)
        {
            // Writing to a .part file and then moving it atomically means launch() never reads a
            // half-written map.
            Path file = Path.of(System.getProperty(RESULTS)), part = Path.of(file + ".part");
            try
            {
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(part)))
                {
                    out.writeObject(results);
                }
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException e)
            {
                // A failed save is only printed; if no save ever succeeded, launch() reports that
                // Eclipse wrote no results.
                e.printStackTrace();
            }
        }
    }
}
