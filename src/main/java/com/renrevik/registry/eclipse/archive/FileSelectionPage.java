/*
 * Wizard page that collects an archive name and a list of files, each tagged as a deliverable,
 * documentation or test result. Each file picked in the dialog becomes a list entry made of the
 * category and the file name. The entry is also mapped to the file's full path, and callers read
 * both through getFiles and getFileMap. After any change to the list, validatePage rereads the
 * archive name from the name composite, caches it for getArchiveName, and sets the error message
 * and page completion. createControl must run before getFiles or validatePage, since it builds the
 * list.
 */
package com.renrevik.registry.eclipse.archive;

import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.fileio.FileUtil;
import com.renrevik.registry.eclipse.project.ArchiveNameComposite;
import com.renrevik.registry.eclipse.project.IArchiveNameCompositeContainer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * This creates the wizard page where user can input the file names.
 * 
 */
public class FileSelectionPage extends WizardPage implements IArchiveNameCompositeContainer {
	/**
	 * Built with this page as its container; its widgets only exist once createControl calls its
	 * own createControl.
	 */
	private ArchiveNameComposite _archiveNameComposite = new ArchiveNameComposite(this);

	/**
	 * Set only by validatePage, so getArchiveName returns null until the page has been validated
	 * once.
	 */
	private String _fileName;

	private List _fileList;

	/**
	 * Keys are the display entries held in _fileList and values are full paths; a file added twice
	 * gives two list entries but only one key.
	 */
	private HashMap _fileMap = new HashMap();

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	protected FileSelectionPage(String name) {
		super(name);
	}

	/**
	 * Constructor
	 * 
	 * @param pageName
	 * @param title
	 * @param titleImage
	 */
	protected FileSelectionPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/**
	 * Overridden from base class to return the correct previous page. If the
	 * previous page is the "Disconnected" message page (DisconnectedMsgPage),
	 * returns that page's previous page.
	 * 
	 * @see org.eclipse.jface.wizard.WizardPage#getPreviousPage()
	 * @return IWizardPage previous page.
	 */
	public IWizardPage getPreviousPage() {
		IWizardPage page = super.getPreviousPage();
		// Skips the disconnected message page so Back goes to the page before it.
		if (page instanceof BuildArchiveWizard.DisconnectedMsgPage) {
			return page.getPreviousPage();
		}
		return page;
	}

