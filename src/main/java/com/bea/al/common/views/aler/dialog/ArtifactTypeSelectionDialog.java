/*
 * Builds a resizable checklist dialog of artifact type names. The constructor merges the type
 * names saved in the download preferences with the caller's names into one sorted set, which
 * becomes the table input, and keeps the caller's list as the initial checked state. addTypedType
 * adds names to that same set while the dialog is open. okPressed then replaces the kept list with
 * the checked names before the dialog closes. getFilteredArtifacts returns that result.
 */
package com.bea.al.common.views.aler.dialog;

import com.bea.al.common.util.AlCommonHelpConstants;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Lets the user check the artifact types to download. The list offers the types saved in the
 * download preferences plus the types passed in (which start checked); further type names can be
 * typed in and added. On OK, getFilteredArtifacts() returns the checked types; an empty list means
 * no type filter.
 */
public class ArtifactTypeSelectionDialog extends Dialog
{
    /**
     * Supplies the title, the two label texts and the Add button text.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(ArtifactTypeSelectionDialog.class);

    /**
     * Sorted, without duplicates: the table's input.
     */
    private final Set<String> _knownTypes = new TreeSet<String>();

    /**
     * A copy of the caller's list until OK, then a new list of the checked names.
     */
    private List<String> _filteredArtifacts;

    private CheckboxTableViewer _typesViewer;

    private Text _newTypeText;

    public ArtifactTypeSelectionDialog(List<String> currentlyFilteredArtifactTypes)
    {
        super(Display.getDefault().getActiveShell());
        _filteredArtifacts = new ArrayList<String>();
        // A null list from the caller gives an empty list, so nothing starts checked.
        if (currentlyFilteredArtifactTypes != null)
        {
            _filteredArtifacts.addAll(currentlyFilteredArtifactTypes);
        }
        String[] savedTypes = AlerPreferences.get().getDownloadMetadata().getDesiredTypes();
        if (savedTypes != null)
        {
            _knownTypes.addAll(Arrays.asList(savedTypes));
        }
        // The caller's names are added to the rows because setCheckedElements can only check names
        // present in the table. For example, saved ["wsdl","xsd"] and passed ["xsd"] give the rows
        // wsdl and xsd, with xsd checked and no duplicate.
        _knownTypes.addAll(_filteredArtifacts);
    }

    /**
     * The types checked when OK was pressed; before that, the list passed to the constructor.
     */
    public List<String> getFilteredArtifacts()
    {
        return _filteredArtifacts;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(_resourceLoader.resource("title"));
    }

    @Override
    protected boolean isResizable()
    {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite,
                AlCommonHelpConstants.ALER_FILTER_ARTIFACTS_DIALOG_HELP_ID);

        Composite contents = new Composite(composite, SWT.NONE);
        contents.setLayout(new GridLayout(2, false));
        contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label prompt = new Label(contents, SWT.NONE);
        prompt.setText(_resourceLoader.resource("types-label"));
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        prompt.setLayoutData(gd);

        _typesViewer = CheckboxTableViewer.newCheckList(contents, SWT.BORDER | SWT.V_SCROLL);
        _typesViewer.setContentProvider(new ArrayContentProvider());
        _typesViewer.setLabelProvider(new LabelProvider());
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        // The table is sized to about 10 rows of text and 50 characters wide.
        gd.heightHint = convertHeightInCharsToPixels(10);
        gd.widthHint = convertWidthInCharsToPixels(50);
        _typesViewer.getTable().setLayoutData(gd);
        // The viewer uses the set itself as input, so names added later show up after a refresh.
        _typesViewer.setInput(_knownTypes);
        _typesViewer.setCheckedElements(_filteredArtifacts.toArray());

        Label newTypeLabel = new Label(contents, SWT.NONE);
        newTypeLabel.setText(_resourceLoader.resource("new-type-label"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        newTypeLabel.setLayoutData(gd);

        _newTypeText = new Text(contents, SWT.BORDER | SWT.SINGLE);
        _newTypeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button addButton = new Button(contents, SWT.PUSH);
        addButton.setText(_resourceLoader.resource("add-type-button"));
        addButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                addTypedType();
            }
        });

        applyDialogFont(composite);
        return composite;
    }

    /**
     * Adds the typed name to the list, checked, and clears the field. Blank input is ignored.
     */
    private void addTypedType()
    {
        String type = _newTypeText.getText().trim();
        if (type.length() == 0)
        {
            return;
        }
        // Checks are taken before the refresh and set again after it, then the new name is checked
        // as well; a name already in the set is only checked.
        Object[] checked = _typesViewer.getCheckedElements();
        _knownTypes.add(type);
        _typesViewer.refresh();
        _typesViewer.setCheckedElements(checked);
        _typesViewer.setChecked(type, true);
        _newTypeText.setText("");
    }

    @Override
    protected void okPressed()
    {
        // The order follows the table rows, which are sorted: a caller's ["xsd","wsdl"] comes back
        // as ["wsdl","xsd"].
        List<String> checked = new ArrayList<String>();
        for (Object o : _typesViewer.getCheckedElements())
        {
            checked.add((String) o);
        }
        // The checks are read before super.okPressed() closes the dialog and disposes the table.
        _filteredArtifacts = checked;
        super.okPressed();
    }
}
