/*
 * Builds and runs an editable JFace table of query filter rows, each with a field, an operator and
 * a value, plus add-row and remove-row buttons. It turns the rows into QueryCriteriaTerm objects.
 * buildTableViewer must run first: it creates the buttons, the columns and, through
 * configureFilterCriteriaViewer, the cell editors, cell modifier and key listeners that every
 * later method uses. Each TableItem carries a QueryFilterItem as its data. Edits flow through
 * DestinationCellModifier.modify into that item, and validateAllCriteria then tells the search
 * pane whether every row has a field and an operator. The single operator combo is shared by all
 * rows and is refilled from the row's field whenever it gains focus or a new field is chosen.
 */
package com.bea.al.common.views.aler.browser;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.repmodel.query.QueryCriteriaBuilder;
import com.bea.sync.repmodel.query.QueryCriteriaTerm;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Holds all widget state in fields that buildTableViewer creates, so setWidgetData,
 * clearAllQueryCriteria and getQueryCriteriaTerms must not be called before it.
 */
public class QueryFilterTablePane
{
    public QueryFilterTablePane( AlerBrowserSearchPane searchPane )
    {
        // The search pane receives every validity report from validateAllCriteria, so it is
        // required; the assert only checks this when assertions are enabled.
        assert searchPane != null;
        _searchPane = searchPane;
    }

    
    /**
     * Releases nothing: the buttons and table are children of the composites passed to
     * buildTableViewer, and SWT disposes them with their parents.
     */
    public void dispose()
    {
    }

