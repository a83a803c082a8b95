/*
 * Stand-in plumbing: the repository server stand-in's operations for the registry client (RenrevikRegistrySoapBindingStub
 * in com.renrevik.registry.openapi.*). Each public method is one operation that RepositoryClient.call names.
 * The first argument of a token call is the auth token's string; an unknown token fails with INVALID_TOKEN.
 */
package stubs.repository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.renrevik.registry.openapi.base.OpenAPIException;
import com.renrevik.registry.openapi.entity.Asset;
import com.renrevik.registry.openapi.entity.AssetSummary;
import com.renrevik.registry.openapi.entity.AssetType;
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
import com.renrevik.util.flashtrax.FlashTrax;

/**
 * Serves the registry's remote operations from the records held in the RepositoryStore passed in,
 * which every method reads or changes in place. Most operations first resolve the caller's user
 * from the token string through user(token), which throws INVALID_TOKEN for an unknown token; the
 * project, asset and extraction helpers then throw coded OpenAPIExceptions for ids the store
 * lacks. Results are built as new client entities from the store's records. extractionCreate and
 * usage detection share extraction(), which reuses a user's extraction of an asset that is not
 * rejected, or adds a tentative one and lists the asset in the project as in process. Usage
 * detection hashes the content of the store's asset files with FlashTrax on each call and matches
 * candidates against those fingerprints.
 */
public class OpenApiOperations
{
    /** Where the server serves its web pages (RepositoryServer). */
    public static final String WEB_RESOURCE_PATH = "/";
    /** Where the server would serve file content: FILES_PATH + id + "/" + name (repositoryFileTranslator). */
    public static final String FILES_PATH = "/files/";
    /** Status of a project asset that a project started to use (extractionCreate, usage detection). */
    public static final String PROJECT_ASSET_IN_PROCESS = "IN PROCESS";
    /** Status of a new extraction. */
    public static final String EXTRACTION_TENTATIVE = "Tentative";
    public static final String EXTRACTION_REJECTED = "Rejected";
    /** The fingerprint algorithm of FlashTrax; a candidate with no algorithm uses it. */
    public static final String SFID_ALGORITHM = "SHA-1";

    private final RepositoryStore _store;

    public OpenApiOperations(RepositoryStore store)
    {
        _store = store;
    }

    // ---- session

    /** Returns the new session's token. */
    public String authTokenCreateWithLicense(String user, String password, String license) throws OpenAPIException
    {
        RepositoryStore.UserRec rec = _store.authenticate(user, password);
        if (rec == null)
            throw error(RepositoryErrors.INVALID_CREDENTIALS, "Invalid user name or password for " + user, user);
        return _store.openSession(rec);
    }

    public void authTokenDelete(String token) throws OpenAPIException
    {
        user(token);
        _store.sessions.remove(token);
    }

    public void authTokenValidate(String token) throws OpenAPIException
    {
        user(token);
    }

    public RegistryUser userReadByAuthToken(String token) throws OpenAPIException
    {
        return new RegistryUser(user(token).id);
    }

    // ---- projects

    public Project projectRead(String token, long projectId) throws OpenAPIException
    {
        user(token);
        return new Project(project(projectId).id);
    }

    public ProjectAsset[] projectReadAssets(String token, Project project) throws OpenAPIException
    {
        user(token);
        RepositoryStore.ProjectRec rec = project(project == null ? 0 : project.getID());
        List<ProjectAsset> result = new ArrayList<ProjectAsset>();
        for (RepositoryStore.ProjectAssetRec pa : _store.projectAssets.values())
            if (pa.projectId == rec.id && _store.assets.containsKey(pa.assetId))
            {
                List<Extraction> extractions = new ArrayList<Extraction>();
                for (RepositoryStore.ExtractionRec ex : _store.extractions.values())
                    if (ex.projectId == rec.id && ex.assetId == pa.assetId)
                        extractions.add(toExtraction(ex));
                result.add(new ProjectAsset(pa.assetId, pa.status, typeIcon(_store.assets.get(pa.assetId)),
                    extractions.toArray(new Extraction[0])));
            }
        return result.toArray(new ProjectAsset[0]);
    }

    public Asset[] projectReadPrescribedAssets(String token, Project project) throws OpenAPIException
    {
        user(token);
        RepositoryStore.ProjectRec rec = project(project == null ? 0 : project.getID());
        List<Asset> result = new ArrayList<Asset>();
        for (long assetId : rec.prescribed)
            if (_store.assets.containsKey(assetId))
                result.add(toAsset(_store.assets.get(assetId)));
        return result.toArray(new Asset[0]);
    }

