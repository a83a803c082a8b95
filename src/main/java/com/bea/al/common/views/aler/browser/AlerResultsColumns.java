/*
 * Keeps the result-table columns in two lists: shown, in display order, and available, for the
 * rest. The shown list is seeded from the label list in the preference store, and the available
 * list holds every standard label missing from it. The chooser dialog moves columns between and
 * within these lists through addColumn, removeColumn and the move methods; these keep the ASSET
 * column shown and the top slot fixed. saveChanges writes the shown labels back in order. Columns
 * are identified by their localized label strings, which are both displayed and persisted.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.preferences.AquaLogicSuitePreferenceInitializer;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlerResultsColumns {
	public static final ResourceLoader _resourceLoader = new ResourceLoader(
			AlerResultsColumns.class);

	/**
	 * Each value is localized text. It is used as the column heading and also as the identifier
	 * stored in preferences, so a stored label matches only if it equals the current resource text
	 * exactly.
	 */
	public static final String ASSET_COLUMN = _resourceLoader
			.resource("asset_label"); //$NON-NLS-1$
	public static final String MODEL_COLUMN = _resourceLoader
			.resource("model_label"); //$NON-NLS-1$
	public static final String NAMESPACE_COLUMN = _resourceLoader
			.resource("namespace_label"); //$NON-NLS-1$
	public static final String TYPE_COLUMN = _resourceLoader
			.resource("type_label"); //$NON-NLS-1$
	public static final String STATUS_COLUMN = _resourceLoader
			.resource("status_label"); //$NON-NLS-1$
	public static final String PRODUCT_COLUMN = _resourceLoader
			.resource("product_label"); //$NON-NLS-1$
	public static final String ARTIFACTS_COLUMN = _resourceLoader
			.resource("artifacts_label"); //$NON-NLS-1$

	/**
	 * The dialog uses these two lists directly as viewer input, so every change below shows up
	 * there after a reload.
	 */
	private List<AlerResultColumn> _availableColumns = new ArrayList<AlerResultColumn>();
	private List<AlerResultColumn> _shownColumns = new ArrayList<AlerResultColumn>();

	/**
	 * Example: if the stored labels are ASSET_COLUMN and TYPE_COLUMN, shown holds those two in
	 * that order, and available holds the other five in getAllColumnLabels order.
	 */
	public AlerResultsColumns() {
		List<String> shownColumnLabels = AquaLogicSuitePreferenceInitializer
				.getInstance().getShownColumnLabels();

		for (String colLabel : shownColumnLabels) {
			AlerResultColumn col = new AlerResultColumn(colLabel);
			_shownColumns.add(col);
		}

		List<String> allColLabels = getAllColumnLabels();
		for (String colLabel : allColLabels) {
			if (!shownColumnLabels.contains(colLabel)) {
				_availableColumns.add(new AlerResultColumn(colLabel));
			}
		}
	}

	/**
	 * Returns a List<String> containing the standard column labels for use in
	 * the Results Table column header.
	 */
	public static List<String> getAllColumnLabels() {
		// Builds a new list on each call. Its fixed order sets the order of the available list at
		// construction.
		ArrayList<String> l = new ArrayList<String>();
		l.add(ASSET_COLUMN);
		l.add(MODEL_COLUMN);
		l.add(NAMESPACE_COLUMN);
		l.add(TYPE_COLUMN);
		l.add(STATUS_COLUMN);
		l.add(PRODUCT_COLUMN);
		l.add(ARTIFACTS_COLUMN);
		return l;
	}

	public List<AlerResultColumn> getAvailableColumns() {
		return _availableColumns;
	}

	public List<AlerResultColumn> getShownColumns() {
		return _shownColumns;
	}

	/**
	 * Adds a field to the list of shown fields.
	 */
	public void addColumn(AlerResultColumn col) {
		// The column is appended at the end of the shown list. Removal matches by identity because
		// AlerResultColumn does not override equals.
		_availableColumns.remove(col);
		_shownColumns.add(col);
	}

	/**
	 * Removes the given field from the list of shown fields.
	 */
	public void removeColumn(AlerResultColumn col) {
		// the ASSET column is *always* required
		if (!col.getName().equals(ASSET_COLUMN)) {
			_availableColumns.add(col);
			_shownColumns.remove(col);
		}
	}

	public void moveUpColumn(AlerResultColumn col) {
		// Requiring index > 1 leaves row 1 in place, since nothing moves into slot 0, and also
		// covers a column not found (-1). Example: index 3 swaps with 2, while index 1 stays put.
		int index = _shownColumns.indexOf(col);
		if (index > 1) {
			Collections.swap(_shownColumns, index, index - 1);
		}
	}

	public void moveDownColumn(AlerResultColumn col) {
		// Requiring index > 0 keeps slot 0 fixed and skips a missing column; the upper bound keeps
		// the last row put. Example: with size 4, index 2 moves to 3, and index 3 stays.
		int index = _shownColumns.indexOf(col);
		if ((index > 0) && (index < _shownColumns.size() - 1)) {
			Collections.swap(_shownColumns, index, index + 1);
		}
	}

	/**
	 * Saves the new column configuration into the Preference Store.
	 */
	public void saveChanges() {
		// Collects the shown names in display order, which become the stored labels read back by
		// the constructor.
		ArrayList<String> l = new ArrayList<String>();
		for (AlerResultColumn col : _shownColumns) {
			l.add(col.getName());
		}
		AquaLogicSuitePreferenceInitializer.getInstance().setShownColumnLabels(
				l);
	}

	/**
	 * Represents a column in the Results Table column header.
	 */
	public class AlerResultColumn {

		/**
		 * The name is the only field that the code above reads.
		 */
		private String _name;
		/**
		 * These two fields are set only by the three-argument constructor and by their setters.
		 */
		@SuppressWarnings("unused")
		private boolean _visible;
		@SuppressWarnings("unused")
		private int _order;

		public AlerResultColumn(String name) {
			_name = name;
		}

		public AlerResultColumn(String name, boolean visible, int order) {
			_name = name;
			_visible = visible;
			_order = order;
		}

		public String getName() {
			return _name;
		}

		@SuppressWarnings("unused")
		public void setName(String name) {
			_name = name;
		}

		@SuppressWarnings("unused")
		public boolean isVisible() {
			return _visible;
		}

		@SuppressWarnings("unused")
		public void setVisible(boolean visible) {
			_visible = visible;
		}

		@SuppressWarnings("unused")
		public int getOrder() {
			return _order;
		}

		@SuppressWarnings("unused")
		public void setOrder(int order) {
			_order = order;
		}
	}
}
