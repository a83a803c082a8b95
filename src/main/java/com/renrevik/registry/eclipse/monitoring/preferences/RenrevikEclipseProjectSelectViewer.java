/*
 * Shows the workspace's open projects as checkboxes, checks those that already have the
 * renrevikNature, and when saved adds or removes that nature on each project to match its box. The
 * one-argument superclass constructor calls loadViewer, which asks for the label provider, then
 * loadModel, then calculateSelected. saveModel walks the viewer's input from that load, so it
 * covers only the projects that were open when the viewer was built.
 */
package com.renrevik.registry.eclipse.monitoring.preferences;

import com.bea.al.common.AlCommonPlugin;
import com.renrevik.registry.eclipse.monitoring.util.MonitoringHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;

/**
 * Class used to provide enhanced viewing of projects that have the Renrevik nature.
 * Extends RenrevikCheckboxViewer, is a way to group a list of checkboxes together
 * to form and control a group of related checkboxes in an interface. 
 */
public class RenrevikEclipseProjectSelectViewer extends RenrevikCheckboxViewer {

    /**
     * Loading runs inside the superclass constructor, which is workable here because this class
     * has no fields that must be set before loadModel runs.
     */
    public RenrevikEclipseProjectSelectViewer(Composite pComposite) {
        super(pComposite);
    }

    protected ITableLabelProvider getLabelProvider() {
        return new ProjectTableLabelProvider();
    }

    protected Object loadModel() {
        List lRetList = new ArrayList();
        IProject[] lProjects =  ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < lProjects.length; i++) {
        	if (lProjects[i].isOpen()) {
        		lRetList.add(lProjects[i]);
        	}	
        }
        // The array is typed IProject so that saveModel and calculateSelected can cast the viewer
        // input or model straight back to IProject[].
        return lRetList.toArray(new IProject[0]);
    }

    protected void saveModel() {
        IProject[] lProjects = (IProject[]) mTableViewer.getInput();
        for (int i = 0; i < lProjects.length; i++) {
            // Every listed project is written, so an unchecked project has removeNatureFromProject
            // called even if it never had the nature.
            if (mTableViewer.getChecked(lProjects[i])) {
                MonitoringHelper.addNatureToProject(lProjects[i], "com.bea.al.common.renrevikNature", AlCommonPlugin.getDefault());        
            } else {
                MonitoringHelper.removeNatureFromProject(lProjects[i], "com.bea.al.common.renrevikNature", AlCommonPlugin.getDefault());
            }
        }
    }
    
    protected Object[] calculateSelected() {
        // Builds a fresh model instead of reading the viewer input; the viewer matches checked
        // elements to rows by equality of the project handles.
        IProject[] lProjects = (IProject[])loadModel();
        List lRetList = new ArrayList();
		for (int i = 0; i < lProjects.length; i++) {
			try {
				if (lProjects[i].getNature("com.bea.al.common.renrevikNature") != null) {
					lRetList.add(lProjects[i]);
				}
			} catch (CoreException ex) {
				//ignore
			}
		}
        return lRetList.toArray(new Object[0]);
    }

    
    public class ProjectTableLabelProvider extends LabelProvider implements ITableLabelProvider {
        
        public Image getImage(Object pObj) {
            IWorkbench workbench = AlCommonPlugin.getDefault().getWorkbench();
            Image lRet = null;
            try {
                    lRet = workbench.getSharedImages().getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
            } catch (Throwable th) {
                    lRet = workbench.getSharedImages().getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
            }
            return lRet;
        }
        
        public String getText(Object pObj) {
            IProject lProj = (IProject)pObj;
            return lProj.getName();
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
         */
        public Image getColumnImage(Object element, int columnIndex) {
            // The viewer has one column, so the column index is ignored.
            return getImage(element);
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
         */
        public String getColumnText(Object element, int columnIndex) {
            return getText(element);
        }
    }
}
