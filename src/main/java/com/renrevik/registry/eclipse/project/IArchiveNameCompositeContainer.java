package com.renrevik.registry.eclipse.project;

import org.eclipse.swt.widgets.Shell;

/**
 * The page that holds an ArchiveNameComposite. It re-validates on every edit of the archive name
 * and supplies the shell for the browse and overwrite dialogs.
 */
public interface IArchiveNameCompositeContainer
{
    /**
     * Called after each change of the archive name.
     */
    void validatePage();

    /**
     * Parent shell for the file dialog and the "file exists" confirmation.
     */
    Shell getShell();
}
