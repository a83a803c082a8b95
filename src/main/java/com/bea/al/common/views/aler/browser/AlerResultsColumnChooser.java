/*
 * Runs the modal dialog that lets the user choose which result-table columns are shown and in what
 * order. It holds an AlerResultsColumns model built from the stored preferences, and two JFace
 * list viewers display that model's available and shown lists directly. The add, remove and move
 * buttons each change the model, then call reloadFromModel to rebuild both lists and put the
 * selection back. enableFields runs on every selection change to switch the buttons on or off. The
 * model is written to preferences only when OK is pressed.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.views.aler.browser.AlerResultsColumns.AlerResultColumn;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog box structured for selection of columns using Lists to represent the
 * fields in the Aler results table.
 */
public class AlerResultsColumnChooser extends Dialog {

	/**
	 * Supplies the localized title, label and button text from resource keys.
	 */
	private static final ResourceLoader _resourceLoader = new ResourceLoader(
			AlerResultsColumnChooser.class);

	private ListViewer _availableList;
	private ListViewer _shownList;

	/**
	 * Created fresh for each dialog from the stored preferences, so edits touch only this copy
	 * until okPressed saves it; closing any other way leaves the preferences unchanged.
	 */
	private AlerResultsColumns _resultColumns = new AlerResultsColumns();

	private Button _addBtn;
	private Button _removeBtn;
	private Button _moveUpBtn;
	private Button _moveDownBtn;

	public AlerResultsColumnChooser(Shell parent) {
		super(parent);
	}

	protected void configureShell(Shell newShell) {
		newShell.setText(_resourceLoader.resource("dlg_title")); //$NON-NLS-1$
		super.configureShell(newShell);
	}

	/**
	 * Lays out a three-column grid. Row one holds the two list headings with a blank middle cell.
	 * Row two holds the available list, a column with the add and remove buttons, and the shown
	 * list. Row three holds two blank cells, then the move buttons, which therefore sit under the
	 * shown list.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite dialogComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.numColumns = 3;
		dialogComposite.setLayout(layout);
		dialogComposite.setFont(parent.getFont());

		Label availAndShownLabel = new Label(dialogComposite, SWT.NONE);
		availAndShownLabel.setText(_resourceLoader.resource("available_fields")); //$NON-NLS-1$

		// This blank label fills the middle cell so the "shown" heading lands in the third column,
		// above the shown list.
		availAndShownLabel = new Label(dialogComposite, SWT.NONE);
		availAndShownLabel.setText(""); //$NON-NLS-1$

		availAndShownLabel = new Label(dialogComposite, SWT.NONE);
		availAndShownLabel.setText(_resourceLoader.resource("shown_fields")); //$NON-NLS-1$

		_availableList = new ListViewer(dialogComposite);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		gd.widthHint = 150;
		_availableList.getList().setLayoutData(gd);
		_availableList.setLabelProvider(new ResultColumnLabelProvider());
		_availableList.setContentProvider(new ArrayContentProvider());
		// The input is the model's live list, so a model change appears only after the input is
		// set again in reloadFromModel.
		_availableList.setInput(_resultColumns.getAvailableColumns());
		_availableList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent se) {
				enableFields();
			}
		});

		Composite c = new Composite(dialogComposite, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 120;
		c.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 5;
		layout.marginHeight = 25;
		layout.verticalSpacing = 20;
		c.setLayout(layout);

		_addBtn = new Button(c, SWT.PUSH);
		_addBtn.setText(_resourceLoader.resource("add_button_txt")); //$NON-NLS-1$
		_addBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		_addBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				addColumns();
			}
		});

		_removeBtn = new Button(c, SWT.PUSH);
		_removeBtn.setText(_resourceLoader.resource("remove_button_txt")); //$NON-NLS-1$
		_removeBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		_removeBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				removeColumns();
			}
		});

		_shownList = new ListViewer(dialogComposite);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 150;
		_shownList.getList().setLayoutData(gd);
		_shownList.setLabelProvider(new ResultColumnLabelProvider());
		_shownList.setContentProvider(new ArrayContentProvider());
		_shownList.setInput(_resultColumns.getShownColumns());
		_shownList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent se) {
				enableFields();
			}
		});

		// These two blank cells push the move-button composite into the third column.
		availAndShownLabel = new Label(dialogComposite, SWT.NONE);
		availAndShownLabel.setText(""); //$NON-NLS-1$

		availAndShownLabel = new Label(dialogComposite, SWT.NONE);
		availAndShownLabel.setText(""); //$NON-NLS-1$

		c = new Composite(dialogComposite, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		c.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 12;
		layout.marginHeight = 2;
		layout.horizontalSpacing = 8;
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		c.setLayout(layout);

		_moveUpBtn = new Button(c, SWT.PUSH);
		_moveUpBtn.setText(_resourceLoader.resource("moveup_button_txt")); //$NON-NLS-1$
		_moveUpBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		_moveUpBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveSelectedColumnsUp();
			}
		});

		_moveDownBtn = new Button(c, SWT.PUSH);
		_moveDownBtn.setText(_resourceLoader.resource("movedown_button_txt")); //$NON-NLS-1$
		_moveDownBtn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		_moveDownBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveSelectedColumnsDown();
			}
		});

		applyDialogFont(dialogComposite);

		// Nothing is selected yet, so this first call leaves all four buttons disabled when the
		// dialog opens.
		enableFields();

		return dialogComposite;
	}

	/**
	 * Persists the shown columns in their current order before closing; the cancel path never
	 * reaches saveChanges.
	 */
	protected void okPressed() {
		// save changes to preference store
		_resultColumns.saveChanges();
		close();
	}

