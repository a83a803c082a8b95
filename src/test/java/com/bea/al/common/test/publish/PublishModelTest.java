/*
 * Drives the project menu's submit action against a repository server shared by the whole class,
 * and checks both what the dialogs and wizard pages show and what ends up in the server's store
 * and the project's metadata. Each test creates projects with names no other test uses, because
 * they all share one workspace. Publish starts each dialog asynchronously and waits for its shell,
 * and widget work runs inside ui calls. Every read or change of the store holds the store's
 * monitor. The order of setup matters: the class starts the server, each test reconnects when
 * needed, and each test closes leftover dialogs when it ends.
 */
package com.bea.al.common.test.publish;

import static com.bea.al.common.test.TestRepository.pause;
import static com.bea.al.common.test.TestRepository.ui;
import static com.bea.al.common.test.TestRepository.url;
import static com.bea.al.common.test.publish.Publish.RESUBMIT;
import static com.bea.al.common.test.publish.Publish.STOCK_WSDL;
import static com.bea.al.common.test.publish.Publish.SUBMIT;
import static com.bea.al.common.test.publish.Publish.composite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.bea.al.common.facet.AquaLogicCommonConfig;
import com.bea.al.common.test.InEclipse;
import com.bea.al.common.test.TestRepository;
import com.bea.al.common.views.aler.actions.AlerMetadataUtil;
import com.bea.al.common.views.aler.actions.PublishAssetAction;
import com.bea.al.common.views.aler.actions.SubmitProjectAssetsToAlerAction;
import com.bea.al.common.views.aler.preferences.AlProjectPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.preferences.AlerPreferences.ConnectionStatus;
import com.bea.al.core.SyncPluginMgr;
import com.bea.sync.model.SyncModel;

import stubs.repository.RepositoryServer;
import stubs.repository.RepositoryStore;

/** Publishing a project's service model: the project menu item, reference matching, the submit wizard, refusals. */
@RunWith(InEclipse.class)
public class PublishModelTest
{
    /**
     * The shared server; a test that connects to a server of its own relies on connected() to
     * switch the workspace back before the next test.
     */
    private static RepositoryServer _server;

    @BeforeClass
    public static void start() throws Exception
    {
        _server = TestRepository.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Disconnects before stopping, so the workspace is not left connected to a server that is
        // gone.
        TestRepository.disconnect();
        _server.stop();
    }

    @Before
    public void connected() throws Exception
    {
        AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
        // Reconnects only when the workspace is not connected or points at another URL, as after
        // the tests that connect to their own server or lose it while submitting.
        if (config.getConnectionStatus() != ConnectionStatus.Connected || !url(_server).equals(config.getUrl()))
            TestRepository.connect(_server, "admin", "admin");
    }

    /** A failed test leaves no dialog open for the next one. */
    @After
    public void noDialogs() throws Exception
    {
        ui(() -> {
            // The first workbench window's shell is kept; every other visible shell is closed, so
            // a modal dialog left by a failed assertion cannot block the next test's dialogs.
            Shell main = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
            for (Shell s : TestRepository.display().getShells())
                if (s != main && !s.isDisposed() && s.isVisible())
                    s.close();
            return null;
        });
    }

    private static RepositoryStore.AssetRec asset(String name)
    {
        // Takes the same monitor as every other access to the store in this class.
        synchronized (_server.getStore())
        {
            // Returns the first asset with that display name in map iteration order, or null when
            // none has it.
            for (RepositoryStore.AssetRec a : _server.getStore().assets.values())
                if (a.name.equals(name))
                    return a;
            return null;
        }
    }

    /** The model asset the project's submission metadata names (by its uuid). */
    private static RepositoryStore.AssetRec submitted(IProject project)
    {
        // When the metadata has no uuid, equals(null) is false for every asset, so the method
        // returns null.
        String uuid = new AlerMetadataUtil(project).getAlerMetadata().getUuid();
        synchronized (_server.getStore())
        {
            for (RepositoryStore.AssetRec a : _server.getStore().assets.values())
                if (a.uuid.equals(uuid))
                    return a;
            return null;
        }
    }

    /** The texts of the items of the table. */
    private static List<String> items(Table table)
    {
        List<String> texts = new ArrayList<String>();
        // Keeps the table's own row order; callers sort a copy when order should not matter.
        for (TableItem item : table.getItems())
            texts.add(item.getText());
        return texts;
    }