    /** The projects the criteria's user is a member of; every project for no criteria or user 0. */
    public Project[] projectQuery(String token, ProjectCriteria criteria) throws OpenAPIException
    {
        user(token);
        long userId = criteria == null ? 0 : criteria.getUserCriteria();
        List<Project> result = new ArrayList<Project>();
        for (RepositoryStore.ProjectRec rec : _store.projects.values())
            if (userId == 0 || rec.members.contains(userId))
                result.add(new Project(rec.id));
        return result.toArray(new Project[0]);
    }

    // ---- assets

    /** Assets whose name, version or description contain the general criteria (ignoring case). */
    public AssetSummary[] assetQuerySummary(String token, AssetCriteria criteria) throws OpenAPIException
    {
        user(token);
        String text = criteria == null || criteria.getGeneralCriteria() == null ? "" : criteria.getGeneralCriteria().trim().toLowerCase();
        boolean browsableOnly = criteria != null && "true".equalsIgnoreCase(criteria.getBrowsableOnlyCriteria());
        List<AssetSummary> result = new ArrayList<AssetSummary>();
        for (RepositoryStore.AssetRec rec : _store.assets.values())
        {
            if (browsableOnly && !("Registered".equalsIgnoreCase(rec.registrationStatus) && "Active".equalsIgnoreCase(rec.activeStatus)))
                continue;
            if (text.isEmpty() || (rec.name + "\n" + rec.version + "\n" + rec.description).toLowerCase().contains(text))
                result.add(new AssetSummary(rec.id, rec.name, rec.version));
        }
        return result.toArray(new AssetSummary[0]);
    }

    /** Every asset type (the criteria select nothing narrower). */
    public AssetType[] assetTypeQuery(String token, AssetTypeCriteria criteria) throws OpenAPIException
    {
        user(token);
        List<AssetType> result = new ArrayList<AssetType>();
        for (RepositoryStore.AssetTypeRec rec : _store.assetTypes.values())
            result.add(new AssetType(rec.id, rec.name));
        return result.toArray(new AssetType[0]);
    }

    public Asset assetRead(String token, long assetId) throws OpenAPIException
    {
        user(token);
        return toAsset(asset(assetId));
    }

    /** A new, unsubmitted asset. */
    public Asset assetCreate(String token, String name, String version, long assetTypeId) throws OpenAPIException
    {
        user(token);
        if (!_store.assetTypes.containsKey(assetTypeId))
            throw error(RepositoryErrors.UNKNOWN_ASSET_TYPE, "No asset type " + assetTypeId, String.valueOf(assetTypeId));
        String v = version == null ? "" : version;
        for (RepositoryStore.AssetRec rec : _store.assets.values())
            if (rec.name.equals(name) && rec.version.equals(v))
                throw error(RepositoryErrors.ASSET_EXISTS, "Asset " + name + " " + v + " exists", name, v);
        RepositoryStore.AssetRec rec = new RepositoryStore.AssetRec();
        rec.id = _store.nextId();
        rec.name = name;
        rec.version = v;
        rec.typeId = assetTypeId;
        rec.registrationStatus = "Unsubmitted";
        rec.uuid = UUID.nameUUIDFromBytes(("asset-" + rec.id).getBytes(StandardCharsets.UTF_8)).toString();
        _store.assets.put(rec.id, rec);
        return toAsset(rec);
    }

    public void assetAddRegistrarNote(String token, long assetId, String note) throws OpenAPIException
    {
        RepositoryStore.UserRec user = user(token);
        RepositoryStore.AssetRec rec = asset(assetId);
        rec.registrarNotes += (rec.registrarNotes.isEmpty() ? "" : "\n") + user.name + ": " + note;
    }

    /** Stores contents[i] as the unaccepted file names[i] of the asset, replacing a file of that name. */
    public void assetUploadFiles(String token, long assetId, String[] names, byte[][] contents) throws OpenAPIException
    {
        user(token);
        RepositoryStore.AssetRec asset = asset(assetId);
        for (int i = 0; i < names.length; i++)
        {
            if (i >= contents.length)
                throw error(RepositoryErrors.UNKNOWN_FILE, "No attachment for " + names[i], names[i]);
            RepositoryStore.FileRec file = file(asset.id, names[i]);
            if (file == null)
            {
                file = new RepositoryStore.FileRec();
                file.id = _store.nextId();
                file.assetId = asset.id;
                file.name = names[i];
                _store.files.put(file.id, file);
            }
            file.content = contents[i];
            file.accepted = false;
        }
    }

