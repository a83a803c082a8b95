/*
 * Submits the selected project to ALER from a menu action, which the workbench drives by calling
 * selectionChanged before run. selectionChanged keeps a single selected project, or none, and sets
 * the menu label and enablement; the label changes for projects that are not SAM-enabled. run
 * first makes sure a connection exists, then takes one of two paths. A project with a sync model
 * has that model checked for content, optionally confirmed by the user, updated from the project
 * configuration and published. A project without a sync model goes to the generic project
 * submission action.
 */
package com.bea.al.common.views.aler.actions;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.util.AlerPropertiesUtil;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.core.SyncPluginMgr;
import com.bea.al.core.config.SCAConfigUtil;
import com.bea.sync.model.SyncModel;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;
import com.renrevik.registry.eclipse.project.ProjectSubmissionAction;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.osoa.xmlns.sca.x10.Component;
import org.osoa.xmlns.sca.x10.Composite;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;

public class SubmitProjectAssetsToAlerAction extends Action implements IActionDelegate
{
    private static final ResourceLoader _resourceLoader = new ResourceLoader(SubmitProjectAssetsToAlerAction.class);
    /**
     * Set by the constructor or by selectionChanged; run needs it to be non-null.
     */
    private IProject _selectedProject;

    public SubmitProjectAssetsToAlerAction() {
    }

    public SubmitProjectAssetsToAlerAction(IProject selectedProject)
    {
        _selectedProject = selectedProject;
        setText(_resourceLoader.resource("submit-to-aler-menu-label"));
    }

    public void run()
    {
        run(null);
    }

    public void run(IAction action)
    {
        // Only holds when assertions are enabled; otherwise a null project fails inside the try
        // block and reaches the error dialog.
        assert (_selectedProject != null);

        try
        {
            // Make sure we are connected before we start.
            if (AlerUtil.connectToAlerIfNecessary() == null)
            {
                // A null result means no connection was made, so the action ends without any
                // message of its own.
                return;
            }

            final SyncModel model = SyncPluginMgr.getSyncModelForProject(_selectedProject);
            // A null model sends the project down the generic submission path in the else branch
            // instead of publishing a sync model.
            if (model != null)
            {
                // Stays null when the model has content; otherwise it holds the warning for the
                // confirmation dialog.
                String emptyModelMsg = null;

                Composite[] composites = model.getCompositeArray();
                if (composites == null || composites.length == 0)
                {
                    emptyModelMsg = _resourceLoader.resource("no-composites-message");
                }
                else
                {
                    // The loop stops at the first composite that has any component, service or
                    // reference. For example, a composite with no components but one service is
                    // enough.
                    boolean hasScaElements = false;
                    for (Composite comp : composites)
                    {
                        org.osoa.xmlns.sca.x10.Component[] components = comp.getComponentArray();
                        if (components != null && components.length > 0)
                        {
                            hasScaElements = true;
                            break;
                        }

                        Service[] compServs = comp.getServiceArray();
                        if (compServs != null && compServs.length > 0)
                        {
                            hasScaElements = true;
                            break;
                        }

                        Reference[] compRefs = comp.getReferenceArray();
                        if (compRefs != null && compRefs.length > 0)
                        {
                            hasScaElements = true;
                            break;
                        }
                    }

                    if (!hasScaElements)
                    {
                        emptyModelMsg = _resourceLoader.resource("no-components-message");
                    }
                }

                if (emptyModelMsg != null)
                {
                    String title = _resourceLoader.resource("empty-model");

                    // Answering no cancels before the configuration update and the publish;
                    // answering yes publishes the empty model anyway.
                    if (!DialogService.showYesNoDialog(title, emptyModelMsg))
                        return;
                }

                // Runs before PublishAssetAction, so the publish works on the model after this
                // update.
                SCAConfigUtil.updateSyncModelConfiguration(model, _selectedProject);
                new PublishAssetAction(model, _selectedProject).run();
            }
            else
            {
                // The action parameter is passed on even though it is null when invoked through run()
                new ProjectSubmissionAction(_selectedProject).run(action);
            }
        }
        catch (Exception x)
        {
            // Every failure, including a failure to connect or publish, ends here: the user sees a
            // generic title plus a pointer to the log, and the full exception is logged.
            DialogService.showErrorDialog(_resourceLoader.resource("error-dlg-title") + "\n" +
                                          AlerPropertiesUtil.getCheckTheLogMsg());
            LoggingService.logException(AlCommonPlugin.getDefault(), x);
        }
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        boolean enable = false;
        // Cleared first so that a project from an earlier selection never stays active when the
        // new selection is not a single project.
        _selectedProject = null;
        String menuText = _resourceLoader.resource("submit-to-aler-menu-label");
        
        if (selection != null && selection instanceof IStructuredSelection)
        {
            IStructuredSelection structSelection = (IStructuredSelection) selection;
            
            // A Java project is mapped to its underlying project. Because this check runs first,
            // the plain IProject case below applies only when nothing has been set yet.
            if (structSelection.size() == 1 && structSelection.getFirstElement() instanceof IJavaProject)
            {
                IJavaProject javaProject = (IJavaProject) structSelection.getFirstElement();
                _selectedProject = javaProject.getProject();
            }
            
            if (structSelection.size() == 1 && structSelection.getFirstElement() instanceof IProject &&
                _selectedProject == null)
            {
                _selectedProject = (IProject) structSelection.getFirstElement();
            }
            
            if (_selectedProject != null)
            {
                // A closed or missing project leaves the action disabled.
                enable = _selectedProject.isAccessible();
                
                try
                {
                    // A CoreException here keeps the default label but leaves the enablement
                    // already computed.
                    if (!SyncPluginMgr.isSamEnabledProject(_selectedProject))
                    {
                        menuText = _resourceLoader.resource("submit-project-to-aler-menu-label");
                    }
                }
                catch (CoreException ce)
                {
                    LoggingService.logException(AlCommonPlugin.getDefault(), ce);
                }
            }
        }
        
        action.setText(menuText);
        action.setEnabled(enable);
    }
}
