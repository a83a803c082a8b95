/*
 * Drives usage detection end to end inside a running workbench, against a stub repository server
 * started once for the class. Before each test the workbench is connected, the default repository
 * project is 600, detection is on and the monitoring preferences are back at their defaults. A
 * test then either works the preference page through its SWT widgets on the UI thread, or creates
 * projects in one workspace operation and waits for the new-project jobs, or runs a full build and
 * polls the server's usage records until the expected asset ids appear. The server store is read
 * under its own lock, because other threads update it.
 */
package com.bea.al.common.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.renrevik.registry.eclipse.monitoring.builder.BackgroundBuilder;
import com.renrevik.registry.eclipse.monitoring.builder.ExtractionMonitorNature;
import com.renrevik.registry.eclipse.monitoring.builder.IBackgroundBuilder;
import com.renrevik.registry.eclipse.monitoring.preferences.Messages;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/**
 * Usage detection: the preference page, the nature given to new Java projects, the builder's background detection
 * jobs registering file fingerprints with the server, and the decorator.
 */
@RunWith(InEclipse.class)
public class UsageDetectionTest
{
    /**
     * Id handed to PreferencesUtil so that the dialog opens straight on the monitoring page.
     */
    private static final String PAGE_ID = "com.renrevik.registry.eclipse.monitoring.preferences.RenrevikMonitoringPreferencePage";
    /**
     * Container path that usageProject binds to its own container, so the JRE entry resolves to
     * the rt.jar the test writes.
     */
    private static final String JRE = "org.eclipse.jdt.launching.JRE_CONTAINER/test/JavaSE-17";
    /**
     * Exact name of the job that waitForNewProjectJobs looks for; if the name differs, that wait
     * returns at once.
     */
    private static final String NEW_PROJECT_JOB = "Update project with Enterprise Repository builder & nature";
    /**
     * Shared by every test: started in startServer and stopped in stopServer.
     */
    private static RepositoryServer _server;
    /**
     * Counter that gives each created project a new name, since this class never deletes the
     * projects it makes.
     */
    private static int _projects;

    @BeforeClass
    public static void startServer() throws Exception
    {
        _server = TestRepository.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // Detection is turned off before disconnecting, so it is not left on in the workbench
        // after this class.
        AlerPreferences.get().setUsageDetection(false);
        TestRepository.disconnect();
        _server.stop();
    }

    /** Connected as admin, default project 600, detection on with the settings' defaults. */
    @Before
    public void connected() throws Exception
    {
        // Connects only when needed, because pageSaysWhyDetectionCannotBeTurnedOn and
        // buildWhileDisconnected... disconnect and leave it so.
        if (AlerPreferences.get().getConnectionConfiguration().getConnectionStatus() != AlerPreferences.ConnectionStatus.Connected)
            TestRepository.connect(_server, "admin", "admin");
        // Clears the flag that unknownDefaultProjectStopsDetection... makes the connection set;
        // while it is set, detection would stay stopped for the next tests.
        AlerPreferences.get().getConnectionConfiguration().getOriginalAlerConnection().resetDetectedConfigurationError();
        AlerPreferences.get().setWorkspaceDefaultAlerProject(600L);
        AlerPreferences.get().setUsageDetection(true);
        // Tests write these keys on the shared store (usageProject, monitorjre, monitorclasspath),
        // so each test restarts from their defaults.
        for (String key : new String[] { "monitorprojectdefault", "monitorclasspath", "monitorjre", "cachefingerprints",
            "monitorfilepatterns", "includefilepattern", "excludefilepattern" })
            store().setToDefault(key);
    }

