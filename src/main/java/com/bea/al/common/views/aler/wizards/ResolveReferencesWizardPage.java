/*
 * A wizard page that shows a ResolveReferencesWidget built from the sync model and a list of
 * reference entries, and hands back the matches chosen in the widget.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.widgets.ResolveReferenceInfo;
import com.bea.al.common.views.aler.widgets.ResolveReferencesWidget;
import com.bea.sync.model.SyncModel;
import com.bea.workshop.common.util.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for resolving service references.
 */
public class ResolveReferencesWizardPage
    extends WizardPage
{
    static private final ResourceLoader _resourceLoader =
        new ResourceLoader( ResolveReferencesWizardPage.class );

    /** The model. */
    private final SyncModel _model;

    /** The resolvable references. */
    private List<ResolveReferenceInfo> _resolveReferenceInfo = new ArrayList<ResolveReferenceInfo>();
                
    private ResolveReferencesWidget _resolveReferencesWidget;

    /**
     * Constructor.
     */
    public ResolveReferencesWizardPage(SyncModel model, List<ResolveReferenceInfo> rri )
    {
        super( ResolveReferencesWizardPage.class.getName() );
        _model = model;
        // These checks run only when assertions are enabled; callers are expected to pass a
        // non-null model and a non-empty list.
        assert(_model != null);
        // The caller's list is stored as given, replacing the empty initial list.
        _resolveReferenceInfo = rri;
        assert(_resolveReferenceInfo != null);
        assert(_resolveReferenceInfo.size() > 0);

        this.setDescription( _resourceLoader.resource( "desc" ) );
        this.setTitle( _resourceLoader.resource( "title" ) );
        setImageDescriptor(AlCommonPlugin.Images.RESOLVE_REF_WIZARD_ICON.getImageDescriptor());
    }
    
    @Override
    public void createControl(Composite parent) {
        // The page counts as complete at once, so the wizard can finish without any choice made
        // here.
        this.setPageComplete(true);
        
        _resolveReferencesWidget = new ResolveReferencesWidget(_model, _resolveReferenceInfo);
        setControl(_resolveReferencesWidget.createControl(parent));
    }

    /**
     * Returns the service reference matches from the widget.
     */
    public List<ResolveReferenceInfo> getServiceReferenceMatches()
    {
        // Valid only after createControl has built the widget; before that the field is null.
        return _resolveReferencesWidget.getServiceReferenceMatches();
    }
}
