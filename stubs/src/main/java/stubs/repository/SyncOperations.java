/*
 * Stand-in plumbing: the repository server stand-in's operations for the sync API endpoint (ALER30Endpoint
 * and its helpers in com.bea.sync.*). Each public method is one operation that RepositoryClient.call names.
 * The first argument of every operation but syncLogin is the session token; an unknown token fails with
 * INVALID_TOKEN.
 *
 * Sync assets: a model asset is named "<namespace>/<model>" (or "<model>") and contains (relationship
 * "contains") one service asset per service of its composites, named "<model asset name>/<service>". Both
 * have syncSource = the model name. A model asset's xml is the model (sync "model" element holding its SCA
 * composites), a service asset's xml its SCA service element; the server puts the sync extension (assetInfo:
 * namespace, name, ID = asset id) into every service it sends. Assets without xml get XML made from their
 * records.
 */
package stubs.repository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.osoa.xmlns.sca.x10.Composite;
import org.osoa.xmlns.sca.x10.CompositeDocument;
import org.osoa.xmlns.sca.x10.Service;

import com.bea.sync.common.scm.SCMSpec;
import com.bea.sync.model.SyncModel;
import com.bea.sync.plugin.aler30.query.ConsumableServicesCriteria;
import com.bea.sync.repmodel.artifact.Artifact;
import com.bea.sync.repmodel.artifact.RepositoryArtifact;
import com.bea.sync.repmodel.entity.ArtifactEntity;
import com.bea.sync.repmodel.entity.AssetConstants;
import com.bea.sync.repmodel.entity.AssetEntity;
import com.bea.sync.repmodel.entity.AssetTypeEntity;
import com.bea.sync.repmodel.entity.CategorizationEntity;
import com.bea.sync.repmodel.entity.CategorizationTypeEntity;
import com.bea.sync.repmodel.entity.CustomDataEntity;
import com.bea.sync.repmodel.entity.ProjectEntity;
import com.bea.sync.repmodel.entity.RelationshipEntity;
import com.bea.sync.repmodel.entity.RelationshipTypeEntity;
import com.bea.sync.repmodel.query.QueryCriteria;
import com.bea.sync.repmodel.query.QueryCriteriaCategorizationTerm;
import com.bea.sync.repmodel.query.QueryCriteriaGeneralTerm;
import com.bea.sync.repmodel.query.QueryCriteriaGroup;
import com.bea.sync.repmodel.query.QueryCriteriaTerm;
import com.bea.sync.repmodel.rep.RepositoryException;
import com.bea.sync.repmodel.rep.RepositoryTypes;
import com.bea.sync.repmodel.service.PublicService;
import com.bea.sync.repmodel.types.RepModelTypes;
import com.bea.sync.submit.SubmitException;
import com.bea.sync.submit.SyncModelSpec;
import com.bea.xmlns.sync.x30.AquaLogicExtension;
import com.bea.xmlns.sync.x30.AssetInfo;
import com.bea.xmlns.sync.x30.ExtensionDocument;
import com.bea.xmlns.sync.x30.ModelContent;
import com.bea.xmlns.sync.x30.ModelDocument;

public class SyncOperations
{
    /** The source info of assets that come from a sync model (query key ENTITY_SOURCE_INFO). */
    private static final String SYNC_SOURCE_INFO = "ALSync";
    /** Names of the asset types of model and service assets. */
    private static final String MODEL_TYPE = "SCA Model";
    private static final String SERVICE_TYPE = "Service";
    private static final String REGISTERED = AssetConstants.RegistrationStatus.REGISTERED.getDisplayName();
    private static final String SUBMITTED = AssetConstants.RegistrationStatus.SUBMITTED.getDisplayName();
    private static final String COMPOSITE_ARTIFACT_TYPE = "composite";
    private static final QName EXTENSION_ELEMENT = ExtensionDocument.type.getDocumentElementName();
    private static final String NAMESPACE_PROPERTY = CustomDataEntity.SyncProperty.ENTITY_NAMESPACE.getName();
    private static final String PRODUCT_PROPERTY = CustomDataEntity.SyncProperty.ENTITY_PRODUCT.getName();
    private static final String PRODUCT_VERSION_PROPERTY = CustomDataEntity.SyncProperty.ENTITY_PRODUCT_VERSION.getName();

    private final RepositoryStore _store;

    public SyncOperations(RepositoryStore store)
    {
        _store = store;
    }

    // Session

    /** Opens a session for the user; returns its token. */
    public String syncLogin(String user, String password) throws RepositoryException
    {
        RepositoryStore.UserRec rec = _store.authenticate(user == null ? "" : user, password == null ? "" : password);
        if (rec == null)
            throw new RepositoryException(RepositoryErrors.INVALID_CREDENTIALS, user);
        return _store.openSession(rec);
    }

    public void syncLogout(String token)
    {
        _store.sessions.remove(token);
    }

    // Projects and artifact stores

