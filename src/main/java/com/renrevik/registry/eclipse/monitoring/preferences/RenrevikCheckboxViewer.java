package com.renrevik.registry.eclipse.monitoring.preferences;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Class that extends the Composite class and renders a list of check boxes to the caller.
 * Intended to be reused in popup dialogs where you need to select a multiple something's.
 */
public abstract class RenrevikCheckboxViewer extends Composite {
    
    protected CheckboxTableViewer mTableViewer = null;
    protected ScrolledComposite lScrolledListComposite = null;
    protected Composite lListComposite = null;
    protected Button mUnselectAllBtn = null;
    protected Button mSelectAllBtn = null;
    
    /**
     * When true, checking one item unchecks the others, and the select all/none buttons are never
     * created.
     */
    protected boolean mRadio = false;
    
    /**
     * Default constructor
     * @param pComposite The parent composite that the passed in class will be drawn to.
     */
    public RenrevikCheckboxViewer(Composite pComposite) {
        this(pComposite, false);
    }
    
    /**
     * Constructor takes on parameter which tells this checkbox class to operate in radio button mode
     * where only one radio button can be selected at any given time.
     * @param pComposite The parent composite that the passed in class will be drawn to.
     * @param pRadio Flags whether only one item may be checked at a time.
     */
    public RenrevikCheckboxViewer(Composite pComposite, boolean pRadio) {
        this(pComposite, pRadio, true); 
    }
    
    /**
     * Constructor takes on parameter which tells this checkbox class to operate in radio button mode
     * where only one radio button can be selected at any given time.
     * @param pComposite The parent composite that the passed in class will be drawn to.
     * @param pRadio Flags whether only one item may be checked at a time.
     * @param pDoLoad Whether to call loadViewer as this class is initializing or wait for sub class to call method.
     * False works around the problem of overriding a method in your subclass that depends on a variable
     * being initialized by the subclass after the call to this constructor.
     */
    public RenrevikCheckboxViewer(Composite pComposite, boolean pRadio, boolean pDoLoad) {
        
        super(pComposite, SWT.NONE);
        // Two columns: the scrolled list on the left, and the button group on the right when not
        // in radio mode.
        GridLayout lGL = new GridLayout(2, false);
        this.setLayout(lGL);
        
        mRadio = pRadio;
        
        // create
        lScrolledListComposite = new ScrolledComposite(this, SWT.V_SCROLL | SWT.BORDER);
        GridData lGD = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        lScrolledListComposite.setLayoutData(lGD);
        lListComposite = new Composite(lScrolledListComposite, SWT.NONE);
        GridLayout lRowLayout = new GridLayout(1, false);
        lListComposite.setLayout(lRowLayout);
        // ScrolledComposite does not size its content, so lListComposite is sized explicitly at
        // the end of loadViewer.
        lScrolledListComposite.setContent(lListComposite);
        mTableViewer = CheckboxTableViewer.newCheckList(lListComposite, SWT.CHECK | SWT.V_SCROLL);
        mTableViewer.getControl().setLayoutData(new GridData(SWT.TOP, SWT.LEFT, true, true));
        
        // install a state listener if radio mode is on
        if (mRadio) {
            // Only installed in radio mode. Outside it, check changes need no extra handling.
            mTableViewer.addCheckStateListener(new ICheckStateListener() {
               public void checkStateChanged(CheckStateChangedEvent e) {
                   doCheckStateChanged(e);
            }});
        }
        
        // With pDoLoad false the subclass must call loadViewer itself once its own fields are set.
        // Until then the viewer has no input, and the buttons and their fields stay null.
        if (pDoLoad) {
            loadViewer();
        }
    }