	/**
	 * Create the page content.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {

		IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
		help.setHelp(parent, "com.bea.al.common.aler_submit_file_system_archive_page_context");
		
		Composite content = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		content.setLayout(gl);

		setDescription(Messages.getString("FileSelectionPage.0")); //$NON-NLS-1$
		setMessage(Messages.getString("FileSelectionPage.1")); //$NON-NLS-1$

		_archiveNameComposite.createControl(content);

		Composite fileComposite = new Composite(content, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 2;
		fileComposite.setLayout(gl);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		fileComposite.setLayoutData(gd);

		// Blank cell in the first column of row one; the list takes the second column, so the five
		// buttons below stack in column one beside it.
		new Label(fileComposite, SWT.LEFT);
		_fileList = new List(fileComposite, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		// Seven rows cover the blank label row, the five button rows and one spare row.
		gd.verticalSpan = 7;
		_fileList.setLayoutData(gd);

		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		// Replaces the layout data set on this composite above, so it no longer grabs or fills
		// vertical space.
		fileComposite.setLayoutData(gd);
		Button deliverableButton = new Button(fileComposite, SWT.PUSH);
		deliverableButton.setText(Messages.getString("FileSelectionPage.2")); //$NON-NLS-1$
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		deliverableButton.setLayoutData(gd);
		deliverableButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fileSelected("deliverable"); //$NON-NLS-1$
			}
		});
		Button documentButton = new Button(fileComposite, SWT.PUSH);
		documentButton.setText(Messages.getString("FileSelectionPage.4")); //$NON-NLS-1$
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		documentButton.setLayoutData(gd);
		documentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fileSelected("documentation"); //$NON-NLS-1$
			}
		});
		Button testResultsButton = new Button(fileComposite, SWT.PUSH);
		testResultsButton.setText(Messages.getString("FileSelectionPage.6")); //$NON-NLS-1$
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		testResultsButton.setLayoutData(gd);
		testResultsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fileSelected("testresults"); //$NON-NLS-1$
			}
		});
		Button removeSelectedButton = new Button(fileComposite, SWT.PUSH);
		removeSelectedButton.setText(Messages.getString("FileSelectionPage.8")); //$NON-NLS-1$
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		removeSelectedButton.setLayoutData(gd);
		removeSelectedButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				_fileList.remove(_fileList.getSelectionIndices());
				// Drops map keys whose entry no longer appears in the list; if a duplicate entry
				// is still listed, its key stays.
				_fileMap.keySet().retainAll(Arrays.asList(_fileList.getItems()));
				validatePage();
			}
		});

		Button removeAllButton = new Button(fileComposite, SWT.PUSH);
		removeAllButton.setText(Messages.getString("FileSelectionPage.9")); //$NON-NLS-1$
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		removeAllButton.setLayoutData(gd);
		removeAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				_fileList.removeAll();
				_fileMap.clear();
				validatePage();
			}
		});

		// The name field is created by the composite, so focus can only be set after its
		// createControl.
		_archiveNameComposite.getNameTextControl().setFocus();

		// The page starts incomplete; only validatePage can make it complete.
		setPageComplete(false);

		setControl(content);
	}

	/**
	 * Get the files to be deployed.
	 * 
	 * @return String[]
	 */
	public String[] getFiles() {
		// Returns display entries such as "documentation/a.txt", not paths; resolve them through
		// getFileMap.
		return _fileList.getItems();
	}

	/**
	 * Given the input name, it gets returned the actual path name
	 * 
	 * @return HashMap
	 */
	public HashMap getFileMap() {
		// Returns the map the page itself edits, so later additions and removals show through it.
		return _fileMap;
	}

	/**
	 * Asks user to select the file.
	 * 
	 * @param fileType
	 */
	private void fileSelected(String fileType) {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
		fileDialog.open();
		// File names come back relative to the dialog's filter path, so each full path is rebuilt
		// by joining them.
		String[] files = fileDialog.getFileNames();
		for (int x = 0; x < files.length; x++) {
			String actualPath = fileDialog.getFilterPath() + File.separatorChar + files[x];
			actualPath.indexOf(File.separator);
			// With filter path "/tmp/docs", name "a.txt" and type "documentation" on a '/' system,
			// the entry is "documentation/a.txt" and the map value is "/tmp/docs/a.txt".
			String newPath = File.separatorChar + files[x];
			// to put the file in a list
			_fileList.add(fileType + newPath);
			// to display the file name to user and also to get the actual path
			// name to deploy this
			_fileMap.put(fileType + newPath, actualPath);
		}
		// Revalidates so the page can become complete once files exist.
		validatePage();
	}

	/**
	 * Get the archive file name (the name given by the user).
	 * 
	 * @return String
	 */
	public String getArchiveName() {
		return _fileName;
	}

	/**
	 * Validate the page inputs.
	 */
	public void validatePage() {
		String errMsg = null;
		// Reads the name afresh each time, so edits in the name field are picked up here.
		_fileName = _archiveNameComposite.getArchiveName();

		// Checks run in order and the first failure wins; an empty name is reported even when no
		// files are listed.
		if (StringUtil.isEmpty(_fileName)) {
			errMsg = Messages.getString("archive-name-required-error-msg");
		} else if (_fileName.contains(" ")) {
			errMsg = Messages.getString("archive-name-has-blanks-error-msg");
		} else if (!FileUtil.isPathValid(_fileName)) {
			errMsg = Messages.getString("invalid-archive-name-error-msg");
		} else if (getFiles().length == 0) {
			errMsg = Messages.getString("no-files-selected-error-msg");
		}
		setErrorMessage(errMsg);
		// The page is complete only when every check passed and no error message is set.
		setPageComplete(errMsg == null);
	}
}