    /** The projects the user is a member of. */
    public ProjectEntity[] syncGetUserProjects(String token) throws RepositoryException
    {
        RepositoryStore.UserRec user = user(token);
        List<ProjectEntity> projects = new ArrayList<ProjectEntity>();
        for (RepositoryStore.ProjectRec p : _store.projects.values())
            if (p.members.contains(user.id))
                projects.add(new ProjectEntity(p.id, p.name));
        return projects.toArray(new ProjectEntity[0]);
    }

    public ProjectEntity[] syncGetAllProjects(String token) throws RepositoryException
    {
        user(token);
        List<ProjectEntity> projects = new ArrayList<ProjectEntity>();
        for (RepositoryStore.ProjectRec p : _store.projects.values())
            projects.add(new ProjectEntity(p.id, p.name));
        return projects.toArray(new ProjectEntity[0]);
    }

    /** The assets of a project (its project-asset records and the assets prescribed for it), by name. */
    public AssetEntity[] syncGetProjectAssets(String token, long projectId) throws RepositoryException
    {
        user(token);
        RepositoryStore.ProjectRec project = project(projectId);
        Set<AssetEntity> assets = new LinkedHashSet<AssetEntity>();
        for (RepositoryStore.ProjectAssetRec pa : _store.projectAssets.values())
        {
            RepositoryStore.AssetRec a = _store.assets.get(pa.assetId);
            if (pa.projectId == projectId && a != null)
                assets.add(entity(a));
        }
        for (long assetId : project.prescribed)
            if (_store.assets.containsKey(assetId))
                assets.add(entity(_store.assets.get(assetId)));
        return sorted(assets);
    }

    public HashSet<SCMSpec> syncGetExternalArtifactStores(String token) throws RepositoryException
    {
        user(token);
        HashSet<SCMSpec> stores = new HashSet<SCMSpec>();
        for (RepositoryStore.ArtifactStoreRec s : _store.artifactStores.values())
            stores.add(new SCMSpec(s.name, s.host, s.basePath, s.downloadUri.isEmpty() ? null : s.downloadUri));
        return stores;
    }

    // Types, relationships, queries

    public RepositoryTypes syncGetRepositoryTypes(String token) throws RepositoryException
    {
        user(token);
        List<AssetTypeEntity> assetTypes = new ArrayList<AssetTypeEntity>();
        for (RepositoryStore.AssetTypeRec t : _store.assetTypes.values())
            assetTypes.add(new AssetTypeEntity(t.id, t.name));

        List<CategorizationTypeEntity> categorizationTypes = new ArrayList<CategorizationTypeEntity>();
        Map<Long, CategorizationEntity> categorizations = new HashMap<Long, CategorizationEntity>();
        for (RepositoryStore.CategorizationTypeRec t : _store.categorizationTypes.values())
        {
            CategorizationTypeEntity type = new CategorizationTypeEntity(t.id, t.name);
            categorizationTypes.add(type);
            for (RepositoryStore.CategorizationRec c : _store.categorizations.values())
                if (c.typeId == t.id)
                    categorizations.put(c.id, new CategorizationEntity(c.id, c.name, type));
        }
        for (RepositoryStore.CategorizationRec c : _store.categorizations.values())
            if (categorizations.containsKey(c.id) && c.parentId != 0)
                categorizations.get(c.id).setSuper(categorizations.get(c.parentId));

        List<RelationshipTypeEntity> relationshipTypes = new ArrayList<RelationshipTypeEntity>();
        for (RepositoryStore.RelationshipTypeRec t : _store.relationshipTypes.values())
            relationshipTypes.add(relationshipType(t));

        return new RepositoryTypes(assetTypes.toArray(new AssetTypeEntity[0]),
            categorizationTypes.toArray(new CategorizationTypeEntity[0]),
            relationshipTypes.toArray(new RelationshipTypeEntity[0]));
    }

    /**
     * The relationships of an asset: all of them (typeId 0, direction null), or those of one type where
     * the asset is the source (TO_TARGET) or the target (TO_SOURCE).
     */
    public RelationshipEntity[] syncGetRelationships(String token, long assetId, long typeId, String direction)
        throws RepositoryException
    {
        user(token);
        asset(assetId);
        List<RelationshipEntity> result = new ArrayList<RelationshipEntity>();
        for (RepositoryStore.RelationshipRec r : _store.relationships.values())
        {
            boolean source = r.sourceId == assetId;
            boolean target = r.targetId == assetId;
            if ((typeId != 0 && r.typeId != typeId)
                || !(direction == null ? source || target
                    : RelationshipEntity.Direction.TO_TARGET.name().equals(direction) ? source : target))
                continue;
            RelationshipEntity entity = relationship(r);
            if (entity != null)
                result.add(entity);
        }
        return result.toArray(new RelationshipEntity[0]);
    }

