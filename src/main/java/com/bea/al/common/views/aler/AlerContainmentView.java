/*
 * Shows the containment hierarchy around a repository asset in a bordered, scrollable tree. The
 * root is the model found for the input asset, and each node's children are the targets of its
 * CONTAINS relationships, fetched from the current connection's endpoint whenever the tree asks.
 * setInput hands the asset to the viewer, whose getElements call records the model name and
 * enables or disables the tree. selectTreeItem then uses that recorded name to decide how deep to
 * expand and which item to select. Relationship lookups do not throw to the tree: failures are
 * logged or reported by dialog and yield an empty array.
 */
package com.bea.al.common.views.aler;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.RelationshipEntity;
import com.bea.sync.repmodel.entity.RelationshipTypeEntity;
import com.bea.sync.repmodel.types.RepModelTypes;
import com.bea.sync.repmodel.util.AssetEntityHelper;
import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.StringTokenizer;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Implements the ALER Containment tree view
 */
public class AlerContainmentView
{
    // ---  Fields

    private TreeViewer _treeViewer;
    /**
     * Inner (non-static) provider, so it can write _currentModelName and toggle the outer tree's
     * enabled state from getElements.
     */
    private ContainmentContentProvider _contentProvider = new ContainmentContentProvider();
    /**
     * Set by getElements to the root model's name, or null when no model was found. selectTreeItem
     * returns early while it is null.
     */
    private String _currentModelName;

    // ---  Constructors

    public AlerContainmentView(Composite parent) 
    {
        _treeViewer = new TreeViewer( parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );
        _treeViewer.setContentProvider(_contentProvider);
        // Labels carry text only: no images, listener registration is ignored, and no property
        // change ever forces a relabel.
        _treeViewer.setLabelProvider( new ILabelProvider()
        {
            public void addListener(ILabelProviderListener listener)
            {
            }

            public void dispose()
            {
            }

            public Image getImage(Object element)
            {
                return null;
            }

            public String getText(Object element)
            {
                if( element instanceof AssetEntity )
                {
                    AssetEntity asset = (AssetEntity)element;
                    String shortName = AssetEntityHelper.getShortName(asset);
                    // AssetEntityHelper's short name is preferred; an empty or missing short name
                    // falls back to the full asset name.
                    return StringUtil.isEmpty(shortName) ? asset.getName() : shortName;
                }
                else
                {
                    return "Unkownn type in content provider -->" + element;
                }
            }

            public boolean isLabelProperty(Object element, String property)
            {
                return false;
            }

            public void removeListener(ILabelProviderListener listener)
            {
            }
        });

        
    }

    // ---  API Methods

    /**
     * @return A reference to the <code>TreeViewer</code>
     */
    public TreeViewer getViewer() 
    {
        return _treeViewer;
    }

    public void dispose() 
    {
    }
    
    public void setInput(AssetEntity asset)
    {
        // The viewer asks the content provider for root elements here, which refreshes
        // _currentModelName before selectTreeItem reads it.
        _treeViewer.setInput(asset);
        // With no model found, getElements returned nothing, so there is no root item to expand or
        // select.
        if( _treeViewer.getTree().getItemCount() > 0 )
            selectTreeItem(asset);
    }
    
    // ---  <Private and Protected>

    private void selectTreeItem(AssetEntity asset)
    {
        if( asset == null || _currentModelName == null )
            return; //-->
        // Expanding first creates the TreeItems that the search below walks, since only created
        // items can be found.
        int levels = getNumLevels(asset);
        // Item 0 is the single root, the model returned by getElements.
        _treeViewer.expandToLevel(_treeViewer.getTree().getItem(0).getData(), levels);
        TreeItem ti = getTreeItemAssociatedWithAsset(asset, _treeViewer.getTree().getItem(0));
        if( ti != null )
            _treeViewer.getTree().setSelection(new TreeItem[] { ti });
    }
    
    /**
     * Returns the number of "/"-separated tokens in the asset name following the current model 
     * name, or 0 (zero) if the asset name does not start with the model name.
     */
    private int getNumLevels(AssetEntity asset)
    {
        assert( asset != null );
        assert( _currentModelName != null );

        String assetName = asset.getName();
        // Example: with model name "m" and asset "m/a/b", the remainder "/a/b" splits into "a" and
        // "b", so the tree expands two levels below the model. A name not starting with the model
        // name expands nothing.
        if( assetName.startsWith(_currentModelName) )
        {
            String nameWoutModel = assetName.substring( _currentModelName.length() );
            StringTokenizer st = new StringTokenizer(nameWoutModel,"/");
            return st.countTokens(); //-->
        }
        else
            return 0;
    }
    