    /**
     * Creates the two buttons in toolbar and the four-column table in composite, then wires the
     * editors. It returns the viewer so the caller can keep or lay it out. It should be called
     * once, because every call creates new widgets and overwrites the fields.
     */
    public TableViewer buildTableViewer( Composite toolbar, Composite composite )
    {
        // Create the Add Row Button
        _addNewRowButton = new Button( toolbar, SWT.PUSH );
        GridData gd = new GridData();
        _addNewRowButton.setLayoutData( gd );
        _addNewRowButton.setImage( AlCommonPlugin.Images.ALER_ADD_ROW_ICON.getImage() );
        _addNewRowButton.setToolTipText( _resourceLoader.resource( "add-row" ) );
        _addNewRowButton.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                addNewQueryFilter();
            }
        } );

        // Create the Remove Row Button
        _removeRowButton = new Button( toolbar, SWT.PUSH );
        gd = new GridData();
        _removeRowButton.setLayoutData( gd );
        _removeRowButton.setImage( AlCommonPlugin.Images.ALER_REMOVE_ROW_ICON.getImage() );
        _removeRowButton.setToolTipText( _resourceLoader.resource( "remove-row" ) );
        _removeRowButton.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
                deleteNewQueryFilter();
            }
        } );
        // Nothing is selected yet, so removal starts disabled; setButtonState enables it once the
        // selection listener sees a selected row.
        _removeRowButton.setEnabled( false );
        
        // Build the table viewer for the filter criteria table
        _filterCriteriaTableViewer = new TableViewer( composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL
            | SWT.V_SCROLL );
        // Columns must be created in the order given by the FILTER_CRITERIA_*_COLUMN indices 0 to
        // 3 and the property array in configureFilterCriteriaViewer. This first, header-less
        // 24-pixel column only shows the validity icon.
        TableColumn tc = new TableColumn( _filterCriteriaTableViewer.getTable(), SWT.NONE );
        tc.setWidth( 24 );
        tc = new TableColumn( _filterCriteriaTableViewer.getTable(), SWT.NONE );
        tc.setText( FILTER_CRITERIA_FIELD_COLUMN_HEADER );
        tc.setWidth( 90 );
        tc = new TableColumn( _filterCriteriaTableViewer.getTable(), SWT.NONE );
        tc.setText( FILTER_CRITERIA_OPERATOR_COLUMN_HEADER );
        tc.setWidth( 90 );
        tc = new TableColumn( _filterCriteriaTableViewer.getTable(), SWT.NONE );
        tc.setText( FILTER_CRITERIA_VALUE_COLUMN_HEADER );
        tc.setWidth( 90 );

        // Set the selection listener
        _filterCriteriaTableViewer.getTable().setHeaderVisible( true );
        _filterCriteriaTableViewer.getTable().setLinesVisible( true );
        // Keeps the remove button enabled exactly while a row is selected.
        _filterCriteriaTableViewer.addSelectionChangedListener( new ISelectionChangedListener()
        {
            public void selectionChanged( SelectionChangedEvent e )
            {
                setButtonState();
            }
        } );
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = GridData.FILL;
        _filterCriteriaTableViewer.getTable().setLayoutData( gd );
        // The cell editors exist only after this call, and setWidgetData reads _fieldCellEditor.
        configureFilterCriteriaViewer();

        return _filterCriteriaTableViewer;
    }

  
    /**
     * When the connection is Connected, enables the table and add button, fills the field combo,
     * and re-reports validity. Any other status disables the table and both buttons, so no row can
     * be added or removed.
     */
    public void setWidgetData( AlerPreferences.AlerConnectionConfiguration config )
    {
        assert _filterCriteriaTableViewer != null;
        if( config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected )
        {
            _filterCriteriaTableViewer.getTable().setEnabled( true );
            _addNewRowButton.setEnabled( true );

            // Initialize the field combo box with values if that hasn't been done yet
            CCombo combo = (CCombo) _fieldCellEditor.getControl();
            // Fills the combo only while it is empty, so repeated connects don't duplicate
            // entries. The items then stay fixed, which DestinationCellModifier relies on to map a
            // row's field name to a combo index.
            if( combo.getItemCount() == 0 )
            {
                Set<QueryCriteriaTerm.Key> sortedKeys = getSortedKeys();
                for (QueryCriteriaTerm.Key key : sortedKeys)
                {
                    combo.add( key.getDisplayName() );
                }
            }
            // Existing rows may already be invalid, so the search pane is told again; with no rows
            // it is told the criteria are valid.
            validateAllCriteria();
        }
        else
        {
            _filterCriteriaTableViewer.getTable().setEnabled( false );
            _removeRowButton.setEnabled( false );
            _addNewRowButton.setEnabled( false );
        }
    }
    
  
    /**
     * Removing the TableItems also drops the QueryFilterItems stored in them. With the table
     * empty, validateAllCriteria reports the criteria as valid.
     */
    public void clearAllQueryCriteria()
    {
        Table table = _filterCriteriaTableViewer.getTable();
        table.removeAll();
        table.redraw();
        _removeRowButton.setEnabled( false );
        validateAllCriteria();
    }
    

    /**
     * Expects every row to be valid, that is, the search pane has just been told so. Each row's
     * field name is mapped back to its key, and its operator name is matched exactly against that
     * key's supported operators. An empty table gives an empty list.
     */
    public List<QueryCriteriaTerm> getQueryCriteriaTerms()
    {
        // Walk the table, converting each row into a valid query criteria term used by the AquaLogic Enterprise
        // Registry API
        List<QueryCriteriaTerm> qcTerms = new ArrayList<QueryCriteriaTerm>();
        for (TableItem item : _filterCriteriaTableViewer.getTable().getItems())
        {
            Object data = item.getData();
            assert data instanceof QueryFilterItem;
            QueryFilterItem qfi = (QueryFilterItem) data;
            assert qfi.isValid();
            QueryCriteriaTerm.Key key = findKey( qfi.getField() );
            QueryCriteriaTerm.Operator op = null;
            // Operator names must match exactly, so the row must hold a name taken from the same
            // getSupportedOperators list that filled the operator combo.
            for (QueryCriteriaTerm.Operator o : QueryCriteriaBuilder.getSupportedOperators( key ))
            if( o.getDisplayName().equals( qfi.getOperator() ))
            {
                op = o;
                break;
            }
            assert op != null : "Expected to find the operator " + qfi.getOperator() + " as a valid operator for field " + key;
            // Only the value is trimmed; the field and operator come from the combo lists and
            // already match their display names.
            qcTerms.add( QueryCriteriaTerm.Factory.newInstance( key, op, qfi.getValue().trim() ));
        }
        return qcTerms;
    }

  
    /**
     * Produces the field combo entries ordered by display name. Because the TreeSet orders by
     * display name alone, two keys with the same display name count as equal, and only the first
     * one added is kept.
     */
    private Set<QueryCriteriaTerm.Key> getSortedKeys()
    {
        // Sort the keys by display name, leaving out the following fields
        Set<QueryCriteriaTerm.Key> sortedSet = new TreeSet<QueryCriteriaTerm.Key>( new Comparator<QueryCriteriaTerm.Key>()
        {
            public int compare( QueryCriteriaTerm.Key o1, QueryCriteriaTerm.Key o2 ){
                assert o1 != null;
                assert o2 != null;
                return o1.getDisplayName().compareTo( o2.getDisplayName() );
            }
        } );
        for (QueryCriteriaTerm.Key key : QueryCriteriaTerm.Key.values())
        {
            // These three keys are never offered in the field combo, so users cannot build filter
            // rows on them.
            if( key == QueryCriteriaTerm.Key.ACTIVE_STATUS || key == QueryCriteriaTerm.Key.ASSET_TYPE
                || key == QueryCriteriaTerm.Key.REGISTRATION_STATUS )
            {
                continue;
            }
            sortedSet.add( key );
        }

        return sortedSet;
    }

  
    /**
     * Reverse lookup from the display text stored in a row to its key. The first key in values()
     * order with an equal display name wins. It returns null when nothing matches and assertions
     * are disabled.
     */
    private QueryCriteriaTerm.Key findKey( String displayName )
    {
        for (QueryCriteriaTerm.Key key : QueryCriteriaTerm.Key.values())
        {
            if( key.getDisplayName().equals( displayName ))
            {
                return key;
            }
        }
        assert false : "Unable to locate a field whose display name is: " + displayName;
        return null;
    }

    
    private void setButtonState()
    {
        Table table = _filterCriteriaTableViewer.getTable();
        // getSelectionIndex is -1 when no row is selected, which disables the remove button.
        _removeRowButton.setEnabled( table.getSelectionIndex() > -1 );
    }

    
    /**
     * Configures properties, editors, modifier and listeners for the four columns. The field,
     * operator and value properties reuse the localized header strings, so the property
     * comparisons in DestinationCellModifier depend on those same strings. The error column uses a
     * fixed property that must differ from all three headers.
     */
    private void configureFilterCriteriaViewer()
    {
        // Set the column properties
        _filterCriteriaTableViewer.setColumnProperties(
            new String[] { FILTER_CRITERIA_ERROR_PROPERTY, FILTER_CRITERIA_FIELD_COLUMN_HEADER, 
                FILTER_CRITERIA_OPERATOR_COLUMN_HEADER, FILTER_CRITERIA_VALUE_COLUMN_HEADER } );

        // Create the cell editors for the table rows
        Table table = _filterCriteriaTableViewer.getTable();
        _criterionErrorCellViewer = new TextCellEditor( table );
        // Both combos start empty. setWidgetData fills the field combo, and the operator combo is
        // refilled for each row by newFieldTypeSelected and its focus listener. SWT.READ_ONLY
        // stops users from typing names that are not in the list.
        _fieldCellEditor = new ComboBoxCellEditor( table, new String[] {}, SWT.READ_ONLY );
        _operatorCellEditor = new ComboBoxCellEditor( table, new String[] {}, SWT.READ_ONLY );
        _valueCellEditor = new TextCellEditor( table );
        // Validates on each keystroke, before the editor value is applied through modify, so the
        // search pane's validity follows the text as it is typed.
        _valueCellEditor.addListener( new ICellEditorListener()
        {
            public void applyEditorValue(){}
            public void cancelEditor(){}
            public void editorValueChanged( boolean oldValidState, boolean newValidState )
            {
                Table table = _filterCriteriaTableViewer.getTable();
                // The edited row is taken to be the selected row, since editing in this table
                // starts on the selected row.
                validateCriterionValue( table.getItem( table.getSelectionIndex() ), _valueCellEditor.getValue() );
            }
        } );
        _filterCriteriaTableViewer.setCellEditors( new CellEditor[] { _criterionErrorCellViewer, _fieldCellEditor, 
            _operatorCellEditor, _valueCellEditor } );

        // Create a cell modifier
        _filterCriteriaTableViewer.setCellModifier( new DestinationCellModifier() );

        // Add a selection listeners
        final CCombo fieldCombo = (CCombo) _fieldCellEditor.getControl();
        fieldCombo.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event ) 
            {
                // Order matters here. newFieldTypeSelected first refills the operator combo and
                // resets the row's operator to index 0, and only then does the operator editor
                // open on that list.
                newFieldTypeSelected( fieldCombo.getItem( fieldCombo.getSelectionIndex() ) );
                Table table = _filterCriteriaTableViewer.getTable();
                _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( 
                    table.getSelectionIndex() ), 
                    FILTER_CRITERIA_OPERATOR_COLUMN );
            }
        } );
        // Each editor control gets its own traverse listener that knows its column index, so Tab
        // and Shift+Tab can move between cells.
        fieldCombo.addTraverseListener( new QueryFilterTableTraverseListener( FILTER_CRITERIA_FIELD_COLUMN ) );
        final CCombo operatorCombo = (CCombo) _operatorCellEditor.getControl();
        operatorCombo.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event ) 
            {
                // Choosing an operator moves editing straight on to the value column of the same
                // row.
                Table table = _filterCriteriaTableViewer.getTable();
                _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( 
                    table.getSelectionIndex() ), 
                    FILTER_CRITERIA_VALUE_COLUMN );
            }
        } );
        operatorCombo.addFocusListener( new FocusListener()
        {
            // The combo is shared, and its items may still belong to another row's field, so they
            // are rebuilt from this row's field. If the row's operator is in the new list, it
            // stays selected; otherwise index 0 is selected. Example: supported operators A, B, C
            // with the row holding B gives selIndex 1.
            public void focusGained( FocusEvent fe )
            {
                // Update the operators based upon the field selection, keeping the row's current operator selected
                Table table = _filterCriteriaTableViewer.getTable();
                TableItem ti = table.getItem( table.getSelectionIndex() );

                assert ti.getData() instanceof QueryFilterItem;
                QueryFilterItem qfi = (QueryFilterItem) ti.getData();
                // Reads the raw fields rather than the getters; the values are the same.
                String curSelection = qfi._operator;
                operatorCombo.removeAll();
                QueryCriteriaTerm.Key key = findKey( qfi._field );
                assert key != null : "No field data match found for : " + qfi._field;
                int selIndex = 0;
                int curIndex = 0;
                for (QueryCriteriaTerm.Operator op : QueryCriteriaBuilder.getSupportedOperators( key ))
                {
                    String opName = op.getDisplayName();
                    operatorCombo.add( opName );
                    if( opName.equals( curSelection ))
                    {
                        selIndex = curIndex;
                    }
                    ++curIndex;
                }
                // select is only called when there is at least one operator to select.
                if( operatorCombo.getItemCount() > 0 )
                {
                    operatorCombo.select( selIndex );
                }
            }
            public void focusLost( FocusEvent fe ){}
        } );
        operatorCombo.addTraverseListener( new QueryFilterTableTraverseListener( FILTER_CRITERIA_OPERATOR_COLUMN ) );
        Text valueText = (Text) _valueCellEditor.getControl();
        valueText.addTraverseListener( new QueryFilterTableTraverseListener( FILTER_CRITERIA_VALUE_COLUMN ) );
    }
  
    /**
     * Stores the text typed so far in the row's item without calling modify. The visible cell text
     * therefore changes only when the editor applies its value, while the validity icon and the
     * pane report update now. A null value is stored as null.
     */
    private void validateCriterionValue( TableItem item, Object value )
    {
        Object data = item.getData();
        assert data instanceof QueryFilterItem;
        QueryFilterItem qfi = (QueryFilterItem) data;
        qfi.setValue( value == null ? null : value.toString() );
        validateCurrentCriterion( item );
        validateAllCriteria();
    }
  
    /**
     * Sets the row's icon in column 0 to the normal or error image and returns the same validity.
     * The value text plays no part: a row is valid once both field and operator are non-empty.
     */
    private boolean validateCurrentCriterion( TableItem item )
    {
        Object data = item.getData();
        assert data instanceof QueryFilterItem;
        QueryFilterItem qfi = (QueryFilterItem) data;
        item.setImage( FILTER_CRITERIA_ERROR_COLUMN, qfi.isValid() ? AlCommonPlugin.Images.ALER_QUERY_CRITERION_IMAGE.getImage() : 
            AlCommonPlugin.Images.ALER_QUERY_CRITERION_ERRROR_IMAGE.getImage() );
        return qfi.isValid();
    }
    
    /**
     * The first invalid row makes the whole set invalid, and the loop stops there. An empty table
     * counts as valid.
     */
    private void validateAllCriteria()
    {
        // Walk all of the items and check whether every one of them is valid
        boolean isValid = true;
        for (TableItem item : _filterCriteriaTableViewer.getTable().getItems())
        {
            Object data = item.getData();
            assert data instanceof QueryFilterItem;
            QueryFilterItem qfi = (QueryFilterItem) data;
            if( !qfi.isValid() )
            {
                isValid = false;
                break;
            }
        }
        
        // Report the validity of the filter criteria to the search pane
        _searchPane.setQueryCriteriaIsValid( isValid );
    }
    /**
     * Refills the operator combo with the operators supported by field and selects the first. It
     * then sets the selected row's operator to that first entry. Example: a field supporting X and
     * Y puts X and Y in the combo and gives the row operator X.
     */
    private void newFieldTypeSelected( String field )
    {
        assert field != null;

        CCombo operatorCombo = (CCombo) _operatorCellEditor.getControl();
        operatorCombo.removeAll();
        QueryCriteriaTerm.Key key = findKey( field );
        assert key != null : "No field data match found for : " + field;
        for (QueryCriteriaTerm.Operator op : QueryCriteriaBuilder.getSupportedOperators( key ))
        {
            operatorCombo.add( op.getDisplayName() );
        }
        if( operatorCombo.getItemCount() > 0 )
        {
            operatorCombo.select( 0 );
        }
        else
        {
            assert false : "Expected the key " + key.getDisplayName() + " to have at least one operator";
        }

        // Update the operator field for the current row
        Table table = _filterCriteriaTableViewer.getTable();
        // Going through the cell modifier, rather than setting the item directly, also updates the
        // row's operator text, its icon and the pane's validity. Index 0 matches the select(0)
        // above.
        _filterCriteriaTableViewer.getCellModifier().modify( table.getItem( table.getSelectionIndex() ),
            FILTER_CRITERIA_OPERATOR_COLUMN_HEADER, new Integer( 0 ));
    }

    /**
     * Appends a blank row, which starts invalid and shows the error icon, and opens the field
     * editor on it. It then loads operators for whatever the field combo shows and re-reports
     * validity, since a blank row makes the criteria invalid.
     */
    private void addNewQueryFilter()
    {
        // Add a new row onto the table and reset the editor to allow the user to select a new field for that row
        Table table = _filterCriteriaTableViewer.getTable();
        TableItem tableItem = new TableItem( table, SWT.NONE );
        QueryFilterItem qfi = new QueryFilterItem();
        tableItem.setData( qfi );
        tableItem.setImage( FILTER_CRITERIA_ERROR_COLUMN, AlCommonPlugin.Images.ALER_QUERY_CRITERION_ERRROR_IMAGE.getImage() );
        tableItem.setText( FILTER_CRITERIA_FIELD_COLUMN, qfi.getField() );
        tableItem.setText( FILTER_CRITERIA_OPERATOR_COLUMN, qfi.getOperator() );
        tableItem.setText( FILTER_CRITERIA_VALUE_COLUMN, qfi.getValue() );
        table.redraw();
        // For a row with an empty field, getValue returns index 0, so the opened field combo shows
        // its first item. The next lines read that selection.
        _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( 
            table.indexOf( tableItem ) ), FILTER_CRITERIA_FIELD_COLUMN );

        // Reset the type selected so that the field's operators can be populated
        CCombo fieldCombo = (CCombo) _fieldCellEditor.getControl();
        // Relies on setWidgetData having filled the field combo. The add button is enabled only on
        // that connected path, so the selection index is a real entry.
        newFieldTypeSelected( fieldCombo.getItem( fieldCombo.getSelectionIndex() ) );
        
        // Validate this page based upon this new criterion
        validateAllCriteria();
    }
    
    /**
     * Removes the selected row and opens the field editor on the row that now has the same index,
     * or on the previous row if the last row was removed. When the table becomes empty, no editor
     * opens.
     */
    private void deleteNewQueryFilter()
    {
        // The user is removing the selected row; remove it from the table
        Table table = _filterCriteriaTableViewer.getTable();
        int curRow = table.getSelectionIndex();
        assert curRow != -1;

        // Remove the item from the table being viewed
        table.remove( curRow );
        table.redraw();
        // Example: with 3 rows, removing index 2 leaves 2 rows, so 2 < 2 fails and row 1 is
        // edited. Removing index 0 edits the new row 0.
        if( curRow < table.getItemCount() )
        {
            // Set the focus to be the field editor for the row corresponding to the current row
            _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( curRow ), 
                FILTER_CRITERIA_FIELD_COLUMN );
        }
        else if( curRow - 1 >= 0 )
        {
            // Set the focus to be the field editor for the previous row
            _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( curRow - 1 ),
                FILTER_CRITERIA_FIELD_COLUMN );
        }

        // Removal may leave nothing selected, and the removed row may have been the only invalid
        // one, so both states are recomputed.
        setButtonState();
        validateAllCriteria();
    }

    // Destination cell editor modifier
    private class DestinationCellModifier implements ICellModifier
    {
        public DestinationCellModifier()
        {
        }
      
        /**
         * The error column is never editable and the field column always is. Operator and value
         * can be edited only after a field is chosen, so the operator combo always has a field to
         * load operators from.
         */
        public boolean canModify( Object element, String property )
        {
            // Prevent editing unless the element is a query filter item
            if( element instanceof QueryFilterItem )
            {
                // The error column is never editable
                if( property.equals( FILTER_CRITERIA_ERROR_PROPERTY ) )
                {
                    return false;
                }
                
                // Allow the field to always be selected
                if( property.equals( FILTER_CRITERIA_FIELD_COLUMN_HEADER ))
                {
                    return true;
                }
                        
                // If no field is selected, no additional column can be selected
                QueryFilterItem qfi = (QueryFilterItem) element;
                return !StringUtil.isEmpty( qfi.getField() );
            }
            else
            {
                return false;
            }
        }

        /**
         * Combo editors work with item indexes and text editors work with strings, so this turns
         * the row's stored strings into what each editor expects.
         */
        public Object getValue( Object element, String property )
        {
            // Find the property that changed and return the value that corresponds to that property for the element
            // being modified
            if( element instanceof QueryFilterItem )
            {
                QueryFilterItem qfi = (QueryFilterItem) element;
                if( property.equals( FILTER_CRITERIA_ERROR_PROPERTY ) )
                {
                    // The error column shows the text "ER" for an invalid row and nothing for a
                    // valid one.
                    return qfi.isValid() ? "" : "ER";
                }
                if( property.equals( FILTER_CRITERIA_FIELD_COLUMN_HEADER ) )
                {
                    if( StringUtil.isEmpty( qfi.getField() ) )
                    {
                        // An empty field maps to index 0, so a new row's combo shows the first
                        // sorted field.
                        return new Integer( 0 );
                    }
                    String[] items = ( (CCombo) _fieldCellEditor.getControl() ).getItems();
                    for (int i = 0; i < items.length; ++i)
                    if( items[i].equals( qfi.getField() ) )
                    {
                        return new Integer( i );
                    }
                    assert false : "Expected a match of the selected field: " + qfi.getField();
                    return new Integer( 0 );
                }
                if( property.equals( FILTER_CRITERIA_OPERATOR_COLUMN_HEADER ) )
                {
                    if( StringUtil.isEmpty( qfi.getOperator() ) )
                    {
                        return new Integer( 0 );
                    }
                    // The index is looked up in the operator combo's current items, which the
                    // focus listener has just rebuilt for this row's field.
                    String[] items = ( (CCombo) _operatorCellEditor.getControl() ).getItems();
                    for (int i = 0; i < items.length; ++i)
                    if( items[i].equals( qfi.getOperator() ) )
                    {
                        return new Integer( i );
                    }
                    assert false : "Expected a match of the selected operation: " + qfi.getOperator();
                    return new Integer( 0 );
                }
                if( property.equals( FILTER_CRITERIA_VALUE_COLUMN_HEADER ) )
                {
                    return( qfi.getValue() );
                }

                assert false;
                return null;
            }
            assert false;
            return null;
        }
    
        /**
         * JFace passes the TableItem here, not the element itself, so the QueryFilterItem is read
         * from its data. For combo columns, value is the chosen index, and -1 (no choice) is
         * stored as an empty string, which makes the row invalid.
         */
        public void modify( Object element, String property, Object value )
        {
            // Find the row and update the data based on the new value
            assert element instanceof TableItem;
            TableItem item = (TableItem) element;
            Object data = item.getData();
            assert data instanceof QueryFilterItem;
            QueryFilterItem qfi = (QueryFilterItem) data;
            if( property.equals( FILTER_CRITERIA_FIELD_COLUMN_HEADER ) )
            {
                assert value instanceof Integer;
                int cbIndex = ( (Integer) value ).intValue();
                // Example: index 2 stores the third entry of the sorted field list as the row's
                // field and shows it in column 1.
                qfi.setField( cbIndex == -1 ? "" : ( (CCombo) _fieldCellEditor.getControl() ).getItem( cbIndex ) );
                item.setText( FILTER_CRITERIA_FIELD_COLUMN, qfi.getField() );
            }
            else if( property.equals( FILTER_CRITERIA_OPERATOR_COLUMN_HEADER ) )
            {
                assert value instanceof Integer;
                int cbIndex = ( (Integer) value ).intValue();
                qfi.setOperator( cbIndex == -1 ? "" : ( (CCombo) _operatorCellEditor.getControl() )
                    .getItem( cbIndex ) );
                item.setText( FILTER_CRITERIA_OPERATOR_COLUMN, qfi.getOperator() );
            }
            else if( property.equals( FILTER_CRITERIA_VALUE_COLUMN_HEADER ) )
            {
                assert value instanceof String;
                qfi.setValue( (String)value );
                item.setText( FILTER_CRITERIA_VALUE_COLUMN, qfi.getValue() );
            }
            else
            {
                assert false;
            }
            
            // Every edit refreshes this row's icon and the overall validity sent to the search
            // pane.
            validateCurrentCriterion( item );
            validateAllCriteria();
        }
    }
    
    /**
     * Holds the per-row model stored as the TableItem data. Each setter recomputes the cached
     * validity, so _isValid never lags behind the strings.
     */
    private class QueryFilterItem
    {
        private String getField()
        {
            return _field;
        }
        private String getOperator()
        {
            return _operator;
        }
        private String getValue()
        {
            return _value;
        }
        private void setField( String f )
        {
            _field = f;
            setValidState();
        }
        private void setOperator( String op )
        {
            _operator = op;
            setValidState();
        }
        private void setValue( String v )
        {
            _value = v;
            setValidState();
        }
        private void setValidState(){
            // Example: field set and operator empty is invalid; field and operator set with an
            // empty value is valid.
            _isValid = !StringUtil.isEmpty( _field ) && !StringUtil.isEmpty( _operator );
        }
        private boolean isValid()
        {
            return _isValid;
        }

        /**
         * Empty defaults make a new row show blank cells and start invalid.
         */
        private String _field = "";
        private String _operator = "";
        private String _value = "";
        private boolean _isValid = false;
    }

    /**
     * One instance per editor control, holding the column that control edits, so keyTraversed
     * knows where the cursor is.
     */
    private class QueryFilterTableTraverseListener implements TraverseListener
    {
        public QueryFilterTableTraverseListener( int columnIndex )
        {
            _columnIndex = columnIndex;
        }

        /**
         * Example: Tab in column 1 of row 0 edits column 2 of row 0. Tab in column 3 of the last
         * row adds and edits a new row. Shift+Tab in column 1 of row 2 edits column 3 of row 1.
         */
        public void keyTraversed( TraverseEvent e )
        {
            // Tab moves the editor to the next column, wrapping to the next row's field column or adding a new row
            // at the end of the table. Backtab moves the editor to the previous column, wrapping to the previous
            // row's value column.
            Table table = _filterCriteriaTableViewer.getTable();
            int curRow = table.getSelectionIndex();
            // With no selected row there is no cell to move from, so SWT's normal traversal is
            // left alone.
            if( curRow == -1 )
            {
                return;
            }
            if( e.detail == SWT.TRAVERSE_TAB_NEXT )
            {
                if( _columnIndex < FILTER_CRITERIA_VALUE_COLUMN )
                {
                    _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( curRow ),
                        _columnIndex + 1 );
                }
                else if( curRow < table.getItemCount() - 1 )
                {
                    _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( curRow + 1 ), 
                        FILTER_CRITERIA_FIELD_COLUMN );
                }
                else
                {
                    // Advance to the next row by adding a new row; this code path should only be traversed 
                    // when the user is pressing the tab key while in the current row's FILTER_VALUE_COLUMN's cell  
                    // editor
                    addNewQueryFilter();
                }
                // Cancelling the event keeps focus inside the table instead of moving to the next
                // control.
                e.doit = false;
            }
            else if( e.detail == SWT.TRAVERSE_TAB_PREVIOUS )
            {
                // Shift+Tab from the field column of the first row has nowhere to go, but the
                // event is still consumed so focus stays put.
                if( _columnIndex > FILTER_CRITERIA_FIELD_COLUMN )
                {
                    _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( curRow ),
                        _columnIndex - 1 );
                }
                else if( curRow > 0 )
                {
                    _filterCriteriaTableViewer.editElement( _filterCriteriaTableViewer.getElementAt( curRow - 1 ), 
                        FILTER_CRITERIA_VALUE_COLUMN );
                }
                e.doit = false;
            }
        }

        /**
         * Private so that every listener must be given a column index.
         */
        private QueryFilterTableTraverseListener(){// disable no-arg constructor
        }

