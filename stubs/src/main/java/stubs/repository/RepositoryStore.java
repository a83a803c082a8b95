/*
 * Stand-in plumbing: the data that the repository server stand-in keeps. Loaded from a plain data file
 * (stubs/repository-data.txt) and changed by the calls while the server runs. One id space for every record.
 *
 * Data file: one record a line, "kind | key=value | key=value ...", '#' starts a comment line. A list value
 * is comma-separated. Kinds and keys are those of the record classes below (field names).
 */
package stubs.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RepositoryStore
{
    public static class AssetTypeRec
    {
        public long id;
        public String name;
        public String icon = "";
        /** Assets of this type come from a sync source (a model and its services). */
        public boolean sync;
    }

    public static class CategorizationTypeRec
    {
        public long id;
        public String name;
    }

    public static class CategorizationRec
    {
        public long id;
        public String name;
        public long typeId;
        /** 0 for a top-level categorization. */
        public long parentId;
    }

    public static class AssetRec
    {
        public long id;
        public String name;
        public String version = "";
        public String description = "";
        public long typeId;
        public String namespace = "";
        /** Unsubmitted, Submitted, Accepted, Registered (display names). */
        public String registrationStatus = "Registered";
        public String activeStatus = "Active";
        public String uuid;
        public Set<Long> categorizations = new LinkedHashSet<Long>();
        /** The asset can be consumed as a service (criterion "consumable services"). */
        public boolean consumable;
        /** Name of the sync source (model) this asset came from, "" for none; the model asset has its own name. */
        public String syncSource = "";
        /** XML text of the model (model assets) or of the SCA service element (service assets), "" for none. */
        public String xml = "";
        /** Free-form custom data XML, as written by the registry client. */
        public String customData = "";
        public String registrarNotes = "";
        public Date loaded = new Date();
        public Date updated = new Date();
        public Map<String, String> properties = new LinkedHashMap<String, String>();
    }

    public static class ArtifactRec
    {
        public long id;
        public long assetId;
        public String name;
        public String type = "file";
        /** Path of the file relative to the download folder. */
        public String relativeUri;
        /** File content (a data file gives it as text). */
        public byte[] content = new byte[0];
        /** The artifact cannot be downloaded (e.g. a link to an external store). */
        public boolean external;
    }

    public static class RelationshipTypeRec
    {
        public long id;
        public String name;
        public String sourceRole = "";
        public String targetRole = "";
        /** UNIDIRECTIONAL, BIDIRECTIONAL or ORDERED_BIDIRECTIONAL. */
        public String direction = "UNIDIRECTIONAL";
    }

    public static class RelationshipRec
    {
        public long id;
        public long typeId;
        public long sourceId;
        public long targetId;
    }

    public static class UserRec
    {
        public long id;
        public String name;
        public String password;
    }

    public static class ProjectRec
    {
        public long id;
        public String name;
        public String description = "";
        public Set<Long> members = new LinkedHashSet<Long>();
        public Set<Long> prescribed = new LinkedHashSet<Long>();
    }

    public static class ProjectAssetRec
    {
        public long id;
        public long projectId;
        public long assetId;
        /** IN PROCESS, ACCEPT, DEPLOYED or REJECTED. */
        public String status = "IN PROCESS";
    }

    public static class ExtractionRec
    {
        public long id;
        public long projectId;
        public long assetId;
        public long userId;
        /** e.g. Tentative, Accepted, Rejected. */
        public String status = "Tentative";
        public Date created = new Date();
    }

    public static class ArtifactStoreRec
    {
        public long id;
        public String name;
        public String host = "";
        public String basePath = "";
        public String downloadUri = "";
    }

    /** A file uploaded to an asset; accepted once the submitter accepts it. */
    public static class FileRec
    {
        public long id;
        public long assetId;
        public String name;
        public byte[] content = new byte[0];
        public boolean accepted;
    }

    /** A file fingerprint registered by a project that uses it (usage detection). */
    public static class UsageRec
    {
        public long id;
        public long projectId;
        public long userId;
        public long assetId;
        public String fingerprint;
        public String fileName;
    }

    public final Map<Long, AssetTypeRec> assetTypes = new LinkedHashMap<Long, AssetTypeRec>();
    public final Map<Long, CategorizationTypeRec> categorizationTypes = new LinkedHashMap<Long, CategorizationTypeRec>();
    public final Map<Long, CategorizationRec> categorizations = new LinkedHashMap<Long, CategorizationRec>();
    public final Map<Long, AssetRec> assets = new LinkedHashMap<Long, AssetRec>();
    public final Map<Long, ArtifactRec> artifacts = new LinkedHashMap<Long, ArtifactRec>();
    public final Map<Long, RelationshipTypeRec> relationshipTypes = new LinkedHashMap<Long, RelationshipTypeRec>();
    public final Map<Long, RelationshipRec> relationships = new LinkedHashMap<Long, RelationshipRec>();
    public final Map<Long, UserRec> users = new LinkedHashMap<Long, UserRec>();
    public final Map<Long, ProjectRec> projects = new LinkedHashMap<Long, ProjectRec>();
    public final Map<Long, ProjectAssetRec> projectAssets = new LinkedHashMap<Long, ProjectAssetRec>();
    public final Map<Long, ExtractionRec> extractions = new LinkedHashMap<Long, ExtractionRec>();
    public final Map<Long, ArtifactStoreRec> artifactStores = new LinkedHashMap<Long, ArtifactStoreRec>();
    public final Map<Long, FileRec> files = new LinkedHashMap<Long, FileRec>();
    public final Map<Long, UsageRec> usages = new LinkedHashMap<Long, UsageRec>();
    /** user id -> subscribed asset ids. */
    public final Map<Long, Set<Long>> subscriptions = new HashMap<Long, Set<Long>>();
    /** auth token -> user id. */
    public final Map<String, Long> sessions = new HashMap<String, Long>();

    private long _nextId = 1;

    public synchronized long nextId()
    {
        return _nextId++;
    }

    public static RepositoryStore load(Path dataFile) throws IOException
    {
        RepositoryStore store = new RepositoryStore();
        int lineNo = 0;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8))
        {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split("\\s*\\|\\s*");
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (int i = 1; i < parts.length; i++)
            {
                int eq = parts[i].indexOf('=');
                if (eq < 0)
                    throw new IOException(dataFile + ":" + lineNo + ": no '=' in " + parts[i]);
                values.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim().replace("\\n", "\n"));
            }
            try
            {
                store.add(parts[0], values);
            }
            catch (Exception e)
            {
                throw new IOException(dataFile + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        return store;
    }

    private void add(String kind, Map<String, String> values) throws Exception
    {
        Object rec;
        Map<Long, ?> table;
        switch (kind)
        {
        case "assettype": rec = new AssetTypeRec(); table = assetTypes; break;
        case "categorizationtype": rec = new CategorizationTypeRec(); table = categorizationTypes; break;
        case "categorization": rec = new CategorizationRec(); table = categorizations; break;
        case "asset": rec = new AssetRec(); table = assets; break;
        case "artifact": rec = new ArtifactRec(); table = artifacts; break;
        case "relationshiptype": rec = new RelationshipTypeRec(); table = relationshipTypes; break;
        case "relationship": rec = new RelationshipRec(); table = relationships; break;
        case "user": rec = new UserRec(); table = users; break;
        case "project": rec = new ProjectRec(); table = projects; break;
        case "projectasset": rec = new ProjectAssetRec(); table = projectAssets; break;
        case "extraction": rec = new ExtractionRec(); table = extractions; break;
        case "artifactstore": rec = new ArtifactStoreRec(); table = artifactStores; break;
        case "subscription":
            subscriptions.computeIfAbsent(Long.valueOf(values.get("userId")), k -> new LinkedHashSet<Long>())
                .addAll(longs(values.get("assets")));
            return;
        default: throw new IllegalArgumentException("unknown kind " + kind);
        }
        for (Map.Entry<String, String> e : values.entrySet())
        {
            java.lang.reflect.Field field = rec.getClass().getField(e.getKey());
            field.set(rec, convert(field, e.getValue()));
        }
        long id = rec.getClass().getField("id").getLong(rec);
        if (id == 0)
        {
            id = nextId();
            rec.getClass().getField("id").setLong(rec, id);
        }
        _nextId = Math.max(_nextId, id + 1);
        if (rec instanceof AssetRec && ((AssetRec) rec).uuid == null)
            ((AssetRec) rec).uuid = UUID.nameUUIDFromBytes(("asset-" + id).getBytes(StandardCharsets.UTF_8)).toString();
        @SuppressWarnings("unchecked")
        Map<Long, Object> t = (Map<Long, Object>) table;
        t.put(id, rec);
    }

    private static Object convert(java.lang.reflect.Field field, String value)
    {
        Class<?> type = field.getType();
        if (type == long.class)
            return Long.valueOf(value);
        if (type == boolean.class)
            return Boolean.valueOf(value);
        if (type == byte[].class)
            return value.getBytes(StandardCharsets.UTF_8);
        if (type == Date.class)
            return new Date(java.time.LocalDate.parse(value).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
        if (type == Set.class)
            return new LinkedHashSet<Long>(longs(value));
        if (type == Map.class)
        {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (String pair : value.split(";"))
                if (pair.contains(":"))
                    map.put(pair.substring(0, pair.indexOf(':')).trim(), pair.substring(pair.indexOf(':') + 1).trim());
            return map;
        }
        return value;
    }

    private static List<Long> longs(String value)
    {
        List<Long> list = new ArrayList<Long>();
        if (value != null)
            for (String s : value.split(","))
                if (!s.isBlank())
                    list.add(Long.valueOf(s.trim()));
        return list;
    }

    /** The user of a valid session token, or null. */
    public synchronized UserRec userForToken(String token)
    {
        Long id = token == null ? null : sessions.get(token);
        return id == null ? null : users.get(id);
    }

    /** The user with this name and password, or null. */
    public synchronized UserRec authenticate(String name, String password)
    {
        for (UserRec user : users.values())
            if (user.name.equals(name) && user.password.equals(password))
                return user;
        return null;
    }

    public synchronized String openSession(UserRec user)
    {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.id);
        return token;
    }
}