    /** The assets that meet the criteria (all for null), by name. */
    public AssetEntity[] syncQueryAssets(String token, QueryCriteria criteria) throws RepositoryException
    {
        user(token);
        List<AssetEntity> result = new ArrayList<AssetEntity>();
        for (RepositoryStore.AssetRec a : _store.assets.values())
            if (criteria == null || matches(a, criteria))
                result.add(entity(a));
        return sorted(result);
    }

    private boolean matches(RepositoryStore.AssetRec a, QueryCriteria criteria) throws RepositoryException
    {
        if (criteria instanceof QueryCriteriaGroup)
        {
            QueryCriteriaGroup group = (QueryCriteriaGroup) criteria;
            boolean and = group.getQualifier() == QueryCriteriaGroup.Qualifier.AND;
            for (QueryCriteria part : group.getCriteria())
                if (matches(a, part) != and)
                    return !and;
            return and || group.getCriteria().isEmpty();
        }
        if (criteria instanceof ConsumableServicesCriteria)
            return a.consumable;
        if (criteria instanceof QueryCriteriaGeneralTerm)
        {
            String text = (a.name + " " + a.description).toLowerCase(Locale.ROOT);
            for (String word : ((QueryCriteriaGeneralTerm) criteria).getValue().toLowerCase(Locale.ROOT).split("\\s+"))
                if (!text.contains(word))
                    return false;
            return true;
        }
        if (criteria instanceof QueryCriteriaCategorizationTerm)
        {
            QueryCriteriaCategorizationTerm term = (QueryCriteriaCategorizationTerm) criteria;
            boolean negate = term.getOperator() == QueryCriteriaTerm.Operator.NEQ;
            QueryCriteriaTerm.Operator op = negate ? QueryCriteriaTerm.Operator.EQ : term.getOperator();
            return hasCategorization(a, term.getCategorizationTypeName(), op, term.getCategorizationName()) != negate;
        }
        if (criteria instanceof QueryCriteriaTerm)
        {
            QueryCriteriaTerm term = (QueryCriteriaTerm) criteria;
            return compare(field(a, term.getKey()), term.getOperator(), term.getValue());
        }
        throw new RepositoryException(RepositoryErrors.GENERAL, "Unknown query criteria " + criteria);
    }

    private String field(RepositoryStore.AssetRec a, QueryCriteriaTerm.Key key)
    {
        switch (key)
        {
        case NAME: return a.name;
        case VERSION: return a.version;
        case DESCRIPTION: return a.description;
        case NAMESPACE: return a.namespace;
        case UUID: return a.uuid;
        case ASSET_TYPE:
            RepositoryStore.AssetTypeRec type = _store.assetTypes.get(a.typeId);
            return type == null ? "" : type.name;
        case ACTIVE_STATUS: return a.activeStatus;
        case REGISTRATION_STATUS: return a.registrationStatus;
        case ENTITY_SOURCE_INFO: return a.syncSource.isEmpty() ? "" : SYNC_SOURCE_INFO;
        default: return "";
        }
    }

    /** EQ/NEQ ignore case; LIKE: "*"/"%" any text, "?"/"_" one character, without wildcards "contains". */
    private static boolean compare(String value, QueryCriteriaTerm.Operator op, String pattern)
    {
        String v = value == null ? "" : value;
        String p = pattern == null ? "" : pattern;
        switch (op)
        {
        case EQ: return v.equalsIgnoreCase(p);
        case NEQ: return !v.equalsIgnoreCase(p);
        default:
            if (!p.matches(".*[*%?_].*"))
                return v.toLowerCase(Locale.ROOT).contains(p.toLowerCase(Locale.ROOT));
            StringBuilder regex = new StringBuilder();
            for (char c : p.toCharArray())
                regex.append(c == '*' || c == '%' ? ".*" : c == '?' || c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v).matches();
        }
    }

    /** The asset carries a categorization of that type (or one nested in it) whose name compares. */
    private boolean hasCategorization(RepositoryStore.AssetRec a, String typeName, QueryCriteriaTerm.Operator op, String name)
    {
        for (long id : a.categorizations)
        {
            Set<Long> seen = new HashSet<Long>();
            for (RepositoryStore.CategorizationRec c = _store.categorizations.get(id); c != null && seen.add(c.id);
                c = _store.categorizations.get(c.parentId))
            {
                RepositoryStore.CategorizationTypeRec type = _store.categorizationTypes.get(c.typeId);
                if (type != null && type.name.equalsIgnoreCase(typeName) && compare(c.name, op, name))
                    return true;
            }
        }
        return false;
    }

    // Artifacts and downloads