    /**
     * Fills the viewer with the model and, outside radio mode, adds the select all/none buttons.
     */
    protected void loadViewer() {
        // populate it
        mTableViewer.setContentProvider(getContentProvider());
        mTableViewer.setLabelProvider(getLabelProvider());
        // The providers are set before setInput, and setCheckedElements comes after it, because
        // the viewer can only check elements it already holds. calculateSelected must return
        // objects equal to those in the model, or they stay unchecked.
        mTableViewer.setInput(loadModel());
        mTableViewer.setCheckedElements(calculateSelected());
        
        // The table's background is copied so the area around the table matches it.
        lListComposite.setBackground(mTableViewer.getControl().getBackground());
        lScrolledListComposite.setBackground(mTableViewer.getControl().getBackground());

        
        if (!mRadio) {
            // install button for all/none
            Composite lBtnGrp = new Composite(this, SWT.NONE);
            lBtnGrp.setLayoutData(new GridData(SWT.TOP, SWT.LEFT, false, true));
            RowData lRL = null;
            RowLayout lBtnLayout = new RowLayout(SWT.VERTICAL);
            lBtnLayout.fill = true;
            lBtnGrp.setLayout(lBtnLayout);
            
            mSelectAllBtn = new Button(lBtnGrp, SWT.PUSH);
            mSelectAllBtn.setText(Messages.getString("RenrevikCheckboxViewer.0"));
            mSelectAllBtn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent pEvt) {
                    mTableViewer.setAllChecked(true);
                }
            });
            mUnselectAllBtn = new Button(lBtnGrp, SWT.PUSH);
            mUnselectAllBtn.setText(Messages.getString("RenrevikCheckboxViewer.1"));
            mUnselectAllBtn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent pEvt) {
                    mTableViewer.setAllChecked(false);    
                }
            });            
        }
        
        // Done last, once the table holds its rows, so the scrolled area knows how far it can
        // scroll.
        lListComposite.setSize(lListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }
    
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point lRet = super.computeSize(wHint, hHint, changed);

        // Height is capped so long lists scroll instead of growing the dialog. For example, a
        // preferred height of 400 is reported as 250, and the width is unchanged.
        if (lRet.y > 250) {
            lRet.y = 250;        
        }
        return lRet;
    }
    
    /**
     * Must be implemented by sub classes, expected to return array of objects that should 
     * be in the checked state. Used to display check/uncheck state for each list element.
     * @return Returns array of entities of the objects that you wish to have checked.
     */
    protected abstract Object[] calculateSelected();
    
    /**
     * Must be implemented by subclasses, intended to "load/create" model for this viewer. As
     * soon as this method is called programmer should be ready to call calculateSelected()
     * @return
     */
    protected abstract Object loadModel();
    
    /**
     * Must be implemented by subclasses to know how to save data back to the database/file system.
     */
    protected abstract void saveModel();
    
    /**
     * Method returns the label provider used to render content in this viewer.
     * @return
     */
    protected abstract ITableLabelProvider getLabelProvider();
    
    /**
     * ArrayContentProvider accepts an array or a collection, so with this default loadModel must
     * return one of those.
     */
    protected IContentProvider getContentProvider() {
        return new ArrayContentProvider();
    }
    
    public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        mTableViewer.getControl().setEnabled(pEnabled);
        
        if (pEnabled) {
            // The table's parent and grandparent are lListComposite and lScrolledListComposite,
            // set up in the constructor.
            mTableViewer.getControl().getParent().setBackground(mTableViewer.getControl().getBackground());                
            mTableViewer.getControl().getParent().getParent().setBackground(mTableViewer.getControl().getBackground());            
        } else {
			//after the widget is disabled the whitish-gray color is gone (in the parent and its parent.) 
			//so an easy way to reset the colors is to simply not include whitish-gray (at least for the windows platform)
        	if (mSelectAllBtn != null) {
	            // Disabled backgrounds take the button color. Without the select button, as in
	            // radio mode, they keep their current color.
	            mTableViewer.getControl().getParent().setBackground(mSelectAllBtn.getBackground());                
	            mTableViewer.getControl().getParent().getParent().setBackground(mSelectAllBtn.getBackground());            
        	}
        }
        
        // The buttons are null in radio mode or before loadViewer has run.
        if (mSelectAllBtn != null) {
            mSelectAllBtn.setEnabled(pEnabled);
        }
        if (mUnselectAllBtn != null) {
            mUnselectAllBtn.setEnabled(pEnabled);
        }
    }
    
    /**
     * Method called when a state of a checkbox changes
     * @param e
     */
    private void doCheckStateChanged(CheckStateChangedEvent e) {
        ICheckedListElement[] lListElementArray = (ICheckedListElement[])loadModel();
        // if new item was checked, make sure this interface only allows one checked item at a time
        if (e.getChecked() && mRadio) {
			for (int i = 0; i < lListElementArray.length; i++) {
				if (!lListElementArray[i].equals(e.getElement())) {
					mTableViewer.setChecked(lListElementArray[i], false);
				}
			}
        }
    }
    
    
    
}
