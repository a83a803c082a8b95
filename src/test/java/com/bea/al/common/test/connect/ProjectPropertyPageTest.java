/*
 * Exercises the project property page for repository settings against one test server shared by
 * the class. Each test creates a workspace project with its own name and opens the property dialog
 * on it without blocking. It then works the page's widgets and checks the results through the
 * project-scope preference node or through AlProjectPreferences. Text fields are addressed by
 * position: 0 is the namespace and 2 the project path. The tests cover writing settings and
 * reading them back, and keeping settings when OK is pressed while disconnected. They also cover
 * the link to the workspace page, connecting from the page's button, and clearing the chosen store
 * when the page's connection is set to null.
 */
package com.bea.al.common.test.connect;

import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.TestRepository.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.preferences.AlProjectPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferencePage;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.common.views.aler.widgets.ScmSelectionWidget;

import stubs.repository.RepositoryServer;

/** Project > Properties > Asset Repository Suite > Repository Settings. */
@RunWith(InEclipse.class)
public class ProjectPropertyPageTest
{
    private static final String PAGE_ID = "com.bea.al.common.views.aler.preferences.AlProjectPropertyPage";
    private static final String USE = "Enable project specific settings";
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

    private static IProject project(String name) throws Exception
    {
        // Every test passes a distinct name because creating a project that already exists in the
        // workspace throws.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        // The project is opened after creation so its property page and project-scope preferences
        // can be used.
        project.open(null);
        return project;
    }

    private static PreferenceDialog open(IProject project) throws Exception
    {
        return ui(() -> {
            PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(Ui.workbenchShell(), project, PAGE_ID, null, null);
            // With blocking off, open returns at once and the dialog can be handed back and driven
            // by later steps; a blocking open would not return until the dialog closed.
            d.setBlockOnOpen(false);
            d.open();
            return d;
        });
    }

    private static Composite page(PreferenceDialog d)
    {
        // The selected page is the one named by PAGE_ID, and its control is the root composite
        // that widget lookups search.
        return (Composite) ((IPreferencePage) d.getSelectedPage()).getControl();
    }

    /** The page's text fields: namespace, artifact store details, project path. */
    private static List<Text> texts(PreferenceDialog d)
    {
        return TestRepository.all(page(d), Text.class);
    }

    @Test
    public void okWritesTheProjectSettingsAndTheyReadBack() throws Exception
    {
        TestRepository.connect(_server, "admin", "admin");
        IProject project = project("p300");
        PreferenceDialog d = open(project);
        ui(() -> {
            // Project-specific settings are switched on first, and the stored flag is checked
            // afterwards.
            Ui.click(Ui.button(page(d), USE));
            texts(d).get(0).setText("http://example.com/p300");
            Ui.select(Ui.combo(page(d), "<No Project>"), "Order Management");
            Ui.select(Ui.combo(page(d), ScmSelectionWidget.NO_SCM_INFO), "Build Share");
            texts(d).get(2).setText("trunk/p300");
            Ui.click(Ui.button(d.getShell(), IDialogConstants.OK_ID));
            return null;
        });
        // The raw project-scope node is read so the assertions see exactly what OK wrote, without
        // going through the page.
        IEclipsePreferences node = new ProjectScope(project).getNode("com.bea.al.common");
        assertTrue(node.getBoolean(AquaLogicCommonConfig.USE_PROJECT_PREFERENCES_PROP, false));
        assertEquals("http://example.com/p300", node.get(AquaLogicCommonConfig.DEFAULT_ALER_NAMESPACE_PROP, null));
        // The project is stored as a numeric id: 50 after choosing Order Management.
        assertEquals(50, node.getLong(AquaLogicCommonConfig.DEFAULT_ALER_PROJECT_PROP, 0));
        // The store chosen in the SCM combo is saved under the artifact-store key.
        assertEquals("Build Share", node.get(AquaLogicCommonConfig.ARTIFACT_STORE_PROP, null));
        assertEquals("trunk/p300", node.get(AquaLogicCommonConfig.SCM_PROJECT_PATH_PROP, null));

        // A second dialog on the same project shows that the page loads the stored values back
        // into its widgets.
        PreferenceDialog again = open(project);
        List<Object> shown = ui(() -> {
            List<Object> values = Arrays.asList(Ui.button(page(again), USE).getSelection(), texts(again).get(0).getText(),
                Ui.combo(page(again), "<No Project>").getText(), Ui.combo(page(again), ScmSelectionWidget.NO_SCM_INFO).getText(),
                texts(again).get(2).getText());
            again.close();
            return values;
        });
        assertEquals(Arrays.asList(true, "http://example.com/p300", "Order Management", "Build Share", "trunk/p300"), shown);
    }

