/*
 * Pairs one repository asset with the artifacts that can be downloaded for it from an endpoint.
 * The constructor first fetches the artifacts with dependencies followed, which sets
 * hasArtifacts(), and then, depending on the saved download preference, either fetches again
 * without dependencies or copies that full set. filterDownloadSpec and setDownloadDedpendencies
 * each build a new retriever from the current filter and dependency flag and replace the
 * downloadable set.
 */
package com.bea.al.common.views.aler.widgets;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.AlerUtil;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.bea.sync.exception.ConnectionException;
import com.bea.sync.exception.InternalFailureException;
import com.bea.sync.plugin.aler30.ALER30Endpoint;
import com.bea.sync.plugin.aler30.artifact.ALERArtifactRetriever;
import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AssetArtifactCoupling {
    private AssetEntity _asset;
    /**
     * Full artifact set including dependencies; it is set only in the constructor and is the sole
     * basis of hasArtifacts().
     */
    private Set<RepositoryArtifact> _allArtifacts = new HashSet<RepositoryArtifact>();
    /**
     * Artifacts currently offered for download; each successful update replaces it.
     */
    private Set<RepositoryArtifact> _artifacts = new HashSet<RepositoryArtifact>();
    private final ALER30Endpoint _endpoint;
    private ALERArtifactRetriever _artifactRetriever;
    private boolean _shouldFollowDependencies;
    /**
     * Empty until filterDownloadSpec supplies filter strings.
     */
    private Set<String> _filterSet = new HashSet<String>();

    public AssetArtifactCoupling(AssetEntity asset, ALER30Endpoint endpoint) throws ConnectionException,
    InternalFailureException {
        assert(asset != null);
        assert(endpoint != null);
        _endpoint = endpoint;
        _asset = asset;

        // Examine the download structure
        AlerPreferences.AlerDownloadMetadata downloadMetadata = AlerPreferences.get().getDownloadMetadata();
        assert(downloadMetadata != null);
        // The preference is read once, at construction.
        _shouldFollowDependencies = downloadMetadata.isDownloadDependencyGraph();

        Set<AssetEntity> assets = new TreeSet<AssetEntity>();
        assets.add(_asset);
        
        _artifactRetriever = new ALERArtifactRetriever(_endpoint, assets);
        // Dependencies are always followed for this first fetch, so hasArtifacts() reflects the
        // whole dependency graph.
        _artifactRetriever.setFollowDependencies(true);
        _allArtifacts = _artifactRetriever.getArtifacts();
        // When nothing is found, _artifacts stays an empty set.
        if (_allArtifacts != null && _allArtifacts.size() > 0) {
        if (!_shouldFollowDependencies) {
            // With dependencies turned off, a second request is made on the same retriever.
            _artifactRetriever.setFollowDependencies(_shouldFollowDependencies);
            _artifacts = _artifactRetriever.getArtifacts();
        } else {
        	for (RepositoryArtifact ra : _allArtifacts) {
        		_artifacts.add(ra);
        	}
        }
        }
    }

    public Set<RepositoryArtifact> getArtifacts() {
        return _artifacts;
    }

    public AssetEntity getAsset() {
        return _asset;
    }

    public ALERArtifactRetriever getArtifactRetriever() {
        return _artifactRetriever;
    }

    public boolean hasArtifacts() {
        return _allArtifacts != null && _allArtifacts.size() > 0;
    }

    public void filterDownloadSpec(List<String> filter) {
        // Replaces the previous filter entirely; repeated entries collapse into one.
        _filterSet = new HashSet<String>();
        _filterSet.addAll(filter);
        updateDownloadableArtifacts();
    }

    private void updateDownloadableArtifacts() {
        try {
            Set<AssetEntity> assets = new TreeSet<AssetEntity>();
            assets.add(_asset);
            // A fresh retriever replaces the field before fetching, so getArtifactRetriever
            // returns it even if the fetch below fails.
            _artifactRetriever = new ALERArtifactRetriever(_endpoint, assets);
            _artifactRetriever.setFilter(_filterSet);
            _artifactRetriever.setFollowDependencies(_shouldFollowDependencies);
            _artifacts = _artifactRetriever.getArtifacts();
        } catch (ConnectionException ife) {
            // On either failure, _artifacts keeps its previous contents.
            AlerUtil.showConnectionLostDialog(ife);
        } catch (InternalFailureException ife) {
            LoggingService.logException(AlCommonPlugin.getDefault(), ife);
        }
    }

    public void setDownloadDedpendencies(boolean followDependencies) {
        // The new flag is applied together with the current filter.
        _shouldFollowDependencies = followDependencies;
        updateDownloadableArtifacts();
    }

}
