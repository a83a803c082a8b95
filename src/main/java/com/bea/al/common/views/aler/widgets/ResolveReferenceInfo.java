package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.AlCommonPlugin;
import com.bea.sync.model.SyncModel;
import com.bea.sync.model.reference.MatchResults;
import com.bea.xmlns.sync.x30.AquaLogicExtension;
import com.bea.xmlns.sync.x30.AssetInfo;

import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Image;
import org.osoa.xmlns.sca.x10.Reference;
import org.osoa.xmlns.sca.x10.Service;

/**
 * Class that encapsulates a coupling between a specific Reference and its matching Services.
 * 
 */
public class ResolveReferenceInfo {
    
    private Reference _reference;

    private Service _currentMatch = null;

    private SortedSet<Service> _sortedMatches;
    
    private MatchResults<Service> _matches;
    
    private String _composite;

    /**
     * Constructor.
     * 
     * @param ref               The Reference instance.
     * @param matches           The MatchResults object containing this reference's match information.
     * @param composite         The String instance providing the name of the composite object
     *                              in which this Reference was defined.
     */
    public ResolveReferenceInfo(Reference ref,MatchResults<Service> matches,String composite) {
        _reference = ref;
        _matches = matches;
        _composite = composite;
        
        assert(_reference != null);
        assert(_composite != null);
        assert(_matches != null);
        assert(_matches.size() > 0);
        
        /*
        Determine which Service instance (aka match) is the one currently being 
        used by the Reference.
         */
        List list = _reference.getTarget();
        // A target matches when it equals "namespace/name", or just "name" when the namespace is
        // null; for example, namespace "ns" and name "Svc" give "ns/Svc". The break leaves only
        // the inner loop, so when several targets match, the last one wins.
        if (list != null && list.size() > 0) {
            for (Object refTarget : list) {
                for (Service service : matches) {
                    // Every matched service is expected to carry an extension with asset info.
                    AquaLogicExtension extension = SyncModel.Extension.getExtension(service);
                    AssetInfo assetInfo = extension.getAssetInfo();
                    
                    String namespace = assetInfo.getNamespace(),
                    syncPath = assetInfo.getName(),
                    target = null;
                    
                    if (namespace == null) {
                        target = syncPath;
                    } else {
                        target = namespace + "/" + syncPath;
                    }
                    
                    if (target.equals(refTarget)) {
                        _currentMatch = service;
                        break;
                    }
                }
            }
        }
        
        /*
          save sorted copy.
          Sort by:
                high -> low confidence levels
                then by name
         */
        _sortedMatches = new TreeSet<Service>(new Comparator<Service>() {
            public int compare(Service o1, Service o2) {
                assert(o1 != null);
                assert(o2 != null);
                
                // Higher confidence sorts first. For example, o1 at 80 and o2 at 50 give 50 - 80 =
                // -30, so o1 comes first.
                int compare = _matches.getConfidenceLevel(o2).getValue() - _matches.getConfidenceLevel(o1).getValue();
                
                if (compare != 0) {
                    return compare;
                }
                
                // Ties are broken by name, then by the asset's namespace and name, so services of
                // the same name from different namespaces are both kept.
                compare = o1.getName().compareTo(o2.getName());
                if (compare != 0) {
                    return compare;
                }
                AssetInfo info1 = SyncModel.Extension.getExtension(o1).getAssetInfo();
                AssetInfo info2 = SyncModel.Extension.getExtension(o2).getAssetInfo();
                return (info1.getNamespace() + "/" + info1.getName()).compareTo(info2.getNamespace() + "/" + info2.getName());
            }
        });
        
        List<Service> allServices = _matches.getAll();
        for (Service serv : allServices) {
            _sortedMatches.add(serv);
        }
    }

    /**
     * Get the Reference
     * 
     * @return Reference
     */
    public Reference getReference() {
        return _reference;
    }

    /**
     * Get the Service that is currently being used as a match
     * 
     * @return Service - the currently matching item (if any)
     */
    public Service getCurrentMatch() {
        return _currentMatch;
    }

    /**
     * Set the match
     * @param match
     */
    public void setCurrentMatch(Service match) {
        // The match is not checked against the match list, and null clears it.
        _currentMatch = match;
    }
    
    /**
     * Get the MatchResults object representing all matches for this ResolveReferenceInfo.
     * 
     * @return MatchResults<Service> - the MatchResults object that contains this ResolveReferenceInfo
     *                                  object's matches (if any)
     */
    public MatchResults<Service> getMatchList() {
        return _matches;
    }
    
    /**
     * Return a sorted (by confidence level and name) SortedSet of matches
     * for this reference
     * 
     * @return SortedSet<Service> containing 0-or-more matches.
     */
    public SortedSet<Service> getSortedMatches() {
        return _sortedMatches;
    }
    
    /**
     * Get a String 'label' representing the current asset match.
     * @return String the label representing the reference and its currently-assigned asset (if any)
     */
    public String getServiceReferenceLabel() {
        String label = _reference.getName();
        
        if (_currentMatch != null) {
            // For example, "orderRef --> OrderService".
            label += " --> " + _currentMatch.getName();
        }
        
        return label;
    }
    
    /**
     * Get an image object representing whether or not this reference has been 'matched'.
     * @return Image instance
     */
    public Image getImage() {
        // The closed image means no current match, and the open image means a match is set.
        return _currentMatch == null ? AlCommonPlugin.Images.ALER_MISC_PROJECT_CLOSED_IMAGE.getImage() :
                                AlCommonPlugin.Images.ALER_MISC_PROJECT_OPEN_IMAGE.getImage();
    }
    
    /**
     * Get the matched Service at the specified index.
     * @param index
     * @return Service at the specific index
     */
    public Service getServiceMatchAt(int index) {
        // An index at or past the end returns the highest-ranked match. A negative index throws.
        // Each call copies the set into a new array.
        if (index >= _sortedMatches.size()) {
            return _sortedMatches.toArray((new Service[0]))[0];
        }

        return _sortedMatches.toArray((new Service[0]))[index];
    }
    
    /**
     * Get the name of the composite associated with Reference.
     * @return String instance (or null)
     */
    public String getComposite() {
        return _composite;
    }

}