    /**
     * The artifacts of the assets, with those of the assets they depend on or contain (followed to the
     * end) when follow is set, of the given types only (all for none).
     */
    public RepositoryArtifact[] syncGetArtifacts(String token, long[] assetIds, boolean follow, String[] types)
        throws RepositoryException
    {
        user(token);
        Set<Long> assets = new LinkedHashSet<Long>();
        for (long id : assetIds)
            assets.add(asset(id).id);
        if (follow)
        {
            Set<String> followed = new HashSet<String>(Arrays.asList(RepModelTypes.RelationshipType.DEPENDS_ON.getName(),
                RepModelTypes.RelationshipType.CONTAINS.getName()));
            Deque<Long> todo = new ArrayDeque<Long>(assets);
            while (!todo.isEmpty())
            {
                long id = todo.remove();
                for (RepositoryStore.RelationshipRec r : _store.relationships.values())
                {
                    RepositoryStore.RelationshipTypeRec type = _store.relationshipTypes.get(r.typeId);
                    if (r.sourceId == id && type != null && followed.contains(type.name)
                        && _store.assets.containsKey(r.targetId) && assets.add(r.targetId))
                        todo.add(r.targetId);
                }
            }
        }
        Set<String> typeSet = new HashSet<String>(Arrays.asList(types == null ? new String[0] : types));
        List<RepositoryArtifact> result = new ArrayList<RepositoryArtifact>();
        for (RepositoryStore.ArtifactRec r : _store.artifacts.values())
            if (assets.contains(r.assetId) && (typeSet.isEmpty() || typeSet.contains(r.type)))
                result.add(artifact(r));
        return result.toArray(new RepositoryArtifact[0]);
    }

    /** The content of a downloadable artifact. */
    public byte[] syncReadArtifact(String token, long artifactId) throws RepositoryException
    {
        user(token);
        RepositoryStore.ArtifactRec r = _store.artifacts.get(artifactId);
        if (r == null || r.external)
            throw new RepositoryException(RepositoryErrors.UNKNOWN_FILE, r == null ? String.valueOf(artifactId) : r.name);
        return r.content;
    }

    /**
     * Records a download: an extraction of each extracted asset by the user for the project (projectId
     * &lt;= 0: none), and the user's subscription to the subscribed assets.
     */
    public void syncRecordDownload(String token, long projectId, long[] extracted, long[] subscribed)
        throws RepositoryException
    {
        RepositoryStore.UserRec user = user(token);
        if (projectId > 0 && extracted.length > 0)
            project(projectId);
        for (long id : extracted)
            asset(id);
        for (long id : subscribed)
            asset(id);
        if (projectId > 0)
            for (long id : extracted)
            {
                RepositoryStore.ExtractionRec found = null;
                for (RepositoryStore.ExtractionRec e : _store.extractions.values())
                    if (e.projectId == projectId && e.assetId == id && e.userId == user.id)
                        found = e;
                if (found == null)
                {
                    found = new RepositoryStore.ExtractionRec();
                    found.id = _store.nextId();
                    found.projectId = projectId;
                    found.assetId = id;
                    found.userId = user.id;
                    _store.extractions.put(found.id, found);
                }
                found.created = new Date();
            }
        if (subscribed.length > 0)
        {
            Set<Long> subscriptions = _store.subscriptions.computeIfAbsent(user.id, k -> new LinkedHashSet<Long>());
            for (long id : subscribed)
                subscriptions.add(id);
        }
    }

    // Services

    /**
     * The public services of the assets: each consumable one, and the consumable services a model asset
     * contains; with the relative URI of their WSDL artifact and of their first other downloadable one.
     */
    public ArrayList<PublicService> syncGetPublicServices(String token, long[] assetIds) throws RepositoryException
    {
        user(token);
        Set<RepositoryStore.AssetRec> services = new LinkedHashSet<RepositoryStore.AssetRec>();
        for (long id : assetIds)
        {
            RepositoryStore.AssetRec a = asset(id);
            if (a.consumable)
                services.add(a);
            for (RepositoryStore.AssetRec part : contained(a))
                if (part.consumable)
                    services.add(part);
        }
        ArrayList<PublicService> result = new ArrayList<PublicService>();
        for (RepositoryStore.AssetRec s : services)
        {
            String descriptor = null;
            String impl = null;
            for (RepositoryStore.ArtifactRec r : _store.artifacts.values())
                if (r.assetId == s.id && !r.external)
                {
                    if ("wsdl".equalsIgnoreCase(r.type))
                        descriptor = descriptor == null ? r.relativeUri : descriptor;
                    else
                        impl = impl == null ? r.relativeUri : impl;
                }
            result.add(new PublicService(shortName(s.name), s.description, descriptor, impl));
        }
        return result;
    }

    /**
     * Every active consumable service asset as an SCA service with the sync extension, sent as the
     * services of one composite ("candidates").
     */
    public String syncGetServiceCandidates(String token) throws RepositoryException
    {
        user(token);
        CompositeDocument document = CompositeDocument.Factory.newInstance();
        Composite composite = document.addNewComposite();
        composite.setName("candidates");
        for (RepositoryStore.AssetRec a : _store.assets.values())
            if (a.consumable && AssetConstants.ActiveStatus.ACTIVE.getDisplayName().equalsIgnoreCase(a.activeStatus))
                composite.addNewService().set(service(a));
        return document.xmlText(new XmlOptions().setSaveAggressiveNamespaces());
    }