    @Test
    public void pageTurnsDetectionOnAndGivesCheckedProjectsTheNature() throws Exception
    {
        // Detection starts off, so the first click on the master switch below turns it on.
        AlerPreferences.get().setUsageDetection(false);
        IProject checked = project(JavaCore.NATURE_ID);
        // This project already has the monitor nature; leaving its row unchecked must take the
        // nature and builder away.
        IProject unchecked = project(ExtractionMonitorNature.NATURE_ID);
        PreferenceDialog dialog = openPage();
        // All widget access runs inside ui, on the UI thread.
        ui(() -> {
            Composite page = (Composite) page(dialog).getControl();
            assertNull(page(dialog).getErrorMessage());
            click(button(page, Messages.getString("RenrevikMonitoringPreferencePage.0")));
            click(button(page, Messages.getString("RenrevikMonitoringPreferencePage.5")));
            // The first Text of the page takes the include pattern and the second the exclude
            // pattern, as the store assertions below check.
            texts(page).get(0).setText("*.wsdl, *.txt");
            texts(page).get(1).setText("*/docs/*");
            // Each row's data is its IProject, so only the row of checked ends up checked; every
            // other row, including unchecked's, is cleared.
            for (TableItem item : TestRepository.all(page, Table.class).get(0).getItems())
                item.setChecked(item.getData().equals(checked));
            // OK is pressed inside the same UI runnable, so the page's changes are applied before
            // the assertions run on the test thread.
            ok(dialog);
        });
        assertTrue(checked.hasNature(ExtractionMonitorNature.NATURE_ID));
        assertTrue(builders(checked).contains(ExtractionMonitorNature.BUILDER_ID));
        assertFalse(unchecked.hasNature(ExtractionMonitorNature.NATURE_ID));
        assertFalse(builders(unchecked).contains(ExtractionMonitorNature.BUILDER_ID));
        assertTrue(AlerPreferences.get().isUsageDetectionEnabled());
        assertTrue(store().getBoolean("monitorfilepatterns"));
        assertEquals("*.wsdl, *.txt", store().getString("includefilepattern"));
        assertEquals("*/docs/*", store().getString("excludefilepattern"));
    }

    @Test
    public void pageSaysWhyDetectionCannotBeTurnedOn() throws Exception
    {
        // With -1 there is no default project, so the page must disable the switch and name that
        // reason.
        AlerPreferences.get().setWorkspaceDefaultAlerProject(-1L);
        assertEquals(Messages.getString("no-default-project-selected"), pageMessageWithSwitchDisabled());
        // Both conditions now fail, and the connection message is the one expected, so the
        // connection check wins over the default-project check.
        TestRepository.disconnect();
        assertEquals(Messages.getString("no-connection-error-msg"), pageMessageWithSwitchDisabled());
    }

    /** Turning detection off and on again on the page must leave it stored as on, for the next start. */
    @Test
    public void detectionTurnedOffAndOnAgainIsKeptForTheNextStart() throws Exception
    {
        PreferenceDialog dialog = openPage();
        ui(() -> {
            Button master = button((Composite) page(dialog).getControl(),
                Messages.getString("RenrevikMonitoringPreferencePage.0"));
            // Two clicks bring the switch back to its starting state of on.
            click(master);
            click(master);
            ok(dialog);
        });
        assertTrue(AlerPreferences.get().isUsageDetectionEnabled());
        // Reads the instance-scope node directly, so the value is checked as persisted and not
        // only as held by AlerPreferences.
        assertEquals("true", InstanceScope.INSTANCE.getNode(AlCommonPlugin.PLUGIN_ID).get(AlerPreferences.USAGE_DETECTION_PREF_ID, null));
    }

    @Test
    public void newJavaProjectGetsTheNature() throws Exception
    {
        IProject project = project(JavaCore.NATURE_ID);
        // Without this wait the nature could be added after the assertion by the listener's job.
        waitForNewProjectJobs();
        assertTrue(project.hasNature(ExtractionMonitorNature.NATURE_ID));
        assertTrue(builders(project).contains(ExtractionMonitorNature.BUILDER_ID));
    }

    @Test
    public void newProjectsAreLeftAloneWhenNotJavaOrTheOptionOrDetectionIsOff() throws Exception
    {
        // No natures at all, so the project is not Java.
        IProject plain = project();
        waitForNewProjectJobs();
        assertFalse(plain.hasNature(ExtractionMonitorNature.NATURE_ID));
        store().setValue("monitorprojectdefault", false);
        IProject optionOff = project(JavaCore.NATURE_ID);
        waitForNewProjectJobs();
        assertFalse(optionOff.hasNature(ExtractionMonitorNature.NATURE_ID));
        // Restores the option before the third case, so only the detection switch differs there.
        store().setToDefault("monitorprojectdefault");
        AlerPreferences.get().setUsageDetection(false);
        IProject detectionOff = project(JavaCore.NATURE_ID);
        waitForNewProjectJobs();
        assertFalse(detectionOff.hasNature(ExtractionMonitorNature.NATURE_ID));
    }

