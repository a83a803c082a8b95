// Stand-in for the maker's registry client library (SOAP API): only the operations this plug-in calls.
package com.renrevik.registry.openapi.service.v300;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.renrevik.registry.openapi.base.OpenAPIException;
import com.renrevik.registry.openapi.entity.Asset;
import com.renrevik.registry.openapi.entity.AssetSummary;
import com.renrevik.registry.openapi.entity.AssetType;
import com.renrevik.registry.openapi.entity.AuthToken;
import com.renrevik.registry.openapi.entity.Extraction;
import com.renrevik.registry.openapi.entity.ExtractionDownload;
import com.renrevik.registry.openapi.entity.FileInfo;
import com.renrevik.registry.openapi.entity.Project;
import com.renrevik.registry.openapi.entity.ProjectAsset;
import com.renrevik.registry.openapi.entity.RegistryUser;
import com.renrevik.registry.openapi.entity.SFIDCandidate;
import com.renrevik.registry.openapi.entity.SubmissionFileInfo;
import com.renrevik.registry.openapi.query.AssetCriteria;
import com.renrevik.registry.openapi.query.AssetTypeCriteria;
import com.renrevik.registry.openapi.query.ProjectCriteria;

/**
 * The registry's remote interface. Errors the registry reports are OpenAPIExceptions; a registry that
 * cannot be reached gives a plain RemoteException.
 */
public interface RenrevikRegistry extends Remote
{
    AuthToken authTokenCreateWithLicense(String user, String password, String license) throws OpenAPIException, RemoteException;

    void authTokenDelete(AuthToken token) throws OpenAPIException, RemoteException;

    /** Throws when the token is unknown or was deleted. */
    void authTokenValidate(AuthToken token) throws OpenAPIException, RemoteException;

    RegistryUser userReadByAuthToken(AuthToken token) throws OpenAPIException, RemoteException;

    Project projectRead(AuthToken token, long projectId) throws OpenAPIException, RemoteException;

    ProjectAsset[] projectReadAssets(AuthToken token, Project project) throws OpenAPIException, RemoteException;

    Asset[] projectReadPrescribedAssets(AuthToken token, Project project) throws OpenAPIException, RemoteException;

    Project[] projectQuery(AuthToken token, ProjectCriteria criteria) throws OpenAPIException, RemoteException;

    AssetSummary[] assetQuerySummary(AuthToken token, AssetCriteria criteria) throws OpenAPIException, RemoteException;

    /** includeRejected false leaves out the rejected extractions. */
    Extraction[] extractionReadProjectExtractions(AuthToken token, long projectId, boolean includeRejected)
        throws OpenAPIException, RemoteException;

    ExtractionDownload[] extractionCreate(AuthToken token, long projectId, long[] assetIds) throws OpenAPIException, RemoteException;

    Extraction extractionReadByProjectAndAsset(AuthToken token, long projectId, long assetId) throws OpenAPIException, RemoteException;

    FileInfo[] extractionReadFileInfos(AuthToken token, Extraction extraction) throws OpenAPIException, RemoteException;

    /** The download URL of the file. */
    String repositoryFileTranslator(AuthToken token, FileInfo fileInfo) throws OpenAPIException, RemoteException;

    AssetType[] assetTypeQuery(AuthToken token, AssetTypeCriteria criteria) throws OpenAPIException, RemoteException;

    Asset assetRead(AuthToken token, long assetId) throws OpenAPIException, RemoteException;

    Asset assetCreate(AuthToken token, String name, String version, long assetTypeId) throws OpenAPIException, RemoteException;

    void assetAddRegistrarNote(AuthToken token, long assetId, String note) throws OpenAPIException, RemoteException;

    /** Uploads the files attached to the stub before this call, one per name, as unaccepted files. */
    void assetUploadFiles(AuthToken token, long assetId, String[] fileNames) throws OpenAPIException, RemoteException;

    /** Saves the asset's description and custom data; returns the saved asset. */
    Asset assetUpdate(AuthToken token, Asset asset) throws OpenAPIException, RemoteException;

    SubmissionFileInfo[] assetGetUnacceptedFiles(AuthToken token, long assetId) throws OpenAPIException, RemoteException;

    void assetAcceptFiles(AuthToken token, long assetId, String[] fileNames) throws OpenAPIException, RemoteException;

    /** The URL of the registry's web pages. */
    String configGetWebResourcePath() throws OpenAPIException, RemoteException;

    long[] subscriptionReadSubscribedAssets(AuthToken token) throws OpenAPIException, RemoteException;

    /** failIfSubscribed true fails when the user already subscribes to one of the assets. */
    void subscriptionCreate(AuthToken token, long[] assetIds, boolean failIfSubscribed) throws OpenAPIException, RemoteException;

    void subscriptionDelete(AuthToken token, long[] assetIds) throws OpenAPIException, RemoteException;

    /**
     * Registers files a project uses by their fingerprints: each one that matches a file of an asset
     * records that the project (and the candidate's user) uses that asset.
     */
    void sfidRegisterExtractionBySFIDCandidatesLite(AuthToken token, long projectId, SFIDCandidate[] candidates)
        throws OpenAPIException, RemoteException;
}
