// Stand-in for the maker's registry client library (SOAP API): only the members this plug-in calls.
// Each operation is a call of the same name to the repository server stand-in (stubs.repository.
// OpenApiOperations) at the service URL, through stubs.repository.RepositoryClient.
package com.renrevik.registry.openapi.service.v300;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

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

import stubs.repository.RepositoryClient;

public class RenrevikRegistrySoapBindingStub implements RenrevikRegistry
{
    private final String _url;
    private int _timeout;
    private final Map<String, Object> _properties = new HashMap<String, Object>();
    /** Attachments added for the next assetUploadFiles, one per file name. */
    private final List<Object> _attachments = new ArrayList<Object>();

    /** @param url the service URL, e.g. http://host:port/services/RenrevikRegistry */
    public RenrevikRegistrySoapBindingStub(String url)
    {
        _url = url;
    }

    /** Read timeout of the calls in milliseconds. */
    public void setTimeout(int timeout)
    {
        // Only stored: call never passes the timeout on to RepositoryClient, unlike an Axis client
        // stub, where setTimeout sets the timeout of every call made after it.
        _timeout = timeout;
    }

    public void _setProperty(String name, Object value)
    {
        // Only stored: no call reads these properties, unlike an Axis client stub, which copies
        // each cached property onto every call it makes.
        _properties.put(name, value);
    }

    /** Attaches a file (a DataHandler) to the next assetUploadFiles call. */
    public void addAttachment(Object attachment)
    {
        // Kept until assetUploadFiles, the only operation here that sends and clears attachments;
        // an Axis client stub attaches them to whichever operation is called next and then clears
        // them.
        _attachments.add(attachment);
    }