    /** Saves description and custom data. */
    public Asset assetUpdate(String token, Asset asset) throws OpenAPIException
    {
        user(token);
        RepositoryStore.AssetRec rec = asset(asset == null ? 0 : asset.getID());
        rec.description = asset.getDescription() == null ? "" : asset.getDescription();
        rec.customData = asset.getCustomData() == null ? "" : asset.getCustomData();
        rec.updated = new Date();
        return toAsset(rec);
    }

    public SubmissionFileInfo[] assetGetUnacceptedFiles(String token, long assetId) throws OpenAPIException
    {
        user(token);
        asset(assetId);
        List<SubmissionFileInfo> result = new ArrayList<SubmissionFileInfo>();
        for (RepositoryStore.FileRec file : _store.files.values())
            if (file.assetId == assetId && !file.accepted)
                result.add(new SubmissionFileInfo(file.name, file.content.length));
        return result.toArray(new SubmissionFileInfo[0]);
    }

    /** Accepts the uploaded files; that completes the submission of an unsubmitted asset. */
    public void assetAcceptFiles(String token, long assetId, String[] names) throws OpenAPIException
    {
        user(token);
        RepositoryStore.AssetRec asset = asset(assetId);
        List<RepositoryStore.FileRec> files = new ArrayList<RepositoryStore.FileRec>();
        for (String name : names)
        {
            RepositoryStore.FileRec file = file(asset.id, name);
            if (file == null)
                throw error(RepositoryErrors.UNKNOWN_FILE, "Asset " + assetId + " has no file " + name, name);
            files.add(file);
        }
        for (RepositoryStore.FileRec file : files)
            file.accepted = true;
        if ("Unsubmitted".equalsIgnoreCase(asset.registrationStatus))
            asset.registrationStatus = "Submitted";
        asset.updated = new Date();
    }

    /** The path of the web pages on this server; the client puts its server URL in front. */
    public String configGetWebResourcePath()
    {
        return WEB_RESOURCE_PATH;
    }

    // ---- extractions and files

    public Extraction[] extractionReadProjectExtractions(String token, long projectId, boolean includeRejected) throws OpenAPIException
    {
        user(token);
        project(projectId);
        List<Extraction> result = new ArrayList<Extraction>();
        for (RepositoryStore.ExtractionRec ex : _store.extractions.values())
            if (ex.projectId == projectId && (includeRejected || !EXTRACTION_REJECTED.equalsIgnoreCase(ex.status)))
                result.add(toExtraction(ex));
        return result.toArray(new Extraction[0]);
    }

    /** The user's extraction of each asset into the project (made if there is none) with the asset's files. */
    public ExtractionDownload[] extractionCreate(String token, long projectId, long[] assetIds) throws OpenAPIException
    {
        RepositoryStore.UserRec user = user(token);
        project(projectId);
        for (long assetId : assetIds)
            asset(assetId);
        List<ExtractionDownload> result = new ArrayList<ExtractionDownload>();
        for (long assetId : assetIds)
        {
            RepositoryStore.ExtractionRec ex = extraction(projectId, assetId, user.id);
            result.add(new ExtractionDownload(ex.id, assetId, fileInfos(assetId)));
        }
        return result.toArray(new ExtractionDownload[0]);
    }

    /** The user's own extraction of the asset in the project, else another user's; rejected ones last. */
    public Extraction extractionReadByProjectAndAsset(String token, long projectId, long assetId) throws OpenAPIException
    {
        RepositoryStore.UserRec user = user(token);
        project(projectId);
        asset(assetId);
        RepositoryStore.ExtractionRec best = null;
        int bestRank = Integer.MAX_VALUE;
        for (RepositoryStore.ExtractionRec ex : _store.extractions.values())
            if (ex.projectId == projectId && ex.assetId == assetId)
            {
                int rank = (ex.userId == user.id ? 0 : 1) + (EXTRACTION_REJECTED.equalsIgnoreCase(ex.status) ? 2 : 0);
                if (rank < bestRank)
                {
                    best = ex;
                    bestRank = rank;
                }
            }
        if (best == null)
            throw error(RepositoryErrors.GENERAL, "Asset " + assetId + " was not extracted into project " + projectId,
                "Asset " + assetId + " was not extracted into project " + projectId);
        return toExtraction(best);
    }