    /**
     * A jar downloaded from the repository on the classpath and a file matching the include pattern are found; a
     * file matching the exclude pattern and the JRE's jar are not.
     */
    @Test
    public void buildRegistersTheUsedRepositoryFilesWithTheDefaultProject() throws Exception
    {
        // The project carries the nature, so the full build below starts the builder.
        IProject project = usageProject();
        build(project);
        waitFor(() -> usedAssets(600, project).containsAll(List.of(103L, 101L)));
        // After both expected ids arrive, the extra second lets late registrations (105 from docs,
        // 202 from rt.jar) show up before the exact-set check.
        Thread.sleep(1000);
        assertEquals(Set.of(101L, 103L), usedAssets(600, project));
        synchronized (_server.getStore())
        {
            for (RepositoryStore.UsageRec usage : _server.getStore().usages.values())
                if (usage.fileName.startsWith(project.getLocation().toOSString()))
                {
                    // 40 is the user id the server gives admin, the one ContextMenuTest calls
                    // ADMIN.
                    assertEquals(40L, usage.userId);
                    assertTrue(usage.fileName, usage.fileName.equals(project.getFile("lib/billing-lib.jar").getLocation().toOSString())
                        || usage.fileName.equals(project.getFile("src/OrderService.wsdl").getLocation().toOSString()));
                }
        }
    }

    @Test
    public void jreLibrariesAreDetectedOnlyWhenAsked() throws Exception
    {
        // With monitorjre on, rt.jar (artifact 221, asset 202) is also a candidate.
        store().setValue("monitorjre", true);
        IProject project = usageProject();
        build(project);
        waitFor(() -> usedAssets(600, project).contains(202L));
    }

    /** More than one chunk of candidates: the last, partial chunk is sent too. */
    @Test
    public void manyMatchingFilesAreSentInChunks() throws Exception
    {
        IProject project = usageProject();
        // The zero padding keeps a00 to a19 in numeric order when sorted as strings, and z.txt
        // sorts after all of them.
        for (int i = 0; i < 20; i++)
            create(project.getFile("src/a" + (i < 10 ? "0" : "") + i + ".txt"), "not a repository file " + i);
        // Same bytes as integration-guide.txt (artifact 61, asset 105); that copy sits under docs
        // and is excluded, so z.txt is the only way 105 can be found.
        create(project.getFile("src/z.txt"), new String(content(61), StandardCharsets.UTF_8));
        // Classpath monitoring is off, so only files matching the patterns are candidates.
        store().setValue("monitorclasspath", false);
        build(project);
        waitFor(() -> usedAssets(600, project).contains(105L));
    }

    /** An unknown default project stops detection, with an error logged, until the page is OKed again. */
    @Test
    public void unknownDefaultProjectStopsDetectionUntilThePageIsOkedAgain() throws Exception
    {
        List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        // Collects the message of every status logged on the platform while the test runs.
        ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
        Platform.addLogListener(listener);
        try
        {
            // 699 is a repository project the server does not know.
            AlerPreferences.get().setWorkspaceDefaultAlerProject(699L);
            IProject project = usageProject();
            build(project);
            waitFor(() -> logged.contains(com.renrevik.registry.eclipse.monitoring.builder.Messages.getString("BackgroundBuilder.6")));
            // The error flag is what keeps detection stopped until the page is OKed.
            waitFor(() -> AlerPreferences.get().getConnectionConfiguration().getOriginalAlerConnection().hasConfigurationErrorBeenDetected());
            // Switches to a repository project the server knows before the page is OKed.
            AlerPreferences.get().setWorkspaceDefaultAlerProject(51L);
            PreferenceDialog dialog = openPage();
            ui(() -> {
                for (TableItem item : TestRepository.all((Composite) page(dialog).getControl(), Table.class).get(0).getItems())
                    item.setChecked(item.getChecked() || item.getData().equals(project));
                ok(dialog);
            });
            build(project);
            // The new registrations must carry project 51, which shows the second build ran with
            // the changed default.
            waitFor(() -> usedAssets(51, project).contains(103L));
        }
        finally
        {
            // Removed in finally, so a failed wait does not leave the listener attached for later
            // tests.
            Platform.removeLogListener(listener);
        }
    }

    /** A build while disconnected (detection stays on after a restart) skips the jobs; the thread goes on. */
    @Test
    public void buildWhileDisconnectedLeavesTheBackgroundThreadRunning() throws Exception
    {
        IProject project = usageProject();
        // Taken before the build, so the check below can tell whether a new instance replaced it.
        IBackgroundBuilder builder = BackgroundBuilder.getInstance();
        TestRepository.disconnect();
        build(project);
        // Gives the builder time to reach its disconnected path and, if it fails, to be replaced.
        Thread.sleep(7000);
        assertSame(builder, BackgroundBuilder.getInstance());
    }