    @Test
    public void okWhileDisconnectedKeepsTheProjectSettings() throws Exception
    {
        IProject project = project("p301");
        // The settings are written directly through AlProjectPreferences rather than through the
        // page, and the client is disconnected before the dialog opens.
        AquaLogicCommonConfig config = new AquaLogicCommonConfig();
        config.setUseProjectPreferences(true);
        config.setDefaultAlerNamespace("http://example.com/p301");
        config.setDefaultAlerProjectId(51);
        config.setArtifactStore("Team Subversion");
        config.setScmProjectPath("p301");
        AlProjectPreferences.setAlProjectPreferences(project, config);
        TestRepository.disconnect();
        PreferenceDialog d = open(project);
        boolean enabled = ui(() -> {
            // While disconnected the checkbox is expected to be disabled, and pressing OK must
            // leave the stored settings as they were.
            boolean checkbox = Ui.button(page(d), USE).isEnabled();
            Ui.click(Ui.button(d.getShell(), IDialogConstants.OK_ID));
            return checkbox;
        });
        // Each value read back must match what was written before the dialog opened.
        AquaLogicCommonConfig kept = AlProjectPreferences.getAlProjectPreferences(project);
        assertFalse(enabled);
        assertTrue(kept.useProjectPreferences());
        assertEquals("http://example.com/p301", kept.getDefaultAlerNamespace());
        assertEquals(51, kept.getDefaultAlerProjectId());
        assertEquals("Team Subversion", kept.getArtifactStore());
        assertEquals("p301", kept.getScmProjectPath());
    }

    @Test
    public void linkOpensTheWorkspacePage() throws Exception
    {
        PreferenceDialog d = open(project("p302"));
        Ui.later(() -> {
            // The link is activated by a KeyDown event whose character is a carriage return, sent
            // to the first hyperlink on the page.
            Event enter = new Event();
            enter.character = '\r';
            TestRepository.all(page(d), Hyperlink.class).get(0).notifyListeners(SWT.KeyDown, enter);
        });
        Shell workspace = TestRepository.shell("Preferences");
        boolean workspacePage = ui(() -> {
            // The new shell's data is its PreferenceDialog, and the check passes only if its
            // selected page is the workspace repository page.
            boolean shown = ((PreferenceDialog) workspace.getData()).getSelectedPage() instanceof AlerPreferencePage;
            // Both dialogs are closed in the same block, the workspace dialog first.
            workspace.close();
            d.close();
            return shown;
        });
        assertTrue(workspacePage);
    }

    @Test
    public void connectButtonConnectsFromThePage() throws Exception
    {
        // Starting disconnected means the page's Connect button is usable, and the checkbox is
        // expected to become enabled only after connecting.
        TestRepository.disconnect();
        PreferenceDialog d = open(project("p303"));
        Ui.later(() -> Ui.click(Ui.button(page(d), "Connect to Repository...")));
        Shell wizard = TestRepository.shell("Connect to Repository");
        ui(() -> {
            // The field order matches the wizard's first page: server URL, user, password.
            List<Text> texts = TestRepository.all((Composite) ((WizardDialog) wizard.getData()).getCurrentPage().getControl(), Text.class);
            texts.get(0).setText(url(_server));
            texts.get(1).setText("bob");
            texts.get(2).setText("bob123");
            Ui.click(Ui.button(wizard, "Test Connection"));
            Ui.click(Ui.button(wizard, IDialogConstants.FINISH_ID));
            return null;
        });
        TestRepository.pause(300);
        // After connecting as bob, the checkbox should be enabled, the project combo should list
        // only "<No Project>" and "Billing", and the Connect button should be disabled.
        List<Object> state = ui(() -> {
            List<Object> values = Arrays.asList(Ui.button(page(d), USE).isEnabled(),
                Arrays.asList(Ui.combo(page(d), "<No Project>").getItems()), Ui.button(page(d), "Connect to Repository...").isEnabled());
            d.close();
            return values;
        });
        assertEquals(ConnectionStatus.Connected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
        assertEquals(Arrays.asList(true, Arrays.asList("<No Project>", "Billing"), false), state);
    }

    /** A lost connection, as the page passes it to the store chooser, leaves no store chosen and asks for no path. */
    @Test
    public void lostConnectionClearsTheChosenStore() throws Exception
    {
        TestRepository.connect(_server, "admin", "admin");
        PreferenceDialog d = open(project("p304"));
        List<Object> state = ui(() -> {
            Ui.click(Ui.button(page(d), USE));
            Ui.select(Ui.combo(page(d), ScmSelectionWidget.NO_SCM_INFO), "Build Share");
            // The path is emptied while a store is chosen, so validate is expected to return a
            // message.
            texts(d).get(2).setText("");
            // The page's store chooser is fetched by its field name so it can be driven directly.
            ScmSelectionWidget scm = TestRepository.get(d.getSelectedPage(), "_scmSelectionWidget");
            List<Object> values = Arrays.asList(scm.validate() != null, scm.getSelectedScm());
            // A null configuration is how the page passes on a lost connection. Afterwards no
            // store is selected, validate returns null and the combo shows the no-SCM entry.
            scm.setConnectionConfiguration(null);
            values = Arrays.asList(values, Arrays.asList(scm.getSelectedScm(), scm.validate(),
                Ui.combo(page(d), ScmSelectionWidget.NO_SCM_INFO).getText()));
            d.close();
            return values;
        });
        assertEquals(Arrays.asList(Arrays.asList(true, "Build Share"), Arrays.asList(null, null, ScmSelectionWidget.NO_SCM_INFO)),
            state);
    }
}