    public FileInfo[] extractionReadFileInfos(String token, Extraction extraction) throws OpenAPIException
    {
        user(token);
        RepositoryStore.ExtractionRec ex = extraction == null ? null : _store.extractions.get(extraction.getID());
        if (ex == null)
            throw error(RepositoryErrors.GENERAL, "No such extraction", "No such extraction");
        return fileInfos(ex.assetId);
    }

    /** The path on this server where the file's content is served; the client puts its server URL in front. */
    public String repositoryFileTranslator(String token, FileInfo fileInfo) throws OpenAPIException
    {
        user(token);
        String name = fileInfo == null ? "" : fileInfo.getName();
        long id = fileInfo == null ? 0 : fileInfo.getID();
        RepositoryStore.ArtifactRec artifact = _store.artifacts.get(id);
        RepositoryStore.FileRec file = _store.files.get(id);
        if (!(artifact != null && !artifact.external || file != null && file.accepted))
            throw error(RepositoryErrors.UNKNOWN_FILE, "No file " + name, name);
        try
        {
            return FILES_PATH + id + "/" + URLEncoder.encode(artifact != null ? artifact.name : file.name, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---- subscriptions

    public long[] subscriptionReadSubscribedAssets(String token) throws OpenAPIException
    {
        Set<Long> assets = _store.subscriptions.get(user(token).id);
        long[] result = new long[assets == null ? 0 : assets.size()];
        if (assets != null)
        {
            Iterator<Long> ids = assets.iterator();
            for (int i = 0; i < result.length; i++)
                result[i] = ids.next();
        }
        return result;
    }

    public void subscriptionCreate(String token, long[] assetIds, boolean failIfSubscribed) throws OpenAPIException
    {
        RepositoryStore.UserRec user = user(token);
        Set<Long> assets = _store.subscriptions.computeIfAbsent(user.id, k -> new LinkedHashSet<Long>());
        for (long assetId : assetIds)
        {
            asset(assetId);
            if (failIfSubscribed && assets.contains(assetId))
                throw error(RepositoryErrors.GENERAL, user.name + " already subscribes to asset " + assetId,
                    user.name + " already subscribes to asset " + assetId);
        }
        for (long assetId : assetIds)
            assets.add(assetId);
    }

    public void subscriptionDelete(String token, long[] assetIds) throws OpenAPIException
    {
        Set<Long> assets = _store.subscriptions.get(user(token).id);
        if (assets != null)
            for (long assetId : assetIds)
                assets.remove(assetId);
    }

    // ---- usage detection

    /**
     * Matches each candidate's fingerprint against the fingerprints of the asset files this server holds
     * (artifacts and accepted uploaded files) and records, once, that the project and the candidate's user
     * (else the caller) use the asset: a usage record per file and an extraction.
     */
    public void sfidRegisterExtractionBySFIDCandidatesLite(String token, long projectId, SFIDCandidate[] candidates)
        throws OpenAPIException
    {
        RepositoryStore.UserRec user = user(token);
        project(projectId);
        Map<String, Set<Long>> assetsByFingerprint = new HashMap<String, Set<Long>>();
        for (RepositoryStore.ArtifactRec artifact : _store.artifacts.values())
            if (!artifact.external)
                assetsByFingerprint.computeIfAbsent(FlashTrax.getHash(artifact.content), k -> new LinkedHashSet<Long>()).add(artifact.assetId);
        for (RepositoryStore.FileRec file : _store.files.values())
            if (file.accepted)
                assetsByFingerprint.computeIfAbsent(FlashTrax.getHash(file.content), k -> new LinkedHashSet<Long>()).add(file.assetId);

        for (SFIDCandidate candidate : candidates)
        {
            if (candidate == null || candidate.getSFID() == null)
                continue;
            if (candidate.getSFIDAlgorithm() != null && !SFID_ALGORITHM.equalsIgnoreCase(candidate.getSFIDAlgorithm()))
                continue;
            Set<Long> assets = assetsByFingerprint.get(candidate.getSFID().toLowerCase());
            if (assets == null)
                continue;
            long userId = _store.users.containsKey(candidate.getGeneratedByID()) ? candidate.getGeneratedByID() : user.id;
            for (long assetId : assets)
            {
                if (!hasUsage(projectId, userId, assetId, candidate.getSFID(), candidate.getFilepath()))
                {
                    RepositoryStore.UsageRec usage = new RepositoryStore.UsageRec();
                    usage.id = _store.nextId();
                    usage.projectId = projectId;
                    usage.userId = userId;
                    usage.assetId = assetId;
                    usage.fingerprint = candidate.getSFID();
                    usage.fileName = candidate.getFilepath();
                    _store.usages.put(usage.id, usage);
                }
                extraction(projectId, assetId, userId);
            }
        }
    }

    // ---- helpers

    private static OpenAPIException error(int code, String message, String... args)
    {
        return new OpenAPIException(args, code, message, "", "");
    }

    private RepositoryStore.UserRec user(String token) throws OpenAPIException
    {
        RepositoryStore.UserRec user = _store.userForToken(token);
        if (user == null)
            throw error(RepositoryErrors.INVALID_TOKEN, "Invalid or expired auth token");
        return user;
    }

    private RepositoryStore.ProjectRec project(long id) throws OpenAPIException
    {
        RepositoryStore.ProjectRec rec = _store.projects.get(id);
        if (rec == null)
            throw error(RepositoryErrors.UNKNOWN_PROJECT, "No project " + id, String.valueOf(id));
        return rec;
    }

    private RepositoryStore.AssetRec asset(long id) throws OpenAPIException
    {
        RepositoryStore.AssetRec rec = _store.assets.get(id);
        if (rec == null)
            throw error(RepositoryErrors.UNKNOWN_ASSET, "No asset " + id, String.valueOf(id));
        return rec;
    }

    private RepositoryStore.FileRec file(long assetId, String name)
    {
        for (RepositoryStore.FileRec file : _store.files.values())
            if (file.assetId == assetId && file.name.equals(name))
                return file;
        return null;
    }

    private String typeIcon(RepositoryStore.AssetRec rec)
    {
        RepositoryStore.AssetTypeRec type = _store.assetTypes.get(rec.typeId);
        return type == null ? "" : type.icon;
    }

    private Asset toAsset(RepositoryStore.AssetRec rec)
    {
        return new Asset(rec.id, typeIcon(rec), rec.description, rec.customData);
    }

    private static Extraction toExtraction(RepositoryStore.ExtractionRec rec)
    {
        return new Extraction(rec.id, rec.userId, rec.status);
    }

    /** The downloadable files of an asset: its artifacts (not the external ones) and its accepted uploaded files. */
    private FileInfo[] fileInfos(long assetId)
    {
        List<FileInfo> result = new ArrayList<FileInfo>();
        for (RepositoryStore.ArtifactRec artifact : _store.artifacts.values())
            if (artifact.assetId == assetId && !artifact.external)
                result.add(new FileInfo(artifact.id, artifact.name, artifact.relativeUri));
        for (RepositoryStore.FileRec file : _store.files.values())
            if (file.assetId == assetId && file.accepted)
                result.add(new FileInfo(file.id, file.name, file.name));
        return result.toArray(new FileInfo[0]);
    }

    /**
     * The user's extraction of the asset into the project that is not rejected; made (tentative) if there is
     * none. The project then lists the asset (in process) if it did not.
     */
    private RepositoryStore.ExtractionRec extraction(long projectId, long assetId, long userId)
    {
        for (RepositoryStore.ExtractionRec ex : _store.extractions.values())
            if (ex.projectId == projectId && ex.assetId == assetId && ex.userId == userId
                && !EXTRACTION_REJECTED.equalsIgnoreCase(ex.status))
                return ex;
        RepositoryStore.ExtractionRec ex = new RepositoryStore.ExtractionRec();
        ex.id = _store.nextId();
        ex.projectId = projectId;
        ex.assetId = assetId;
        ex.userId = userId;
        ex.status = EXTRACTION_TENTATIVE;
        _store.extractions.put(ex.id, ex);
        boolean listed = false;
        for (RepositoryStore.ProjectAssetRec pa : _store.projectAssets.values())
            listed |= pa.projectId == projectId && pa.assetId == assetId;
        if (!listed)
        {
            RepositoryStore.ProjectAssetRec pa = new RepositoryStore.ProjectAssetRec();
            pa.id = _store.nextId();
            pa.projectId = projectId;
            pa.assetId = assetId;
            pa.status = PROJECT_ASSET_IN_PROCESS;
            _store.projectAssets.put(pa.id, pa);
        }
        return ex;
    }

    private boolean hasUsage(long projectId, long userId, long assetId, String fingerprint, String fileName)
    {
        for (RepositoryStore.UsageRec usage : _store.usages.values())
            if (usage.projectId == projectId && usage.userId == userId && usage.assetId == assetId
                && usage.fingerprint.equalsIgnoreCase(fingerprint) && String.valueOf(usage.fileName).equals(String.valueOf(fileName)))
                return true;
        return false;
    }
}