    // Models

    /**
     * The model of a model asset: its stored model, else one composite (named after the model) holding
     * the services the asset contains. Every service carries the sync extension of its asset.
     */
    public String syncReadModel(String token, long assetId) throws RepositoryException
    {
        user(token);
        RepositoryStore.AssetRec a = asset(assetId);
        List<RepositoryStore.AssetRec> parts = contained(a);
        ModelDocument document;
        if (!a.xml.isEmpty())
            document = parseModel(a);
        else if (!a.syncSource.isEmpty() || !parts.isEmpty())
        {
            document = ModelDocument.Factory.newInstance();
            ModelContent content = document.addNewModel();
            if (a.properties.containsKey(PRODUCT_PROPERTY))
            {
                content.setProduct(a.properties.get(PRODUCT_PROPERTY));
                if (a.properties.containsKey(PRODUCT_VERSION_PROPERTY))
                    content.setProductVersion(a.properties.get(PRODUCT_VERSION_PROPERTY));
            }
            Composite composite = content.addNewComposite();
            composite.setName(a.syncSource.isEmpty() ? shortName(a.name) : a.syncSource);
            if (!a.namespace.isEmpty())
                composite.setTargetNamespace(a.namespace);
            for (RepositoryStore.AssetRec part : parts)
                composite.addNewService().set(service(part));
        }
        else
            throw new RepositoryException(RepositoryErrors.GENERAL, "The asset " + a.name + " holds no model");

        Map<String, RepositoryStore.AssetRec> byName = new HashMap<String, RepositoryStore.AssetRec>();
        for (RepositoryStore.AssetRec part : parts)
            byName.put(shortName(part.name), part);
        for (Composite composite : document.getModel().getCompositeArray())
            for (Service service : composite.getServiceArray())
                if (byName.containsKey(service.getName()))
                    addAssetInfo(service, byName.get(service.getName()));
        return document.xmlText(new XmlOptions().setSaveAggressiveNamespaces());
    }