    @Test
    public void theMenuItemSaysWhetherTheProjectHasAModelAndOpensTheSubmitWizard() throws Exception
    {
        // The project has a composite file; the plain project has only a text file, which changes
        // the menu label.
        IProject model = Publish.project("p1100", "app.composite", composite("App", "<service name=\"AppService\"/>"));
        IProject plain = Publish.project("p1101", "readme.txt", "no model");
        IAction onModel = Publish.menu(new SubmitProjectAssetsToAlerAction(), model);
        IAction onPlain = Publish.menu(new SubmitProjectAssetsToAlerAction(), plain);
        assertEquals("Submit Model Assets to Repository...", onModel.getText());
        // Only the model project's enablement is asserted.
        assertTrue(onModel.isEnabled());
        assertEquals("Submit Project to Repository...", onPlain.getText());

        Publish.choose(model);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        String name = ui(() -> {
            // The first Text of the first page holds the model name, which defaults to the project
            // name, here p1100; the wizard is closed in the same UI call.
            String text = Publish.page(wizard, Text.class).get(0).getText();
            wizard.close();
            return text;
        });
        assertEquals("p1100", name);
    }

    @Test
    public void anEmptyModelAsksFirst() throws Exception
    {
        // An empty .composite file counts as a model with no composites.
        IProject noComposite = Publish.project("p1102", "new.composite", "");
        Publish.choose(noComposite);
        assertTrue(Publish.answer("Empty Model", "No").contains("The model has no composites. Submit it anyway?"));
        // Gives a wizard time to appear if answering No wrongly opened one; showing checks only
        // the current moment.
        pause(500);
        assertFalse(Publish.showing(SUBMIT));

        // A composite element with an empty body: it has a composite but no components, services
        // or references, so the same dialog title asks with another message.
        IProject noComponent = Publish.project("p1103", "bare.composite", composite("Bare", ""));
        Publish.choose(noComponent);
        assertTrue(Publish.answer("Empty Model", "Yes").contains("have no components, services or references"));
        WizardDialog wizard = Publish.wizard(SUBMIT);
        ui(() -> wizard.close());
    }

    @Test
    public void theResolvePageShowsTheMatchingServicesOfEachReferenceAndMatchesAndUnmatches() throws Exception
    {
        // Three references in two files, one in a subfolder that Publish.project creates first;
        // only stockRef carries the WSDL interface that the later assertions match.
        IProject project = Publish.project("p1110",
            "app.composite", composite("Shop", "<reference name=\"stockRef\">" + STOCK_WSDL + "</reference>"
                + "<reference name=\"orderServiceRef\"/>"),
            "more/stores.composite", composite("Stores", "<reference name=\"warehouse\">"
                + "<interface.java interface=\"com.example.inventory.Warehouse\"/></reference>"));
        Publish.choose(project);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        List<Object> seen = ui(() -> {
            // Next leads to the resolve page, whose first table lists references and whose second
            // lists the selected reference's matching services.
            Publish.press(wizard, IDialogConstants.NEXT_ID);
            Table references = Publish.page(wizard, Table.class).get(0);
            Table matches = Publish.page(wizard, Table.class).get(1);
            List<String> refs = items(references);
            // The sorted copy is only for the assertion; the selection index below is taken from
            // the table's own order.
            Collections.sort(refs);
            references.setSelection(items(references).indexOf("stockRef"));
            // setSelection fires no selection event in SWT, so the click lets the page's listeners
            // fill the matches table, and the second click fills the details text.
            Publish.click(references);
            Publish.click(matches);
            String details = Publish.page(wizard, Text.class).get(0).getText();
            // The first match row's data is appended so the assertion can check it, e.g.
            // "\nConfidence 90".
            details += "\nConfidence " + matches.getItem(0).getData();
            List<Button> buttons = Publish.page(wizard, Button.class);
            // Button 1 matches the selected reference and its row then reads "stockRef -->
            // StockService"; button 0 undoes it and the row reads "stockRef" again.
            Publish.click(buttons.get(1));
            String matched = references.getSelection()[0].getText();
            Publish.click(buttons.get(0));
            String unmatched = references.getSelection()[0].getText();
            List<Object> values = Arrays.asList(refs, items(matches), details, matched, unmatched);
            wizard.close();
            return values;
        });
        assertEquals(Arrays.asList("orderServiceRef", "stockRef", "warehouse"), seen.get(0));
        assertEquals(Arrays.asList("StockService"), seen.get(1));
        assertTrue((String) seen.get(2), ((String) seen.get(2)).contains("Interface: WSDL port type Stock"));
        assertTrue((String) seen.get(2), ((String) seen.get(2)).contains("http://localhost:7001/inventory/StockService"));
        assertTrue((String) seen.get(2), ((String) seen.get(2)).endsWith("\nConfidence 90"));
        assertEquals("stockRef --> StockService", seen.get(3));
        assertEquals("stockRef", seen.get(4));
    }

