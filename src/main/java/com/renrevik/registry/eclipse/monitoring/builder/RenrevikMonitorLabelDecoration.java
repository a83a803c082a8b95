package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

/**
 * Class provides feedback to the Project Explorer. Project icons will be decorated if the project is
 * configured as a RenrevikNature project. This gives immediate feedback to the user that the project has
 * usage info capability enabled.
 */
public class RenrevikMonitorLabelDecoration implements ILightweightLabelDecorator {
	
	/**
	 * Master switch checked before anything else. While it is false, decorate returns at once and
	 * no project gets an overlay, whatever the preference says.
	 */
	private static boolean sDecoratorsEnabled = false; 

	/**
	 * Method checks if the passed project is the Renrevik Nature project. If it is, an icon of the
	 * Renrevik known decorates the project in the Project Explorer view.
	 */
    public void decorate(Object pElement, IDecoration pDecoration) {
    	if (!sDecoratorsEnabled) {
    		return;
    	}
    	if (pElement == null) {
    		return;
    	}
    	// With usage detection switched off in the preferences, no overlay is added, so the icons
    	// disappear on the next decoration pass.
    	if (!AlerPreferences.get().isUsageDetectionEnabled()) {
    		return;
    	}
    	if (!(pElement instanceof IProject)) {
    		// Check to see if we have a Java Project, if so return
	    	IJavaProject lJavaProject = JavaCore.create((IProject)pElement);
	    	if (lJavaProject != null) {
	    		return;
	    	}
    	}
    	
        IProjectNature lNature = null;
        try {
            // getNature throws CoreException for a closed or missing project. Such a project is
            // simply left undecorated.
            lNature = ((IProject) pElement).getNature("com.bea.al.common.renrevikNature");
        } catch (CoreException ex) {
        	return;
        }
        // Null means the project is open but does not carry the nature.
        if (lNature == null) {
            return;
        }
        ImageDescriptor lImageDec = AlCommonPlugin.Images.ALER_MISC_FDEC_IMAGE.getImageDescriptor();
        pDecoration.addOverlay(lImageDec, IDecoration.TOP_LEFT);
    }

    public void addListener(ILabelProviderListener listener) {
        // nothing
    }

    public void dispose() {
        // nothing
    }

    /**
     * Always false, so label property changes never trigger re-decoration here.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
        // nothing
    }

}