    /**
     * Stores a model (see the top of this file). First submission (no UUID): a new model asset, refused
     * with 50001 when an asset of that name exists. Resubmission: the model asset with that UUID (50003
     * when there is none, 50002 when it is registered or no model asset) gets the new model; services
     * are updated, added and removed to match. The model's composites become its artifacts, kept in the
     * given store (outside the repository for an external one). The model asset joins the business project.
     */
    public SyncModelSpec syncSubmit(String token, String modelXml, SyncModelSpec spec, SCMSpec scm)
        throws RepositoryException, SubmitException
    {
        RepositoryStore.UserRec user = user(token);
        String modelName = spec.getModelName() == null ? "" : spec.getModelName().trim();
        if (modelName.isEmpty())
            throw new RepositoryException(RepositoryErrors.GENERAL, "A model needs a name");
        String namespace = spec.getModelNamespace() == null ? "" : spec.getModelNamespace().trim().replaceAll("/+$", "");
        ModelDocument document;
        try
        {
            document = ModelDocument.Factory.parse(modelXml);
        }
        catch (XmlException e)
        {
            throw new RepositoryException(RepositoryErrors.GENERAL, "The model cannot be read: " + e.getMessage());
        }
        RepositoryStore.AssetTypeRec modelType = assetType(MODEL_TYPE);
        RepositoryStore.AssetTypeRec serviceType = assetType(SERVICE_TYPE);
        RepositoryStore.RelationshipTypeRec contains = containsType();
        if (contains == null)
            throw new RepositoryException(RepositoryErrors.GENERAL,
                "No relationship type " + RepModelTypes.RelationshipType.CONTAINS.getName());
        RepositoryStore.ProjectRec project = spec.getBusinessProject() == null ? null : project(spec.getBusinessProject().getID());
        Date now = new Date();

        RepositoryStore.AssetRec model = null;
        if (spec.getModelUUID() == null)
        {
            String path = namespace.isEmpty() ? modelName : namespace + "/" + modelName;
            for (RepositoryStore.AssetRec a : _store.assets.values())
                if (a.name.equalsIgnoreCase(path))
                    throw new SubmitException(SubmitException.MODEL_NAME_EXISTS, "An asset named " + path + " exists");
            model = new RepositoryStore.AssetRec();
            model.id = _store.nextId();
            model.name = path;
            model.version = isEmpty(spec.getModelVersion()) ? "1.0" : spec.getModelVersion().trim();
            model.typeId = modelType.id;
            model.namespace = namespace;
            model.syncSource = modelName;
            model.registrationStatus = SUBMITTED;
            model.uuid = UUID.randomUUID().toString();
            model.loaded = now;
            model.properties.put(NAMESPACE_PROPERTY, namespace);
            _store.assets.put(model.id, model);
        }
        else
        {
            for (RepositoryStore.AssetRec a : _store.assets.values())
                if (spec.getModelUUID().toString().equalsIgnoreCase(a.uuid))
                    model = a;
            if (model == null)
                throw new SubmitException(SubmitException.MODEL_NO_LONGER_EXISTS,
                    "The model " + spec.getModelUUID() + " is no longer in the repository");
            if (model.typeId != modelType.id || model.syncSource.isEmpty() || REGISTERED.equalsIgnoreCase(model.registrationStatus))
                throw new SubmitException(SubmitException.MODEL_CANNOT_BE_OVERRIDDEN, "The model " + model.name + " cannot be replaced");
            if (!isEmpty(spec.getModelVersion()))
                model.version = spec.getModelVersion().trim();
        }
        model.updated = now;
        if (!isEmpty(spec.getSubmissionComment()))
            model.registrarNotes += (model.registrarNotes.isEmpty() ? "" : "\n") + user.name + ": " + spec.getSubmissionComment().trim();
        ModelContent content = document.getModel();
        if (content.getProduct() != null)
        {
            model.properties.put(PRODUCT_PROPERTY, content.getProduct());
            model.properties.put(PRODUCT_VERSION_PROPERTY, content.getProductVersion() == null ? "" : content.getProductVersion());
        }

        // One service asset per service of the composites.
        Map<String, RepositoryStore.AssetRec> services = new LinkedHashMap<String, RepositoryStore.AssetRec>();
        for (RepositoryStore.AssetRec part : contained(model))
            services.put(shortName(part.name), part);
        Set<Long> kept = new HashSet<Long>();
        for (Composite composite : content.getCompositeArray())
            for (Service service : composite.getServiceArray())
            {
                if (isEmpty(service.getName()))
                    continue;
                RepositoryStore.AssetRec s = services.get(service.getName());
                if (s == null)
                {
                    s = new RepositoryStore.AssetRec();
                    s.id = _store.nextId();
                    s.name = model.name + "/" + service.getName();
                    s.typeId = serviceType.id;
                    s.namespace = model.namespace;
                    s.syncSource = model.syncSource;
                    s.consumable = true;
                    s.registrationStatus = SUBMITTED;
                    s.uuid = UUID.randomUUID().toString();
                    s.loaded = now;
                    if (model.properties.containsKey(NAMESPACE_PROPERTY))
                        s.properties.put(NAMESPACE_PROPERTY, model.properties.get(NAMESPACE_PROPERTY));
                    _store.assets.put(s.id, s);
                    RepositoryStore.RelationshipRec r = new RepositoryStore.RelationshipRec();
                    r.id = _store.nextId();
                    r.typeId = contains.id;
                    r.sourceId = model.id;
                    r.targetId = s.id;
                    _store.relationships.put(r.id, r);
                    services.put(service.getName(), s);
                }
                s.version = model.version;
                s.updated = now;
                addAssetInfo(service, s);
                s.xml = serviceText(service);
                kept.add(s.id);
            }
        for (RepositoryStore.AssetRec s : services.values())
            if (!kept.contains(s.id))
                removeAsset(s.id);
        model.xml = document.xmlText(new XmlOptions().setSaveAggressiveNamespaces());

        // The composites as the model's artifacts.
        boolean external = scm != null && !scm.isLocal();
        String folder = scm == null || scm.getProjectPath() == null ? "" : scm.getProjectPath().trim().replaceAll("^/+|/+$", "");
        final long modelId = model.id;
        _store.artifacts.values().removeIf(r -> r.assetId == modelId && COMPOSITE_ARTIFACT_TYPE.equals(r.type));
        for (Composite composite : content.getCompositeArray())
        {
            CompositeDocument file = CompositeDocument.Factory.newInstance();
            file.setComposite(composite);
            RepositoryStore.ArtifactRec r = new RepositoryStore.ArtifactRec();
            r.id = _store.nextId();
            r.assetId = model.id;
            r.name = composite.getName() + "." + COMPOSITE_ARTIFACT_TYPE;
            r.type = COMPOSITE_ARTIFACT_TYPE;
            r.relativeUri = folder.isEmpty() ? r.name : folder + "/" + r.name;
            r.content = file.xmlText(new XmlOptions().setSavePrettyPrint()).getBytes(StandardCharsets.UTF_8);
            r.external = external;
            _store.artifacts.put(r.id, r);
        }
        if (external)
            model.properties.put("scm.name", scm.getName());
        else
            model.properties.remove("scm.name");

        if (project != null)
        {
            boolean member = false;
            for (RepositoryStore.ProjectAssetRec pa : _store.projectAssets.values())
                member |= pa.projectId == project.id && pa.assetId == model.id;
            if (!member)
            {
                RepositoryStore.ProjectAssetRec pa = new RepositoryStore.ProjectAssetRec();
                pa.id = _store.nextId();
                pa.projectId = project.id;
                pa.assetId = model.id;
                pa.status = "Pending";
                _store.projectAssets.put(pa.id, pa);
            }
        }

        SyncModelSpec result = new SyncModelSpec(model.syncSource, model.namespace);
        result.setBusinessProject(spec.getBusinessProject());
        result.setSubmissionComment(spec.getSubmissionComment());
        result.setModelVersion(model.version);
        result.setModelUUID(model.uuid);
        return result;
    }

