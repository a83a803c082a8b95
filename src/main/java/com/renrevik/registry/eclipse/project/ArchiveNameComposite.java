package com.renrevik.registry.eclipse.project;

import com.bea.workshop.common.util.StringUtil;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the label, text field and browse row for the output archive name. The stored name is kept
 * trimmed and ending in ".zip", and every edit is reported to the container for validation.
 */
public class ArchiveNameComposite
{
    private final IArchiveNameCompositeContainer _container;
    private static final String ZIP_EXT = ".zip"; //$NON-NLS-1$
    private Text _nameText;
    private String _fileName = "";

    /**
     * Used when a single archive is being generated, starting with an empty file name.
     */ 
    public ArchiveNameComposite(IArchiveNameCompositeContainer container)
    {
        this(container, "");
    }

    /**
     * Used when a single archive is being generated.
     * 
     * @param initialFileName The initial file name to apply to the output archive.
     */ 
    public ArchiveNameComposite(IArchiveNameCompositeContainer container, String initialFileName)
    {
        // The container is required because both listeners below call it.
        if (container == null)
        {
            throw new IllegalArgumentException("The archive name's container must not be null"); //$NON-NLS-1$
        }
        _container = container;

        // Spaces become hyphens only in the initial name; typed or browsed names keep them. For
        // example, "my project" is stored as "my-project.zip". initialFileName must not be null.
        setArchiveName(initialFileName.replace(' ', '-'));              
    }
    

    /**
     * Create a composite holding the label, text field and browse button that
     * display the name of the file used for the parent wizard's export operation.
     * 
     * @param parent
     */
    public void createControl(Composite parent)
    {
        Composite nameComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        // The four columns hold the label, the text field spanning two columns, and the browse
        // button.
        gl.numColumns = 4;
        nameComposite.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        nameComposite.setLayoutData(gd);

        Label nameLabel = new Label(nameComposite, SWT.LEFT);
        nameLabel.setText(Messages.getString("ProjectArchiveNamePage.2")); //$NON-NLS-1$
        
        _nameText = new Text(nameComposite, SWT.BORDER | SWT.SINGLE);

        // This runs before the modify listener is attached, so filling in the initial name does
        // not call validatePage.
        _nameText.setText(_fileName);

        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        //  Take up empty columns 2 and 3
        gd.horizontalSpan = 2;
        _nameText.setLayoutData(gd);

        Button browseButton = new Button(nameComposite, SWT.PUSH);
        browseButton.setText("..."); //$NON-NLS-1$

        _nameText.addModifyListener(
                new ModifyListener()
                {
                    public void modifyText(ModifyEvent e)
                    {
                        // The stored name is renormalized on each edit while the field keeps the
                        // raw text. For example, typing "out" stores "out.zip" but the field still
                        // shows "out".
                        setArchiveName(_nameText.getText().trim());
                        _container.validatePage();
                    }
                });

        browseButton.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent e)
                    {
                        FileDialog fileDialog = new FileDialog(_container.getShell(), SWT.SAVE);
                        String[] filterExtensions = { "*" + ZIP_EXT }; //$NON-NLS-1$
                        fileDialog.setFilterExtensions(filterExtensions);
                        fileDialog.open();

                        // The path is built before the check, and it is discarded when the dialog
                        // returns no file name.
                        String name = fileDialog.getFilterPath() + File.separatorChar + fileDialog.getFileName();
                        //  Check to make sure they accidentally didn't cancel out of the file selection dialog...
                        if (!fileDialog.getFileName().equals("")) { //$NON-NLS-1$
                            //  If the file already exists, warn the user
                            if (new File(name).exists())
                            {
                                // Declining keeps the previous name unchanged.
                                boolean useExisting = MessageDialog
                                        .openConfirm(_container.getShell(), Messages.getString("ProjectArchiveNamePage.6"),
                                                Messages.getString("ProjectArchiveNamePage.7")); //$NON-NLS-1$
                                if (useExisting)
                                {
                                    setArchiveName(name);
                                    // setText fires the modify listener. That listener
                                    // renormalizes the same name, which is a no-op since it
                                    // already ends in ".zip", and then revalidates the page.
                                    _nameText.setText(_fileName);
                                }
                            }
                            else
                            {
                                setArchiveName(name);
                                _nameText.setText(_fileName);
                            }
                        }
                    }
                });                
    }

    private void setArchiveName(String name)
    {
        // An empty or blank name stays empty, without an extension, so a missing name can still be
        // detected. The suffix test is case-sensitive: "a.ZIP" becomes "a.ZIP.zip".
        _fileName = name.trim();
        // Make sure the name ends with ".zip".
        if (!StringUtil.isEmpty(_fileName) && !_fileName.endsWith(ZIP_EXT))
        {
            _fileName += ZIP_EXT;
        }
    }


    /**
     * Returns the normalized name, which may be empty and may differ from the text shown in the
     * field.
     */
    public String getArchiveName()
    {
        return _fileName;
    }

    
    /**
     * Gives direct access to the text field holding the archive name.
     */
    public Text getNameTextControl()
    {
          return _nameText;
    }
}
