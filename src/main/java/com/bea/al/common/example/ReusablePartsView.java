/*
 * Builds a demo view that ties the repository search pane to a containment tree and to four
 * buttons, each of which runs one library part against the asset selected in the pane.
 * createPartControl lays everything out on a two-column grid and hooks the pane's selection to the
 * tree. The actions share only two things: the pane's current selection, read through
 * selectedAsset(), and the result box. show() replaces the whole text of that box with a message
 * looked up from this class's resources. Each action either stops early with a message when its
 * input is missing, or writes what it produced.
 */
package com.bea.al.common.example;

import com.bea.al.common.facet.AquaLogicCommonInstallDelegate;
import com.bea.al.common.views.aler.AlerBrowserPane;
import com.bea.al.common.views.aler.AlerContainmentView;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.dialog.PatchProfileSelectionDialog;
import com.bea.al.common.views.aler.dialog.ResolveReferencesDialog;
import com.bea.al.common.views.aler.dnd.AssetEntityTransferInfo;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.al.common.views.aler.widgets.AnalyzeMatches;
import com.bea.al.common.views.aler.widgets.ResolveReferenceInfo;
import com.bea.al.common.views.aler.wizards.AquaLogicWizardPage;
import com.bea.sync.model.SyncModel;
import com.bea.sync.plugin.aler30.read.ALERModelIdentifier;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.osoa.xmlns.sca.x10.Reference;

/**
 * The short example of the parts offered to other plug-ins: a consumable-services search pane with its
 * public-services table (AlerBrowserPane); the asset selected there is shown in the containment tree
 * (AlerContainmentView) and is the input of the buttons, which match the references of its model
 * (ResolveReferencesDialog), choose a patch profile under the product home (PatchProfileSelectionDialog),
 * make a new project with the repository settings facet (AquaLogicWizardPage and
 * AquaLogicCommonInstallDelegate) and write and read back a transfer object (AssetEntityTransferInfo).
 * The text at the bottom right shows what each one gave.
 */
public class ReusablePartsView extends ViewPart
{
    public static final String VIEW_ID = "com.bea.al.common.example.ReusablePartsView";

    /**
     * Resolves every button label and message key used in this view; show() passes its extra
     * arguments to it along with the key.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(ReusablePartsView.class);

    /**
     * Source of the selection that every action and the containment tree work on.
     */
    private AlerBrowserPane _browserPane;
    private AlerContainmentView _containmentView;
    /**
     * Read-only output box; each show() call overwrites what the previous action wrote.
     */
    private Text _result;