    @Test
    public void finishSubmitsTheModelAndItsServicesAndASecondSubmitIsAResubmit() throws Exception
    {
        IProject project = Publish.project("p1120", "quote.composite", composite("Quotes",
            "<service name=\"QuoteService\"/><reference name=\"stockRef\">" + STOCK_WSDL + "</reference>"));
        Publish.choose(project);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        ui(() -> {
            List<Text> texts = Publish.page(wizard, Text.class);
            // Text 2 becomes the namespace: asset names below are namespace/model name, e.g.
            // quotes/p1120.
            texts.get(2).setText("quotes");
            texts.get(3).setText("first quotes");
            Publish.select(Publish.page(wizard, CCombo.class).get(0), "Billing");
            // The second combo's choice comes back below as the artifact store in the project
            // preferences.
            Publish.select(Publish.page(wizard, CCombo.class).get(1), "Build Share");
            Publish.press(wizard, IDialogConstants.NEXT_ID);
            // Clicks the same button that matched stockRef in the resolve-page test; the rewritten
            // composite file checked below depends on this match.
            Publish.click(Publish.page(wizard, Button.class).get(1));
            return null;
        });
        assertTrue(Publish.finish(wizard).contains("The assets were submitted to the repository."));

        RepositoryStore.AssetRec model = asset("quotes/p1120");
        assertNotNull(model);
        // A first submission gives version 1.0.
        assertEquals("1.0", model.version);
        assertNotNull(asset("quotes/p1120/QuoteService"));
        synchronized (_server.getStore())
        {
            // The store must link the model asset to project id 51.
            assertTrue(_server.getStore().projectAssets.values().stream().anyMatch(pa -> pa.projectId == 51 && pa.assetId == model.id));
        }
        AlerMetadataUtil.AlerSubmissionMetadata metadata = new AlerMetadataUtil(project).getAlerMetadata();
        assertEquals(Arrays.asList("p1120", "1.0", model.uuid), Arrays.asList(metadata.getModelName(), metadata.getModelVersion(), metadata.getUuid()));
        AquaLogicCommonConfig prefs = AlProjectPreferences.getAlProjectPreferences(project);
        assertEquals(Arrays.asList("Build Share", "p1120", 51L, "quotes"), Arrays.asList(prefs.getArtifactStore(),
            prefs.getScmProjectPath(), prefs.getDefaultAlerProjectId(), prefs.getDefaultAlerNamespace()));
        // Reads the file from disk: the submission wrote a target attribute into the composite for
        // the reference it matched.
        String file = new String(Files.readAllBytes(project.getFile("quote.composite").getLocation().toFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("target=\"InventoryModel/StockService\""));

        Publish.choose(project);
        // A project that already has submission metadata gets the Resubmit title.
        WizardDialog again = Publish.wizard(RESUBMIT);
        List<Boolean> editable = ui(() -> Arrays.asList(Publish.page(again, Text.class).get(0).isEnabled(),
            Publish.page(again, CCombo.class).get(0).isEnabled()));
        // On a resubmit, the model-name Text and the first combo are disabled.
        assertEquals(Arrays.asList(false, false), editable);
        Publish.finish(again);
        // The same uuid and id show that the resubmit replaced the model instead of adding one.
        assertEquals(model.uuid, asset("quotes/p1120").uuid);
        assertEquals(model.id, asset("quotes/p1120").id);
    }

    @Test
    public void refusalsOfTheServerReopenTheWizardWithTheirMessage() throws Exception
    {
        IProject taken = Publish.project("p1130", "a.composite", composite("Keys", "<service name=\"KeyService\"/>"));
        Publish.choose(taken);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        ui(() -> {
            // The server refuses this model name as already taken; the namespace is cleared, so
            // the name has no prefix.
            Publish.page(wizard, Text.class).get(0).setText("OrderModel");
            Publish.page(wizard, Text.class).get(2).setText("");
            Publish.press(wizard, IDialogConstants.FINISH_ID);
            return null;
        });
        // Waits for the wizard that reopens under the Submit title after the refusal, passing the
        // refused wizard's shell.
        Shell shell = TestRepository.shell(SUBMIT, wizard.getShell());
        WizardDialog reopened = ui(() -> (WizardDialog) shell.getData());
        assertEquals("A model with this name already exists in the repository. Enter a different model name.",
            ui(() -> reopened.getCurrentPage().getErrorMessage()));
        assertTrue(ui(() -> Publish.page(reopened, Text.class).get(1).isEnabled()));
        ui(() -> reopened.close());

        IProject registered = Publish.project("p1131", "b.composite", composite("Maps", "<service name=\"MapService\"/>"));
        Publish.submit(registered, SUBMIT);
        synchronized (_server.getStore())
        {
            // Marking the stored model Registered makes the next resubmit of this project refused.
            submitted(registered).registrationStatus = "Registered";
        }
        IProject removed = Publish.project("p1132", "c.composite", composite("Jobs", "<service name=\"JobService\"/>"));
        Publish.submit(removed, SUBMIT);
        synchronized (_server.getStore())
        {
            // Deleting the stored model makes the next resubmit find no model for the project's
            // uuid.
            _server.getStore().assets.remove(submitted(removed).id);
        }
        assertEquals("The model in the repository cannot be replaced by this submission. It will be submitted as a new model.",
            refusal(registered));
        assertEquals("The model submitted earlier from this project no longer exists in the repository. It will be submitted as a new model.",
            refusal(removed));
    }

    @Test
    public void aModelWithoutMatchingServicesSaysSoAndTheWizardHasNoResolvePage() throws Exception
    {
        // zzzRef has no interface, and no repository service matches it.
        IProject project = Publish.project("p1140", "lone.composite", composite("Lone", "<reference name=\"zzzRef\"/>"));
        Publish.choose(project);
        assertTrue(Publish.answer("No Matching Services", "OK").contains("No services in the repository match the external references"));
        WizardDialog wizard = Publish.wizard(SUBMIT);
        assertFalse(ui(() -> {
            // Without matches the first page cannot go on, so the wizard has no resolve page.
            boolean next = wizard.getCurrentPage().canFlipToNextPage();
            wizard.close();
            return next;
        }));
    }

    @Test
    public void aModelNamedLikeAMetadataAttributeIsResubmittedAsTheSameModel() throws Exception
    {
        IProject project = Publish.project("p1141", "u.composite", composite("U", "<service name=\"TrackService\"/>"));
        Publish.choose(project);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        ui(() -> {
            // The namespace is cleared, so the asset's name is exactly uuid-tracker, which asset()
            // looks up.
            Publish.page(wizard, Text.class).get(0).setText("uuid-tracker");
            Publish.page(wizard, Text.class).get(2).setText("");
            return null;
        });
        Publish.finish(wizard);
        RepositoryStore.AssetRec model = asset("uuid-tracker");
        Publish.submit(project, RESUBMIT);
        // The resubmit must reach the same stored model, which keeps its uuid.
        assertEquals(model.uuid, submitted(project).uuid);
    }

    @Test
    public void aServerLostWhileSubmittingIsSaidAndTheWorkspaceDisconnected() throws Exception
    {
        // A server of its own, so stopping it leaves the shared server running; connected()
        // switches back afterwards.
        RepositoryServer other = TestRepository.start();
        TestRepository.connect(other, "admin", "admin");
        IProject project = Publish.project("p1142", "lost.composite", composite("Lost", "<service name=\"LostService\"/>"));
        Publish.choose(project);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        // Stopped after the wizard has opened, so only Finish meets the lost server.
        other.stop();
        ui(() -> {
            Publish.press(wizard, IDialogConstants.FINISH_ID);
            return null;
        });
        assertTrue(Publish.answer("Repository Connection Lost", "OK").contains("The connection to the repository was lost."));
        // Polls up to 50 times 100 ms, about 5 seconds, for the status to leave Connected, since
        // the disconnect is asynchronous.
        for (int i = 0; i < 50 && AlerPreferences.get().getConnectionConfiguration().getConnectionStatus() == ConnectionStatus.Connected; i++)
            pause(100);
        assertEquals(ConnectionStatus.Disconnected, AlerPreferences.get().getConnectionConfiguration().getConnectionStatus());
        // Nothing was submitted, so the project has no uuid.
        assertEquals(null, new AlerMetadataUtil(project).getAlerMetadata().getUuid());
    }

    /** A refusal, then a successful submit, then the same action run again: a resubmit with no message left over. */
    @Test
    public void anActionRunAgainAfterARefusedAndThenSuccessfulSubmitResubmits() throws Exception
    {
        IProject project = Publish.project("p1133", "d.composite", composite("Atlas", "<service name=\"AtlasService\"/>"));
        Publish.submit(project, SUBMIT);
        synchronized (_server.getStore())
        {
            // The project now has metadata whose model is gone, so a resubmit will be refused.
            _server.getStore().assets.remove(submitted(project).id);
        }
        // Built on the UI thread and kept, so the same action object is run twice below.
        PublishAssetAction action = ui(() -> new PublishAssetAction(SyncPluginMgr.getSyncModelForProject(project), project));
        TestRepository.display().asyncExec(action::run);
        WizardDialog resubmit = Publish.wizard(RESUBMIT);
        ui(() -> {
            Publish.press(resubmit, IDialogConstants.FINISH_ID);
            return null;
        });
        // The refusal reopens the wizard as a first submission, and finishing it succeeds.
        assertTrue(Publish.finish(Publish.wizard(SUBMIT)).contains("The assets were submitted to the repository."));
        assertNotNull(submitted(project));

        TestRepository.display().asyncExec(action::run);
        WizardDialog again = Publish.wizard(RESUBMIT);
        // The second run opens a Resubmit wizard, and its page must not still carry the earlier
        // refusal's message.
        assertEquals(null, ui(() -> {
            String message = again.getCurrentPage().getErrorMessage();
            again.close();
            return message;
        }));
    }

    /** The action is enabled only with both a model and a project. */
    @Test
    public void theActionNeedsAModelAndAProject() throws Exception
    {
        IProject project = Publish.project("p1134", "e.composite", composite("Either", "<service name=\"EitherService\"/>"));
        SyncModel model = SyncPluginMgr.getSyncModelForProject(project);
        // Each missing argument alone disables the action; only both together enable it.
        assertEquals(Arrays.asList(false, false, true), ui(() -> Arrays.asList(new PublishAssetAction(null, project).isEnabled(),
            new PublishAssetAction(model, null).isEnabled(), new PublishAssetAction(model, project).isEnabled())));
    }

    /** A connection busy with another operation is said, and no wizard opens. */
    @Test
    public void aBusyConnectionIsSaidAndNoWizardOpens() throws Exception
    {
        IProject project = Publish.project("p1143", "b.composite", composite("Busy", "<service name=\"BusyService\"/>"));
        // Marks the connection busy; the finally block clears the mark so later tests can submit.
        AlerPreferences.get().getConnectionConfiguration().setBusy(true);
        try
        {
            Publish.choose(project);
            assertTrue(Publish.answer("Repository Connection Busy", "OK").contains("The repository connection is busy"));
            // Gives a wizard time to appear if the busy check wrongly let one open.
            pause(500);
            assertFalse(Publish.showing(SUBMIT));
        }
        finally
        {
            AlerPreferences.get().getConnectionConfiguration().setBusy(false);
        }
    }

    /** Two matching services of one name from two namespaces are both offered on the resolve page. */
    @Test
    public void servicesOfOneNameFromTwoNamespacesAreBothOffered() throws Exception
    {
        // Publishes to a server of its own, so the shared server's store keeps only its own
        // services.
        RepositoryServer other = TestRepository.start();
        TestRepository.connect(other, "admin", "admin");
        IProject mirror = Publish.project("p1150", "m.composite", composite("Mirror",
            "<service name=\"StockService\">" + STOCK_WSDL + "</service>"));
        Publish.choose(mirror);
        WizardDialog wizard = Publish.wizard(SUBMIT);
        ui(() -> {
            // The namespace mirror puts this StockService beside the other StockService, under
            // another namespace.
            Publish.page(wizard, Text.class).get(2).setText("mirror");
            return null;
        });
        Publish.finish(wizard);
        IProject user = Publish.project("p1151", "u.composite", composite("User",
            "<reference name=\"stockRef\">" + STOCK_WSDL + "</reference>"));
        Publish.choose(user);
        WizardDialog resolve = Publish.wizard(SUBMIT);
        List<String> matches = ui(() -> {
            Publish.press(resolve, IDialogConstants.NEXT_ID);
            // Rows of the matches table; both services with the same name must be listed.
            List<String> rows = items(Publish.page(resolve, Table.class).get(1));
            resolve.close();
            return rows;
        });
        // Disconnects before stopping, as stop() does for the shared server.
        TestRepository.disconnect();
        other.stop();
        assertEquals(Arrays.asList("StockService", "StockService"), matches);
    }

    /** Resubmits the project; returns the message of the wizard reopened as a first submission. */
    private static String refusal(IProject project) throws Exception
    {
        // Needs a project submitted before, so the menu opens the Resubmit wizard, whose Finish
        // the server refuses.
        Publish.choose(project);
        WizardDialog resubmit = Publish.wizard(RESUBMIT);
        ui(() -> {
            Publish.press(resubmit, IDialogConstants.FINISH_ID);
            return null;
        });
        WizardDialog reopened = Publish.wizard(SUBMIT);
        // The reopened Submit wizard carries the refusal's message as its page's error message.
        return ui(() -> {
            String message = reopened.getCurrentPage().getErrorMessage();
            reopened.close();
            return message;
        });
    }
}
