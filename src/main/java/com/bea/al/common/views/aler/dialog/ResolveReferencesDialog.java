/*
 * Shows a description label above a ResolveReferencesWidget built from the sync model and the
 * given reference infos, then hands back the matches the user chose. open sets an empty info
 * status first, and each match selection in the widget runs validate, which clears that status.
 * getServiceReferenceMatches reads from the widget, so it works only after createDialogArea has
 * run.
 */
package com.bea.al.common.views.aler.dialog;

import com.bea.al.common.ui.dialog.StatusDialog;
import com.bea.al.common.views.aler.widgets.ResolveReferenceInfo;
import com.bea.al.common.views.aler.widgets.ResolveReferencesWidget;
import com.bea.sync.model.SyncModel;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ResolveReferencesDialog extends StatusDialog
{
    private static final ResourceLoader _resourceLoader = new ResourceLoader(ResolveReferencesDialog.class);
    private final SyncModel _model;
    private List<ResolveReferenceInfo> _resolveReferenceInfo = new ArrayList<ResolveReferenceInfo>();
    private ResolveReferencesWidget _resolveReferencesWidget;
    
    public ResolveReferencesDialog(SyncModel model,
                                   List<ResolveReferenceInfo> rri)
    {
        super(_resourceLoader.resource("title"));
        _model = model;
        // These asserts run only when the JVM has assertions enabled; otherwise a null model or an
        // empty list reaches the widget unchecked.
        assert (_model != null);
        
        _resolveReferenceInfo = rri;
        assert (_resolveReferenceInfo != null);
        assert (_resolveReferenceInfo.size() > 0);
    }

    @Override
    protected Control createDialogArea( Composite parent )
    {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        mainComposite.setLayout(new GridLayout(1, false));

        Label l = new Label(mainComposite, SWT.NONE);
        l.setText(_resourceLoader.resource("desc"));
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        l.setLayoutData(gd);
        
        // Overriding matchSelected lets the widget finish its own handling first, then
        // re-validates the dialog on every selection.
        _resolveReferencesWidget = new ResolveReferencesWidget(_model, _resolveReferenceInfo)
        {
            @Override
            protected void matchSelected()
            {
                super.matchSelected();
                ResolveReferencesDialog.this.validate();
            }
        };
        Composite rrwControl = _resolveReferencesWidget.createControl(parent);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        rrwControl.setLayoutData(gd);
        
        return mainComposite;        
    }
    
    @Override
    public int open()
    {
        // Setting an empty info status before super.open gives the dialog a status to show until
        // validate replaces it with null.
        setStatus(makeInfoStatus(""));
        
        return super.open();
    }

    @Override
    protected void validate()
    {
        setStatus(null);
    }
    
    /**
     * _resolveReferencesWidget stays null until createDialogArea runs, so calling this earlier
     * throws a NullPointerException.
     */
    public List<ResolveReferenceInfo> getServiceReferenceMatches()
    {
        return _resolveReferencesWidget.getServiceReferenceMatches();
    }
}
