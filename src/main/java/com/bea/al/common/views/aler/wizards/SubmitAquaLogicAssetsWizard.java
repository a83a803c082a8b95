/*
 * A wizard that gathers repository submission details on a first page and, when references in the
 * model can be matched, adds a second page to resolve them. The constructor decides whether that
 * page exists: only when no submit message is given, it collects each composite's references by
 * name, runs AnalyzeMatches, and creates the page only for a non-empty result, otherwise showing
 * an information dialog. performFinish does no work; the getters forward to the pages so the
 * entered values and chosen matches can be read from the wizard.
 */
package com.bea.al.common.views.aler.wizards;

import com.bea.al.common.views.aler.actions.AlerMetadataUtil;
import com.bea.al.common.views.aler.widgets.AnalyzeMatches;
import com.bea.al.common.views.aler.widgets.ResolveReferenceInfo;
import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.model.SyncModel;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.Wizard;
import org.osoa.xmlns.sca.x10.Composite;
import org.osoa.xmlns.sca.x10.Reference;

public class SubmitAquaLogicAssetsWizard extends Wizard
{
    static private final ResourceLoader _resourceLoader =  new ResourceLoader(SubmitAquaLogicAssetsWizard.class);


    /** Primary page for the submission details. */
    private SubmitAquaLogicAssetsWizardPage _submitPage;
    
    /** Optional page for resolving references. */
    private ResolveReferencesWizardPage _resolveReferencesPage = null;

    public SubmitAquaLogicAssetsWizard( IProject project, AlerMetadataUtil.AlerSubmissionMetadata am, final String submitMsg, SyncModel model )
    {
        setNeedsProgressMonitor(true);
        // Metadata with a non-empty UUID counts as a resubmission and selects the resubmit title.
        final boolean isResubmit = !StringUtil.isEmpty(am.getUuid());
        setWindowTitle(_resourceLoader.resource( isResubmit ? "resubmit-title" : "submit-title" ));
        _submitPage = new SubmitAquaLogicAssetsWizardPage(project, am, submitMsg);

        // Check if resolve references dialog makes sense.
        final Map<String, Composite> comps = model.getComposites();
        // Maps composite name to its references; composites without references are left out, and
        // two composites with the same name keep only the later list.
        final Map<String, List<Reference>> compsToRefsMap = new HashMap<String, List<Reference>>();
        // references are only collected when there is no submit message
        if( StringUtil.isEmpty(submitMsg) && comps.size() > 0)
        {
            // For any composite that has references, get the reference info so that
            // we can add in the possible matches.
            for( Composite c: comps.values() )
            {
                final Reference[] refArray = c.getReferenceArray();
                
                // Null or empty reference arrays are skipped so they never reach the analysis.
                if( refArray != null && refArray.length > 0)
                {
                    final List<Reference> refs = new ArrayList<Reference>();
                    for (final Reference ref : refArray ) refs.add(ref);
                    compsToRefsMap.put( c.getName(), refs );
                }
            }
        }

        // An empty map, because a submit message was given, there were no composites or none had
        // references, skips analysis and shows no dialog.
        if( compsToRefsMap.size() > 0 )
        {
            AnalyzeMatches anaMatches = new AnalyzeMatches( compsToRefsMap, model );
            anaMatches.analyze();
            // An empty result keeps the wizard to the submit page alone and tells the user that no
            // matches were found.
            final List<ResolveReferenceInfo> rri = anaMatches.getResolveReferenceInfo();
    
            // Show the resolve page only when matches were found.
            if( rri.size() > 0 )
                _resolveReferencesPage = new ResolveReferencesWizardPage(model, rri);
            else
                DialogService.showInfoDialog(_resourceLoader.resource("no-matches-dlg-title"), 
                                             _resourceLoader.resource("no-matches-dlg-msg"));
        }
    }
      

    @Override
    public void addPages() 
    {
        addPage( _submitPage );
        // The submit page always comes first; the resolve page follows only when the constructor
        // created it.
        if( _resolveReferencesPage != null )
            addPage( _resolveReferencesPage );
    }

    @Override
    public boolean performFinish() 
    {
        // Finishing always succeeds; no work is done here.
        return true;
    }



    public String getModelName() 
    {
        return _submitPage.getModelName();
    }

    public String getModelVersion() 
    {
        return _submitPage.getModelVersion();
    }

    public String getNamespace() 
    {
        return _submitPage.getNamespace();
    }

    public String getSubmissionComment() 
    {
        return _submitPage.getComment();
    }

    public ProjectEntity getAlerProject() 
    {
        return _submitPage.getAlerProject();
    }

    public List<ResolveReferenceInfo> getServiceReferenceMatches()
    {
        // Returns null rather than an empty list when no resolve page was added, so callers can
        // tell that case apart.
        if( _resolveReferencesPage != null)
            return _resolveReferencesPage.getServiceReferenceMatches(); 
        else
            return null;
    }

    public SCMSpec getProjectSpec()
    {
        return _submitPage.getProjectSpec();
    }

}