	/**
	 * The top row of the shown list is treated as fixed. Remove is disabled when nothing or only
	 * row 0 is selected. Move-down is disabled when only row 0 or the last row is selected.
	 * Move-up is disabled when only row 0 or row 1 is selected, because nothing may move into slot
	 * 0. For example, with 4 shown rows and only row 3 selected, remove and move-up are enabled
	 * but move-down is not. Any multi-row selection enables all three, and the model then skips
	 * the rows that cannot move.
	 */
	private void enableFields() {
		// determine if the 'add' button should be enabled
		if (_availableList.getSelection().isEmpty()) {
			_addBtn.setEnabled(false);
		} else {
			_addBtn.setEnabled(true);
		}

		// determine if the 'remove' button should be enabled
		int[] selections = _shownList.getList().getSelectionIndices();
		if ((selections.length == 0)
				|| ((selections.length == 1) && (selections[0] == 0))) {
			_removeBtn.setEnabled(false);
		} else {
			_removeBtn.setEnabled(true);
		}

		// determine if the 'moveDown' button should be enabled
		if ((selections.length == 0)
				|| ((selections.length == 1) && ((selections[0] == 0) || (selections[0] == _shownList
						.getList().getItemCount() - 1)))) {
			_moveDownBtn.setEnabled(false);
		} else {
			_moveDownBtn.setEnabled(true);
		}

		// determine if the 'moveUp' button should be enabled
		if ((selections.length == 0)
				|| ((selections.length == 1) && ((selections[0] == 1) || (selections[0] == 0)))) {
			_moveUpBtn.setEnabled(false);
		} else {
			_moveUpBtn.setEnabled(true);
		}
	}

	/**
	 * Moves each selected available column to the end of the shown list, rebuilds both lists, then
	 * selects the same column objects in the shown list so they stay highlighted. This works
	 * because the selection holds the very instances the model stores, and columns compare by
	 * identity.
	 */
	private void addColumns() {
		ISelection sel = _availableList.getSelection();
		if (sel instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection) sel;
			Object[] sels = ss.toArray();
			for (Object obj : sels) {
				assert obj instanceof AlerResultColumn;
				_resultColumns.addColumn((AlerResultColumn) obj);
			}

			reloadFromModel();
			_shownList.setSelection(sel);
		}
	}

	/**
	 * The model quietly keeps the ASSET column shown. The selection is then reapplied to the
	 * available list, where the moved columns now appear.
	 */
	private void removeColumns() {
		ISelection sel = _shownList.getSelection();
		if (sel instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection) sel;
			Object[] sels = ss.toArray();
			for (Object obj : sels) {
				assert obj instanceof AlerResultColumn;
				_resultColumns.removeColumn((AlerResultColumn) obj);
			}

			// reload the Lists - important!
			reloadFromModel();
			_availableList.setSelection(sel);
		}
	}

	/**
	 * Walks the selection forward so each column swaps with the row above it. With rows 2 and 3
	 * selected in list order, row 2 moves to 1 and then row 3 moves to 2, so the two keep their
	 * relative order.
	 */
	private void moveSelectedColumnsUp() {
		ISelection sel = _shownList.getSelection();
		if (sel instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection) sel;
			Object[] sels = ss.toArray();
			for (int c = 0; c < sels.length; c++) {
				assert sels[c] instanceof AlerResultColumn;
				_resultColumns.moveUpColumn((AlerResultColumn) sels[c]);
			}
		}

		reloadFromModel();
		_shownList.setSelection(sel);
	}

	private void moveSelectedColumnsDown() {
		ISelection sel = _shownList.getSelection();
		if (sel instanceof StructuredSelection) {
			StructuredSelection ss = (StructuredSelection) sel;
			Object[] sels = ss.toArray();
			// Walks the selection backward so the lower column moves first. With rows 2 and 3 of 5
			// selected, row 3 goes to 4 and then row 2 goes to 3. Walking forward would swap the
			// two with each other and then swap them back, so nothing would move.
			for (int c = sels.length - 1; c >= 0; c--) {
				assert sels[c] instanceof AlerResultColumn;
				_resultColumns.moveDownColumn((AlerResultColumn) sels[c]);
			}
		}

		reloadFromModel();
		_shownList.setSelection(sel);

	}

	/**
	 * Clears the widget items, then sets the same model lists as input again so both viewers
	 * rebuild their rows from the lists' current contents.
	 */
	private void reloadFromModel() {
		_availableList.getList().removeAll();
		_shownList.getList().removeAll();
		_availableList.setInput(_resultColumns.getAvailableColumns());
		_shownList.setInput(_resultColumns.getShownColumns());
	}

	/**
	 * Shows each column by its name, which is the localized label string.
	 */
	private class ResultColumnLabelProvider extends LabelProvider {
		public String getText(Object el) {
			assert el instanceof AlerResultColumn;
			return ((AlerResultColumn) el).getName();
		}
	}

}