//------------------------------------------------------------------------------------------------------------------//
//                                              Private Member Variables                                            //
//------------------------------------------------------------------------------------------------------------------//
        private int _columnIndex;
    }

//------------------------------------------------------------------------------------------------------------------//
//                                              Private Member Variables                                            //
//------------------------------------------------------------------------------------------------------------------//
    /**
     * The resource loader for this class.
     */
    private final static ResourceLoader _resourceLoader = new ResourceLoader( QueryFilterTablePane.class );

    
    /**
     * Fixed property name for the icon column; it must differ from the three localized header
     * strings used as the other properties.
     */
    private static final String FILTER_CRITERIA_ERROR_PROPERTY = "CRITERION.ERROR";
    private static final String FILTER_CRITERIA_FIELD_COLUMN_HEADER = 
        _resourceLoader.resource( "field-column-header" );
    private static final String FILTER_CRITERIA_OPERATOR_COLUMN_HEADER = 
        _resourceLoader.resource( "operator-column-header" );
    private static final String FILTER_CRITERIA_VALUE_COLUMN_HEADER = 
        _resourceLoader.resource( "value-column-header" );

    /**
     * Indices match the order of column creation in buildTableViewer and the property array in
     * configureFilterCriteriaViewer.
     */
    private static final int FILTER_CRITERIA_ERROR_COLUMN = 0;
    private static final int FILTER_CRITERIA_FIELD_COLUMN = 1;
    private static final int FILTER_CRITERIA_OPERATOR_COLUMN = 2;
    private static final int FILTER_CRITERIA_VALUE_COLUMN = 3;

    // Filter criteria objects
    private TableViewer _filterCriteriaTableViewer;

    // Table cell editors
    private ComboBoxCellEditor _fieldCellEditor;
    private ComboBoxCellEditor _operatorCellEditor;
    private TextCellEditor _valueCellEditor;
    private TextCellEditor _criterionErrorCellViewer;
    
    // Buttons
    private Button _addNewRowButton;
    private Button _removeRowButton;
    
    /**
     * Final, and set only in the constructor; it receives every validity report.
     */
    private final AlerBrowserSearchPane _searchPane;
      
}