    private Object call(String op, Object... args) throws RemoteException
    {
        try
        {
            return RepositoryClient.call(_url, op, args);
        }
        catch (RemoteException e)
        {
            // OpenAPIException included: the registry's own error
            throw e;
        }
        catch (IOException e)
        {
            throw new RemoteException("Cannot reach the registry at " + _url + ": " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            throw new RemoteException("The registry at " + _url + " failed in " + op + ": " + e, e);
        }
    }

    private static String token(AuthToken token)
    {
        return token == null ? null : token.getToken();
    }

    public AuthToken authTokenCreateWithLicense(String user, String password, String license) throws OpenAPIException, RemoteException
    {
        return new AuthToken((String) call("authTokenCreateWithLicense", user, password, license));
    }

    public void authTokenDelete(AuthToken token) throws OpenAPIException, RemoteException
    {
        call("authTokenDelete", token(token));
    }

    public void authTokenValidate(AuthToken token) throws OpenAPIException, RemoteException
    {
        call("authTokenValidate", token(token));
    }

    public RegistryUser userReadByAuthToken(AuthToken token) throws OpenAPIException, RemoteException
    {
        return (RegistryUser) call("userReadByAuthToken", token(token));
    }

    public Project projectRead(AuthToken token, long projectId) throws OpenAPIException, RemoteException
    {
        return (Project) call("projectRead", token(token), projectId);
    }

    public ProjectAsset[] projectReadAssets(AuthToken token, Project project) throws OpenAPIException, RemoteException
    {
        return (ProjectAsset[]) call("projectReadAssets", token(token), project);
    }

    public Asset[] projectReadPrescribedAssets(AuthToken token, Project project) throws OpenAPIException, RemoteException
    {
        return (Asset[]) call("projectReadPrescribedAssets", token(token), project);
    }

    public Project[] projectQuery(AuthToken token, ProjectCriteria criteria) throws OpenAPIException, RemoteException
    {
        return (Project[]) call("projectQuery", token(token), criteria);
    }

    public AssetSummary[] assetQuerySummary(AuthToken token, AssetCriteria criteria) throws OpenAPIException, RemoteException
    {
        return (AssetSummary[]) call("assetQuerySummary", token(token), criteria);
    }

    public Extraction[] extractionReadProjectExtractions(AuthToken token, long projectId, boolean includeRejected)
        throws OpenAPIException, RemoteException
    {
        return (Extraction[]) call("extractionReadProjectExtractions", token(token), projectId, includeRejected);
    }

    public ExtractionDownload[] extractionCreate(AuthToken token, long projectId, long[] assetIds) throws OpenAPIException, RemoteException
    {
        return (ExtractionDownload[]) call("extractionCreate", token(token), projectId, assetIds);
    }

    public Extraction extractionReadByProjectAndAsset(AuthToken token, long projectId, long assetId) throws OpenAPIException, RemoteException
    {
        return (Extraction) call("extractionReadByProjectAndAsset", token(token), projectId, assetId);
    }

    public FileInfo[] extractionReadFileInfos(AuthToken token, Extraction extraction) throws OpenAPIException, RemoteException
    {
        return (FileInfo[]) call("extractionReadFileInfos", token(token), extraction);
    }

    public String repositoryFileTranslator(AuthToken token, FileInfo fileInfo) throws OpenAPIException, RemoteException
    {
        // The server answers with a path on itself.
        return RepositoryClient.baseUrl(_url) + call("repositoryFileTranslator", token(token), fileInfo);
    }

    public AssetType[] assetTypeQuery(AuthToken token, AssetTypeCriteria criteria) throws OpenAPIException, RemoteException
    {
        return (AssetType[]) call("assetTypeQuery", token(token), criteria);
    }

    public Asset assetRead(AuthToken token, long assetId) throws OpenAPIException, RemoteException
    {
        return (Asset) call("assetRead", token(token), assetId);
    }

    public Asset assetCreate(AuthToken token, String name, String version, long assetTypeId) throws OpenAPIException, RemoteException
    {
        return (Asset) call("assetCreate", token(token), name, version, assetTypeId);
    }

    public void assetAddRegistrarNote(AuthToken token, long assetId, String note) throws OpenAPIException, RemoteException
    {
        call("assetAddRegistrarNote", token(token), assetId, note);
    }

    /** Sends the content of the attachments (added since the last upload) along; they are used up either way. */
    public void assetUploadFiles(AuthToken token, long assetId, String[] fileNames) throws OpenAPIException, RemoteException
    {
        byte[][] contents = new byte[_attachments.size()][];
        try
        {
            for (int i = 0; i < contents.length; i++)
            {
                Object attachment = _attachments.get(i);
                if (!(attachment instanceof DataHandler))
                    throw new RemoteException("Cannot send an attachment of type " + attachment.getClass().getName());
                try (InputStream in = ((DataHandler) attachment).getInputStream())
                {
                    contents[i] = in.readAllBytes();
                }
                catch (IOException e)
                {
                    throw new RemoteException("Cannot read the attachment " + ((DataHandler) attachment).getName() + ": " + e.getMessage(), e);
                }
            }
        }
        finally
        {
            _attachments.clear();
        }
        call("assetUploadFiles", token(token), assetId, fileNames, contents);
    }

    public Asset assetUpdate(AuthToken token, Asset asset) throws OpenAPIException, RemoteException
    {
        return (Asset) call("assetUpdate", token(token), asset);
    }

    public SubmissionFileInfo[] assetGetUnacceptedFiles(AuthToken token, long assetId) throws OpenAPIException, RemoteException
    {
        return (SubmissionFileInfo[]) call("assetGetUnacceptedFiles", token(token), assetId);
    }

    public void assetAcceptFiles(AuthToken token, long assetId, String[] fileNames) throws OpenAPIException, RemoteException
    {
        call("assetAcceptFiles", token(token), assetId, fileNames);
    }

    public String configGetWebResourcePath() throws OpenAPIException, RemoteException
    {
        // The server answers with a path on itself.
        return RepositoryClient.baseUrl(_url) + call("configGetWebResourcePath");
    }

    public long[] subscriptionReadSubscribedAssets(AuthToken token) throws OpenAPIException, RemoteException
    {
        return (long[]) call("subscriptionReadSubscribedAssets", token(token));
    }

    public void subscriptionCreate(AuthToken token, long[] assetIds, boolean failIfSubscribed) throws OpenAPIException, RemoteException
    {
        call("subscriptionCreate", token(token), assetIds, failIfSubscribed);
    }

    public void subscriptionDelete(AuthToken token, long[] assetIds) throws OpenAPIException, RemoteException
    {
        call("subscriptionDelete", token(token), assetIds);
    }

    public void sfidRegisterExtractionBySFIDCandidatesLite(AuthToken token, long projectId, SFIDCandidate[] candidates)
        throws OpenAPIException, RemoteException
    {
        call("sfidRegisterExtractionBySFIDCandidatesLite", token(token), projectId, candidates);
    }
}