    @Override
    public void createPartControl(Composite parent)
    {
        // Two equal columns: the search pane and the button row span both, and the containment
        // tree and the result box share the last row, left and right.
        parent.setLayout(new GridLayout(2, true));
        _browserPane = new AlerBrowserPane(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        _browserPane.createComposite(parent).setLayoutData(gd);
        // The field is read only when a selection event arrives, so the listener can use the tree
        // assigned further down this method.
        _browserPane.createSelectionProvider().addSelectionChangedListener(e -> _containmentView.setInput(selectedAsset()));

        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(new RowLayout());
        gd = new GridData();
        gd.horizontalSpan = 2;
        buttons.setLayoutData(gd);
        // Each method reference is passed as the Runnable that addButton runs on click.
        addButton(buttons, "match-button", this::matchReferences);
        addButton(buttons, "profile-button", this::choosePatchProfile);
        addButton(buttons, "project-button", this::newProject);
        addButton(buttons, "transfer-button", this::transfer);

        _containmentView = new AlerContainmentView(parent);
        // The tree and the result box fill horizontally only, with a 160-pixel height hint, so the
        // FILL_BOTH search pane takes the remaining vertical space.
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 160;
        _containmentView.getViewer().getControl().setLayoutData(gd);
        _result = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 160;
        _result.setLayoutData(gd);
    }

    @Override
    public void setFocus()
    {
        _result.setFocus();
    }

    private void addButton(Composite parent, String key, Runnable action)
    {
        // The label comes from the resource key; the click just runs the given action on the UI
        // thread, without catching its failures.
        Button button = new Button(parent, SWT.PUSH);
        button.setText(_resourceLoader.resource(key));
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                action.run();
            }
        });
    }

    /**
     * The asset selected in the results of the search pane, or null.
     */
    private AssetEntity selectedAsset()
    {
        // With several assets selected, the one the set's iterator returns first is used; an empty
        // selection gives null.
        Set<AssetEntity> assets = _browserPane.getSelectedAssets();
        return assets.isEmpty() ? null : assets.iterator().next();
    }

    private void show(String key, Object... args)
    {
        _result.setText(_resourceLoader.resource(key, args));
    }

    /**
     * Reads the model of the selected asset, finds repository services for its references and lets
     * the user match them.
     */
    private void matchReferences()
    {
        // A null model from AlerUtil, for whatever selection, ends the action with no-model-msg.
        AssetEntity modelAsset = AlerUtil.getModelForAsset(selectedAsset());
        if (modelAsset == null)
        {
            show("no-model-msg");
            return;
        }
        SyncModel model;
        try
        {
            // The model is read through the endpoint of the default connection; any exception from
            // the read is shown as failure-msg with its message.
            model = AlerPreferences.get().getConnectionConfiguration().getEndpoint()
                .read(new ALERModelIdentifier(modelAsset));
        }
        catch (Exception e)
        {
            show("failure-msg", e.getMessage());
            return;
        }
        // A LinkedHashMap keeps the composites in model order and is keyed by composite name, so a
        // composite named like an earlier one replaces that entry.
        Map<String, List<Reference>> references = new LinkedHashMap<String, List<Reference>>();
        for (org.osoa.xmlns.sca.x10.Composite c : model.getCompositeArray())
        {
            // Composites without references are left out, so an empty map means the model has no
            // references at all.
            if (c.getReferenceArray().length > 0)
                references.put(c.getName(), Arrays.asList(c.getReferenceArray()));
        }
        if (references.isEmpty())
        {
            show("no-references-msg", modelAsset.getName());
            return;
        }
        // getResolveReferenceInfo is read only after analyze() has run on the collected
        // references.
        AnalyzeMatches analysis = new AnalyzeMatches(references, model);
        analysis.analyze();
        if (analysis.getResolveReferenceInfo().isEmpty())
        {
            show("no-matches-msg", modelAsset.getName());
            return;
        }
        ResolveReferencesDialog dialog = new ResolveReferencesDialog(model, analysis.getResolveReferenceInfo());
        // Cancel leaves the previous result text as it was.
        if (dialog.open() != Window.OK)
            return;
        // Each matched label goes on its own line, so two matches A and B give "\nA\nB" as the
        // last argument.
        StringBuilder matches = new StringBuilder();
        for (ResolveReferenceInfo info : dialog.getServiceReferenceMatches())
            matches.append('\n').append(info.getServiceReferenceLabel());
        show("matches-msg", modelAsset.getName(), matches);
    }

    /**
     * Lists the patch profiles under the product home (either layout) and lets the user choose one.
     */
    private void choosePatchProfile()
    {
        // Layouts are tried in their declared order; the first one with any profile opens the
        // dialog and returns whether it ends in OK or Cancel, so later layouts are not tried.
        // no-profile-msg appears only when no layout had a profile.
        for (PatchProfileSelectionDialog.WlsPatchInfo info : PatchProfileSelectionDialog.WlsPatchInfo.values())
        {
            // The same "server", "" and null arguments are passed to getURLForPatchProfile below,
            // so the URL is looked up the same way as the list.
            List<String> profiles = PatchProfileSelectionDialog.getPatchProfiles(info, "server", "", null);
            if (profiles == null || profiles.isEmpty())
                continue;
            // The list is sorted in place, so the alphabetically first profile is the one
            // preselected.
            Collections.sort(profiles);
            PatchProfileSelectionDialog dialog = new PatchProfileSelectionDialog(profiles, profiles.get(0));
            if (dialog.open() == Window.OK)
                show("profile-msg", dialog.getSelectedProfile(), PatchProfileSelectionDialog.getURLForPatchProfile(info,
                    "server", "", null, dialog.getSelectedProfile()));
            return;
        }
        show("no-profile-msg");
    }

    /**
     * A wizard for a new project and its repository settings; Finish creates the project and installs
     * the facet with those settings.
     */
    private void newProject()
    {
        WizardNewProjectCreationPage namePage = new WizardNewProjectCreationPage("project");
        namePage.setTitle(_resourceLoader.resource("project-wizard-title"));
        namePage.setDescription(_resourceLoader.resource("project-page-desc"));
        AquaLogicWizardPage settingsPage = new AquaLogicWizardPage();
        // A one-element array lets the anonymous wizard hand the created project back to this
        // method, whose locals it cannot assign.
        IProject[] created = new IProject[1];
        Wizard wizard = new Wizard()
        {
            @Override
            public void addPages()
            {
                addPage(namePage);
                addPage(settingsPage);
            }

            @Override
            public boolean performFinish()
            {
                try
                {
                    // Create and open run in this order; a failure puts its message on the
                    // settings page, and returning false keeps the wizard open.
                    created[0] = namePage.getProjectHandle();
                    created[0].create(null);
                    created[0].open(null);
                }
                catch (Exception e)
                {
                    settingsPage.setErrorMessage(e.getMessage());
                    return false;
                }
                // the text below tells whether the facet was installed
                AquaLogicCommonInstallDelegate.installAlCommonFacet(created[0], settingsPage.getAquaLogicProjectPreferences());
                return true;
            }
        };
        wizard.setWindowTitle(_resourceLoader.resource("project-wizard-title"));
        // The dialog blocks until Finish or Cancel. OK only follows a performFinish that returned
        // true, so created[0] is set from here on.
        if (new WizardDialog(getSite().getShell(), wizard).open() != Window.OK)
            return;
        StringBuilder preferences = new StringBuilder();
        try
        {
            // Lists every key of the project-scope "com.bea.al.common" node as a "\nkey = value"
            // line.
            IEclipsePreferences node = new ProjectScope(created[0]).getNode("com.bea.al.common");
            for (String key : node.keys())
                preferences.append('\n').append(key).append(" = ").append(node.get(key, ""));
            // The boolean shown is whether the project now has version 3.0 of the aqualogic.common
            // facet; a failure reading the preferences or facets is shown as failure-msg.
            show("project-msg", created[0].getName(), ProjectFacetsManager.create(created[0])
                .hasProjectFacet(ProjectFacetsManager.getProjectFacet("aqualogic.common").getVersion("3.0")), preferences);
        }
        catch (Exception e)
        {
            show("failure-msg", e.getMessage());
        }
    }

    /**
     * Serializes a transfer object naming the selected asset and reads it back.
     */
    private void transfer()
    {
        // Needs a selected asset; without one only no-asset-msg is shown.
        AssetEntity asset = selectedAsset();
        if (asset == null)
        {
            show("no-asset-msg");
            return;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the object stream in this try block flushes it, so toByteArray and
            // bytes.size() below see the complete serialized form.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                // The info carries the default connection's URL and the asset's id.
                out.writeObject(new AssetEntityTransferInfo(AlerPreferences.get().getConnectionConfiguration().getUrl(),
                    asset.getID()));
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
            {
                // The values shown come from the copy read back, next to the asset's own name and
                // the byte count of its serialized form.
                AssetEntityTransferInfo info = (AssetEntityTransferInfo) in.readObject();
                show("transfer-msg", asset.getName(), bytes.size(), info.getRepositoryName(), info.getAssetId());
            }
        }
        catch (Exception e)
        {
            show("failure-msg", e.getMessage());
        }
    }
}