    @Test
    public void decoratorIsRegisteredButItsMasterSwitchKeepsItFromDrawing() throws Exception
    {
        IProject project = project(JavaCore.NATURE_ID, ExtractionMonitorNature.NATURE_ID);
        List<Object> overlays = new ArrayList<Object>();
        // Looked up by its registered id on the UI thread; a null here would make decorate throw.
        ILightweightLabelDecorator decorator = ui(() -> PlatformUI.getWorkbench().getDecoratorManager()
            .getLightweightLabelDecorator("com.renrevik.registry.eclipse.monitoring.decorator"));
        decorator.decorate(project, (IDecoration) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IDecoration.class }, (proxy, method, args) -> {
                if (method.getName().equals("addOverlay"))
                    overlays.add(args[0]);
                return null;
            }));
        // No overlay means the decorator drew nothing, although it is registered and the project
        // has the nature.
        assertTrue(overlays.isEmpty());
    }

    // ---- helpers

    private static IPreferenceStore store()
    {
        return AlerPreferences.get().getPreferenceStore();
    }

    private static <T> T ui(java.util.concurrent.Callable<T> code) throws Exception
    {
        // Runs the code on the UI thread through TestRepository and hands back its result or
        // exception.
        return TestRepository.ui(code);
    }

    private static void ui(Runnable code) throws Exception
    {
        // Adapts a Runnable to the Callable form, returning null.
        TestRepository.ui(() -> {
            code.run();
            return null;
        });
    }

    /** Opens the page, checks that its master switch is disabled, closes it and returns the message it showed. */
    private static String pageMessageWithSwitchDisabled() throws Exception
    {
        PreferenceDialog dialog = openPage();
        // Gives the newly opened page time to settle before its switch and message are read.
        TestRepository.pause(300);
        return ui(() -> {
            PreferencePage page = page(dialog);
            assertFalse(button((Composite) page.getControl(), Messages.getString("RenrevikMonitoringPreferencePage.0")).isEnabled());
            String message = page.getErrorMessage();
            // Closed inside the same UI call, so the next call to openPage starts with no dialog
            // left open.
            dialog.close();
            return message;
        });
    }

    private static PreferenceDialog openPage() throws Exception
    {
        PreferenceDialog dialog = ui(() -> {
            PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, PAGE_ID, null, null);
            // Without this, open would run the modal loop and the ui call would not return until
            // the dialog closed.
            d.setBlockOnOpen(false);
            d.open();
            return d;
        });
        TestRepository.pause(300);
        return dialog;
    }

    private static PreferencePage page(PreferenceDialog dialog)
    {
        // Works because the dialog was opened on PAGE_ID, which makes the monitoring page the
        // selected one.
        return (PreferencePage) dialog.getSelectedPage();
    }

    private static void ok(PreferenceDialog dialog)
    {
        for (Button b : TestRepository.all(dialog.getShell(), Button.class))
            if (Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
                b.notifyListeners(SWT.Selection, new Event());
    }

    private static void click(Button checkbox)
    {
        // A Selection event alone does not change the check state, so the state is flipped first,
        // as a user click would do.
        checkbox.setSelection(!checkbox.getSelection());
        checkbox.notifyListeners(SWT.Selection, new Event());
    }

    private static Button button(Composite parent, String text)
    {
        // The first button whose text matches exactly; an AssertionError if there is none.
        for (Button b : TestRepository.all(parent, Button.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private static List<Text> texts(Composite parent)
    {
        return TestRepository.all(parent, Text.class);
    }

    /** A new project with the natures, made in one workspace operation (one "added" event), as a wizard does. */
    private static IProject project(String... natures) throws Exception
    {
        // Pre-increment, so names run UsageDetection1, UsageDetection2 and so on, and no name is
        // reused within a run.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("UsageDetection" + ++_projects);
        // Create, open and setDescription are batched, so the resource listener gets a single
        // "added" delta for a project that already has its natures.
        ResourcesPlugin.getWorkspace().run(monitor -> {
            project.create(null);
            project.open(null);
            IProjectDescription description = project.getDescription();
            description.setNatureIds(natures);
            project.setDescription(description, null);
        }, null);
        return project;
    }

    private static Set<String> builders(IProject project) throws Exception
    {
        // TreeSet, so the builder names come back sorted and without duplicates.
        Set<String> names = new TreeSet<String>();
        for (ICommand command : project.getDescription().getBuildSpec())
            names.add(command.getBuilderName());
        return names;
    }

    /** Sends the pending resource change events, then waits for the jobs the listener started. */
    private static void waitForNewProjectJobs() throws Exception
    {
        // Sends pending resource change events now, so the listener has started its jobs before
        // polling begins; otherwise the poll could find no job and return too early.
        ResourcesPlugin.getWorkspace().checkpoint(false);
        waitFor(() -> {
            // True only once no job with that name is left.
            for (Job job : Job.getJobManager().find(null))
                if (job.getName().equals(NEW_PROJECT_JOB))
                    return false;
            return true;
        });
    }

    /**
     * A Java project with the nature: lib/billing-lib.jar downloaded from the repository (asset 103) and a JRE jar
     * (rt.jar in the project's folder, not a workspace file) with asset 202's file on its classpath, src/OrderService.wsdl (asset 101) and docs/integration-guide.txt
     * (asset 105); include pattern *.wsdl,*.txt, exclude pattern * /docs/*.
     */
    private static IProject usageProject() throws Exception
    {
        // The patterns are stored before the project exists, so the first build already uses them.
        store().setValue("excludefilepattern", "*/docs/*");
        store().setValue("includefilepattern", "*.wsdl,*.txt");
        store().setValue("monitorfilepatterns", true);
        IProject project = project(JavaCore.NATURE_ID, ExtractionMonitorNature.NATURE_ID);
        IFile jar = project.getFile("lib/billing-lib.jar");
        project.getFolder("lib").create(true, true, null);
        // The jar is fetched from the server, so its bytes are the ones the repository serves for
        // asset 103.
        try (InputStream in = new URL(TestRepository.url(_server) + "/files/60/billing-lib.jar").openStream())
        {
            jar.create(in, true, null);
        }
        project.getFolder("src").create(true, true, null);
        project.getFolder("docs").create(true, true, null);
        create(project.getFile("src/OrderService.wsdl"), new String(content(62), StandardCharsets.UTF_8));
        create(project.getFile("docs/integration-guide.txt"), new String(content(61), StandardCharsets.UTF_8));
        // Written to the file system beside the project's files, not created as a workspace
        // resource.
        File rt = project.getLocation().append("rt.jar").toFile();
        Files.write(rt.toPath(), content(221));
        IJavaProject javaProject = JavaCore.create(project);
        IPath jre = new Path(JRE);
        // Binds the JRE container path for this project alone to a container whose only entry is
        // rt.jar.
        JavaCore.setClasspathContainer(jre, new IJavaProject[] { javaProject }, new IClasspathContainer[] { new IClasspathContainer()
        {
            public IClasspathEntry[] getClasspathEntries()
            {
                return new IClasspathEntry[] { JavaCore.newLibraryEntry(new Path(rt.getAbsolutePath()), null, null) };
            }

            public String getDescription()
            {
                return "JRE";
            }

            public int getKind()
            {
                // Reports the container as a default system library, the kind a JRE container has.
                return K_DEFAULT_SYSTEM;
            }

            public IPath getPath()
            {
                return jre;
            }
        } }, null);
        // Source folder src, the downloaded jar and the JRE container, with output in bin.
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
            JavaCore.newLibraryEntry(jar.getFullPath(), null, null), JavaCore.newContainerEntry(jre) },
            project.getFullPath().append("bin"), null);
        return project;
    }

    private static byte[] content(long artifactId)
    {
        synchronized (_server.getStore())
        {
            // The artifact must exist in the store; a missing id throws NullPointerException on
            // content.
            return _server.getStore().artifacts.get(artifactId).content;
        }
    }

    private static void create(IFile file, String text) throws Exception
    {
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
    }

    private static void build(IProject project) throws Exception
    {
        // A full build runs every builder of the project, including the monitor builder.
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    }

    /** The assets the server found used in the repository project by files of the workspace project. */
    private static Set<Long> usedAssets(long projectId, IProject project)
    {
        Set<Long> assets = new TreeSet<Long>();
        synchronized (_server.getStore())
        {
            for (RepositoryStore.UsageRec usage : _server.getStore().usages.values())
                if (usage.projectId == projectId && usage.fileName.startsWith(project.getLocation().toOSString()))
                    assets.add(usage.assetId);
        }
        return assets;
    }

    private interface Condition
    {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception
    {
        // Checks up to 300 times, 100 ms apart, which is the 30 s of the message.
        for (int i = 0; i < 300 && !condition.met(); i++)
            Thread.sleep(100);
        // The condition is checked one last time, so one met during the final sleep still passes.
        assertTrue("condition not met in 30 s", condition.met());
    }
}