    /** Removes an asset with its relationships, artifacts, project entries, extractions and subscriptions. */
    private void removeAsset(long id)
    {
        _store.assets.remove(id);
        _store.relationships.values().removeIf(r -> r.sourceId == id || r.targetId == id);
        _store.artifacts.values().removeIf(r -> r.assetId == id);
        _store.projectAssets.values().removeIf(r -> r.assetId == id);
        _store.extractions.values().removeIf(r -> r.assetId == id);
        for (Set<Long> subscribed : _store.subscriptions.values())
            subscribed.remove(id);
    }

    // XML of services and models

    /** The asset's SCA service (with the sync extension): its stored XML, or a service named after it. */
    private Service service(RepositoryStore.AssetRec a) throws RepositoryException
    {
        // A service inside a composite keeps its type when its content is replaced.
        Service service = CompositeDocument.Factory.newInstance().addNewComposite().addNewService();
        if (a.xml.isEmpty())
            service.setName(shortName(a.name));
        else
            try
            {
                XmlObject document = ModelDocument.type.getTypeSystem().parse(a.xml, null, null);
                XmlCursor cursor = document.newCursor();
                XmlObject element = cursor.toFirstChild() ? cursor.getObject() : null;
                cursor.dispose();
                if (element == null)
                    throw new XmlException("no service element");
                service.set(element);
            }
            catch (XmlException e)
            {
                throw new RepositoryException(RepositoryErrors.GENERAL, "The service XML of " + a.name + " cannot be read: " + e.getMessage());
            }
        addAssetInfo(service, a);
        return service;
    }

    private ModelDocument parseModel(RepositoryStore.AssetRec a) throws RepositoryException
    {
        try
        {
            return ModelDocument.Factory.parse(a.xml);
        }
        catch (XmlException e)
        {
            throw new RepositoryException(RepositoryErrors.GENERAL, "The model XML of " + a.name + " cannot be read: " + e.getMessage());
        }
    }

    private static String serviceText(Service service)
    {
        return service.xmlText(new XmlOptions().setSaveOuter().setSaveAggressiveNamespaces());
    }

    /** Puts the sync extension into the service: namespace, name and ID of its asset. */
    private void addAssetInfo(Service service, RepositoryStore.AssetRec a)
    {
        AquaLogicExtension extension = SyncModel.Extension.getExtension(service);
        if (extension == null)
        {
            XmlCursor cursor = service.newCursor();
            cursor.toEndToken();
            cursor.insertElement(EXTENSION_ELEMENT);
            cursor.dispose();
            extension = SyncModel.Extension.getExtension(service);
        }
        AssetInfo info = extension.getAssetInfo() == null ? extension.addNewAssetInfo() : extension.getAssetInfo();
        String namespace = syncNamespace(a);
        if (namespace != null && a.name.startsWith(namespace + "/"))
        {
            info.setNamespace(namespace);
            info.setName(a.name.substring(namespace.length() + 1));
        }
        else
        {
            if (info.isSetNamespace())
                info.unsetNamespace();
            info.setName(a.name);
        }
        info.setID(a.id);
    }

    // Records to entities

    private AssetEntity entity(RepositoryStore.AssetRec a)
    {
        RepositoryStore.AssetTypeRec t = _store.assetTypes.get(a.typeId);
        UUID uuid;
        try
        {
            uuid = UUID.fromString(a.uuid);
        }
        catch (IllegalArgumentException e)
        {
            uuid = UUID.nameUUIDFromBytes(a.uuid.getBytes(StandardCharsets.UTF_8));
        }
        AssetEntity e = new AssetEntity(a.id, a.name, a.version,
            new AssetTypeEntity(a.typeId, t == null ? "Unknown type " + a.typeId : t.name), uuid);
        e.setDescription(a.description);
        e.setNamespace(a.namespace);
        AssetConstants.ActiveStatus active = AssetConstants.ActiveStatus.forDisplayName(a.activeStatus);
        e.setActiveStatus(active == null ? AssetConstants.ActiveStatus.ACTIVE : active);
        AssetConstants.RegistrationStatus registration = AssetConstants.RegistrationStatus.forDisplayName(a.registrationStatus);
        e.setRegistrationStatus(registration == null ? AssetConstants.RegistrationStatus.UNSUBMITTED : registration);
        List<ArtifactEntity> artifacts = new ArrayList<ArtifactEntity>();
        for (RepositoryStore.ArtifactRec r : _store.artifacts.values())
            if (r.assetId == a.id)
                artifacts.add(new ArtifactEntity(r.id, r.name, r.type, r.relativeUri, !r.external));
        e.setArtifacts(artifacts);
        e.setDates(a.loaded, a.updated);
        for (Map.Entry<String, String> p : a.properties.entrySet())
            e.setCustomProperty(p.getKey(), p.getValue());
        if (!a.syncSource.isEmpty())
        {
            e.setCustomProperty(CustomDataEntity.SyncProperty.ENTITY_MODEL_NAME.getName(), a.syncSource);
            e.setCustomProperty(NAMESPACE_PROPERTY, syncNamespace(a));
        }
        return e;
    }