    /**
     * Finds the <code>TreeItem</code> for the <code>AssetEntity</code> starting at the <code>parent</code> 
     * parameter and searching all subchildren of said item, if necessary.
     * @return the <code>TreeItem</code> associated with the passed-in <code>AssetEntity</code>. Will
     * return <code>null</code> if a matching item is not found.
     */
    private TreeItem getTreeItemAssociatedWithAsset(AssetEntity asset, TreeItem parent)
    {
        // Depth-first search that matches on equal asset names, not object identity. The first
        // match in pre-order wins, checking the parent before its children.
        if( asset == null )
            return null; //-->
        else if( parent.getData() instanceof AssetEntity )
        {
            if( asset.getName().equals( ((AssetEntity)parent.getData()).getName() ) )
                return parent; //-->
        }
        
        TreeItem child; 
        for( TreeItem ti : parent.getItems() )
        {
            child = getTreeItemAssociatedWithAsset(asset, ti);
            if( child != null )
                return child; //-->
        }
        
        return null;
    }

    private class ContainmentContentProvider implements ITreeContentProvider 
    {
        public Object[] getChildren(Object parentElement) 
        {
            if( parentElement instanceof AssetEntity )
            {
                // Each child is the target of one CONTAINS relationship leaving the parent, in the
                // order the repository returns them.
                RelationshipEntity[] rels = invokeRelationshipQuery( 
                         (AssetEntity)parentElement, 
                         RepModelTypes.RelationshipType.CONTAINS.getName(), 
                         RelationshipEntity.Direction.TO_TARGET );
                if( rels == null || rels.length == 0 )
                    return new Object[0]; //-->
                AssetEntity[] children = new AssetEntity[ rels.length ];
                for( int i = 0; i < rels.length; i++ )
                    children[i] = rels[i].getTarget();
                return children;
            }
            else
            {
                assert( false ) : "Unknown type in content provider -->" + parentElement;
                return new Object[0];
            }
        }

        public Object getParent(Object element) 
        {
            if( element instanceof AssetEntity )
            {
                RelationshipEntity[] rels = invokeRelationshipQuery( 
                        (AssetEntity)element, 
                        RepModelTypes.RelationshipType.CONTAINS.getName(), 
                        RelationshipEntity.Direction.TO_SOURCE );

                // A parent is reported only when exactly one container exists. Zero or several
                // containers give null.
                return rels == null || rels.length != 1 ? null : rels[0].getSource();
            }
            else
            {
                assert( false ) : "Unknown type in content provider -->" + element;
                return null;
            }
        }

        public boolean hasChildren(Object element) 
        {
            if( element instanceof AssetEntity )
            {
                RelationshipEntity[] rels = invokeRelationshipQuery( 
                        (AssetEntity)element, 
                        RepModelTypes.RelationshipType.CONTAINS.getName(), 
                        RelationshipEntity.Direction.TO_TARGET );
                // Runs its own repository query, separate from getChildren, so expanding a node
                // costs two round trips.
                return( rels != null && rels.length > 0 );
            }
            else
            {
                assert( false ) : "Unknown type in content provider -->" + element;
                return false;
            }
        }

        public Object[] getElements(Object element) 
        {
            if( element instanceof AssetEntity )
            {
                // Whatever asset is selected, the tree is rooted at its model, not at the asset
                // itself.
                AssetEntity model = AlerUtil.getModelForAsset( (AssetEntity)element );
                if( model == null )
                {
                    _currentModelName = null;
                    _treeViewer.getTree().setEnabled(false);
                    return new Object[0];
                }
                else
                {
                    _currentModelName = model.getName();
                    _treeViewer.getTree().setEnabled(true);
                    return new Object[] { model };
                }
            }
            else
            {                
                // Any non-asset input, including null, leaves an empty, disabled tree.
                _treeViewer.getTree().setEnabled(false);
                return new Object[0];
            }
        }

        public void dispose() 
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
        {
        }        

        private RelationshipEntity[] invokeRelationshipQuery(
                final AssetEntity asset, 
                final String relName, 
                final RelationshipEntity.Direction dir )
        {
            assert( asset != null );
            assert( relName != null );
            assert( dir != null );
        
            // Uses the globally current connection configuration on every call, read fresh each
            // time rather than cached.
            AlerPreferences.AlerConnectionConfiguration config = AlerPreferences.get().getConnectionConfiguration();
            assert( config.getConnectionStatus() == AlerPreferences.ConnectionStatus.Connected );
            
            try
            {
                // an unknown relationship type yields an empty result
                RelationshipTypeEntity relType = config.getEndpoint().getRepositoryTypes().getRelationshipType(relName);
                // Looking the relationship type up by name first means a repository without that
                // type returns an empty result instead of querying.
                if( relType == null )
                    return new RelationshipEntity[0]; //-->
                return config.getEndpoint().getRepositoryReadInterface().getRelationships(asset, relType, dir);
            }
            catch(InternalFailureException x)
            {
                // Each failure below falls through to the empty array at the end, so the tree
                // shows the node as a leaf rather than failing.
                LoggingService.logException(AlCommonPlugin.getDefault(), x);
            }
            catch(ConnectionException ife)
            {
                // A lost connection is reported to the user by dialog. A busy connection is
                // ignored silently.
                AlerUtil.showConnectionLostDialog(ife);
            }
            catch(AlerPreferences.ConnectionBusyException cbe)
            {
            }
            
            return new RelationshipEntity[0];
        }
    }
}