    private RepositoryArtifact artifact(RepositoryStore.ArtifactRec r)
    {
        RepositoryStore.AssetRec a = _store.assets.get(r.assetId);
        return new RepositoryArtifact(r.id, r.assetId, a == null ? "" : a.name, r.name, r.type, r.relativeUri, null,
            r.external ? Artifact.DownloadableState.NOT_DOWNLOADABLE : Artifact.DownloadableState.DOWNLOADABLE);
    }

    private RelationshipTypeEntity relationshipType(RepositoryStore.RelationshipTypeRec t)
    {
        RelationshipEntity.DirectionKind kind;
        try
        {
            kind = RelationshipEntity.DirectionKind.valueOf(t.direction.trim().toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            kind = RelationshipEntity.DirectionKind.UNIDIRECTIONAL;
        }
        return new RelationshipTypeEntity(t.id, t.name, t.sourceRole, t.targetRole, kind);
    }

    /** The relationship, or null when its type or an end is gone. */
    private RelationshipEntity relationship(RepositoryStore.RelationshipRec r)
    {
        RepositoryStore.RelationshipTypeRec type = _store.relationshipTypes.get(r.typeId);
        RepositoryStore.AssetRec source = _store.assets.get(r.sourceId);
        RepositoryStore.AssetRec target = _store.assets.get(r.targetId);
        if (type == null || source == null || target == null)
            return null;
        return new RelationshipEntity(r.id, relationshipType(type), entity(source), entity(target));
    }

    // Look-ups

    private RepositoryStore.UserRec user(String token) throws RepositoryException
    {
        RepositoryStore.UserRec user = _store.userForToken(token);
        if (user == null)
            throw new RepositoryException(RepositoryErrors.INVALID_TOKEN);
        return user;
    }

    private RepositoryStore.AssetRec asset(long id) throws RepositoryException
    {
        RepositoryStore.AssetRec a = _store.assets.get(id);
        if (a == null)
            throw new RepositoryException(RepositoryErrors.UNKNOWN_ASSET, id);
        return a;
    }

    private RepositoryStore.ProjectRec project(long id) throws RepositoryException
    {
        RepositoryStore.ProjectRec p = _store.projects.get(id);
        if (p == null)
            throw new RepositoryException(RepositoryErrors.UNKNOWN_PROJECT, id);
        return p;
    }

    private RepositoryStore.AssetTypeRec assetType(String name) throws RepositoryException
    {
        for (RepositoryStore.AssetTypeRec t : _store.assetTypes.values())
            if (t.name.equalsIgnoreCase(name))
                return t;
        throw new RepositoryException(RepositoryErrors.UNKNOWN_ASSET_TYPE, name);
    }

    private RepositoryStore.RelationshipTypeRec containsType()
    {
        for (RepositoryStore.RelationshipTypeRec t : _store.relationshipTypes.values())
            if (t.name.equals(RepModelTypes.RelationshipType.CONTAINS.getName()))
                return t;
        return null;
    }

    /** The assets this one contains (relationship "contains"), by name. */
    private List<RepositoryStore.AssetRec> contained(RepositoryStore.AssetRec a)
    {
        RepositoryStore.RelationshipTypeRec contains = containsType();
        List<RepositoryStore.AssetRec> parts = new ArrayList<RepositoryStore.AssetRec>();
        if (contains != null)
            for (RepositoryStore.RelationshipRec r : _store.relationships.values())
                if (r.typeId == contains.id && r.sourceId == a.id && _store.assets.containsKey(r.targetId))
                    parts.add(_store.assets.get(r.targetId));
        parts.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        return parts;
    }

    /**
     * The namespace of the asset's model: its "sync.namespace" property, else the part of its name before
     * "/<model>"; null for none.
     */
    private static String syncNamespace(RepositoryStore.AssetRec a)
    {
        String stored = a.properties.get(NAMESPACE_PROPERTY);
        if (stored != null)
            return stored.isEmpty() ? null : stored;
        String model = a.syncSource;
        if (model.isEmpty() || a.name.equals(model) || a.name.startsWith(model + "/"))
            return null;
        int at = a.name.indexOf("/" + model + "/");
        if (at < 0 && a.name.endsWith("/" + model))
            at = a.name.length() - model.length() - 1;
        return at > 0 ? a.name.substring(0, at) : null;
    }

    private static String shortName(String name)
    {
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    private static AssetEntity[] sorted(java.util.Collection<AssetEntity> assets)
    {
        List<AssetEntity> list = new ArrayList<AssetEntity>(assets);
        Collections.sort(list);
        return list.toArray(new AssetEntity[0]);
    }
}
