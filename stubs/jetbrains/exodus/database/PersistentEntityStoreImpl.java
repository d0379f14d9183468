// Stand-in for the entity store: the committed entities in memory, written to <dir>/store.json on every commit and read back at open.
package jetbrains.exodus.database;

import com.jetbrains.teamsys.dnq.database.EntityData;
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import jetbrains.exodus.database.exceptions.EntityStoreException;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryEngine;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class PersistentEntityStoreImpl implements PersistentEntityStore {
  public static final String FILE_NAME = "store.json";
  private static volatile PersistentEntityStoreImpl current;
  private final File dir;
  private final List<String> types = new ArrayList<String>();
  private final Map<String, Integer> typeIds = new HashMap<String, Integer>();
  private final Map<Integer, TreeMap<Long, EntityData>> entities = new HashMap<Integer, TreeMap<Long, EntityData>>();
  private final Map<Integer, Long> nextIds = new HashMap<Integer, Long>();
  // past versions of each entity, oldest first
  private final Map<EntityId, List<EntityData>> history = new HashMap<EntityId, List<EntityData>>();
  private final Map<String, String> settings = new TreeMap<String, String>();
  private final ModelMetaDataImpl modelMetaData = new ModelMetaDataImpl();
  private final TransientEntityStoreImpl transientStore = new TransientEntityStoreImpl(this);
  private final QueryEngine queryEngine = new QueryEngine();
  private final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "entity events");
      t.setDaemon(true);
      return t;
    }
  });

  private PersistentEntityStoreImpl(File dir) {
    this.dir = dir;
  }

  public static PersistentEntityStoreImpl open(File dir) {
    PersistentEntityStoreImpl result = new PersistentEntityStoreImpl(dir);
    dir.mkdirs();
    if (new File(dir, FILE_NAME).exists()) {
      result.load();
    }
    current = result;
    new PersistentFileImpl().run();
    return result;
  }

  public static PersistentEntityStoreImpl getCurrent() {
    if (current == null) {
      throw new IllegalStateException("The entity store is not open");
    }
    return current;
  }

  public TransientEntityStoreImpl getTransientStore() {
    return transientStore;
  }

  public ModelMetaDataImpl getModelMetaData() {
    return modelMetaData;
  }

  public QueryEngine getQueryEngine() {
    return queryEngine;
  }

  public String getLocation() {
    return dir.getAbsolutePath();
  }

  public String getName() {
    return dir.getName();
  }

  public synchronized int getEntityTypeId(String entityType, boolean allowCreate) {
    Integer id = typeIds.get(entityType);
    if (id == null && allowCreate) {
      typeIds.put(entityType, id = types.size());
      types.add(entityType);
    }
    return id == null ? -1 : id;
  }

  public synchronized String getEntityType(int typeId) {
    return typeId >= 0 && typeId < types.size() ? types.get(typeId) : null;
  }

  public synchronized List<String> getEntityTypes() {
    return new ArrayList<String>(types);
  }

  public EntityIterableCache getEntityIterableCache() {
    // This stub hands out a fresh cache object on each call that never holds anything, while the
    // real store's entity iterable cache keeps computed query results between iterations.
    return new EntityIterableCache() {
      public void clear() {
        // query results are computed on every iteration; nothing is cached
      }
    };
  }

  public synchronized String getSetting(String key) {
    return settings.get(key);
  }

  public synchronized void setSetting(String key, String value) {
    if (value == null) {
      settings.remove(key);
    } else {
      settings.put(key, value);
    }
    save();
  }

  // Waits until the asynchronous entity-event callbacks queued so far have run.
  public void waitForEvents() {
    try {
      events.submit(new Runnable() {
        public void run() {
        }
      }).get();
    } catch (Exception e) {
      throw new EntityStoreException("Waiting for entity events failed", e);
    }
  }

  public void queueEvent(Runnable r) {
    events.execute(r);
  }

  public void close() {
    events.shutdown();
    try {
      events.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (current == this) {
      current = null;
    }
  }

  // The entity as seen by the calling thread (its session, else the committed state); null if absent or removed.
  public Entity getEntity(EntityId id) {
    TransientSessionImpl session = (TransientSessionImpl) transientStore.getThreadSession();
    EntityData data = view(id);
    if (data == null || (session != null && session.isRemoved(id))) {
      return null;
    }
    return new TransientEntityImpl(this, data.id, data.type, null, null);
  }

  public EntityData view(EntityId id) {
    TransientSessionImpl session = (TransientSessionImpl) transientStore.getThreadSession();
    return session != null ? session.view(id) : committed(id);
  }

  public synchronized EntityData committed(EntityId id) {
    TreeMap<Long, EntityData> ofType = id == null ? null : entities.get(id.getTypeId());
    return ofType == null ? null : ofType.get(id.getLocalId());
  }

  public synchronized PersistentEntityId newId(String type) {
    int typeId = getEntityTypeId(type, true);
    Long next = nextIds.get(typeId);
    nextIds.put(typeId, next == null ? 1 : next + 1);
    return new PersistentEntityId(typeId, next == null ? 0 : next);
  }

  public synchronized List<EntityData> getHistory(EntityId id) {
    List<EntityData> result = history.get(id);
    return result == null ? Collections.<EntityData>emptyList() : new ArrayList<EntityData>(result);
  }

  // All entities of the type and its subtypes as the calling thread sees them, by type id and local id.
  public List<Entity> getAll(String type) {
    TransientSessionImpl session = (TransientSessionImpl) transientStore.getThreadSession();
    Set<String> wanted = DnqUtils.typeAndSubtypes(type, getEntityTypes());
    TreeMap<EntityId, String> ids = new TreeMap<EntityId, String>();
    synchronized (this) {
      for (String t : wanted) {
        Integer typeId = typeIds.get(t);
        if (typeId != null && entities.get(typeId) != null) {
          for (Long localId : entities.get(typeId).keySet()) {
            ids.put(new PersistentEntityId(typeId, localId), t);
          }
        }
      }
    }
    if (session != null) {
      for (PersistentEntityId id : session.getCreated()) {
        if (wanted.contains(getEntityType(id.getTypeId()))) {
          ids.put(id, getEntityType(id.getTypeId()));
        }
      }
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Map.Entry<EntityId, String> e : ids.entrySet()) {
      if (session == null || !session.isRemoved(e.getKey())) {
        result.add(new TransientEntityImpl(this, (PersistentEntityId) e.getKey(), e.getValue(), null, null));
      }
    }
    return result;
  }

  // Every entity's data as the calling thread sees it (removed ones included).
  public List<EntityData> getAllData() {
    TransientSessionImpl session = (TransientSessionImpl) transientStore.getThreadSession();
    List<EntityData> result = new ArrayList<EntityData>();
    synchronized (this) {
      for (TreeMap<Long, EntityData> ofType : entities.values()) {
        for (EntityData data : ofType.values()) {
          result.add(session != null && session.isTouched(data.id) ? session.view(data.id) : data);
        }
      }
    }
    if (session != null) {
      for (PersistentEntityId id : session.getCreated()) {
        result.add(session.view(id));
      }
    }
    return result;
  }

  // Writes a session's changes: created and removed entities, and per member the values it changed (other sessions' changes to other members stay).
  public synchronized void apply(Map<PersistentEntityId, EntityData> work, Map<PersistentEntityId, EntityData> orig, Set<PersistentEntityId> removed) {
    for (Map.Entry<PersistentEntityId, EntityData> e : work.entrySet()) {
      PersistentEntityId id = e.getKey();
      EntityData changed = e.getValue();
      EntityData old = orig.get(id);
      EntityData committed = committed(id);
      if (removed.contains(id)) {
        if (committed != null) {
          entities.get(id.getTypeId()).remove(id.getLocalId());
          history.remove(id);
        }
        continue;
      }
      if (old == null) {
        EntityData created = changed.copy();
        created.version = 1;
        put(created);
        continue;
      }
      Set<String> members = changed.diff(old);
      if (committed == null || members.isEmpty()) {
        continue;
      }
      EntityData next = committed.copy();
      next.version = committed.version + 1;
      for (String m : members) {
        merge(m, old.props, changed.props, next.props);
        merge(m, old.blobs, changed.blobs, next.blobs);
        if (!EntityData.same(old.links.get(m), changed.links.get(m))) {
          Set<PersistentEntityId> before = old.links.containsKey(m) ? old.links.get(m) : new LinkedHashSet<PersistentEntityId>();
          Set<PersistentEntityId> after = changed.links.containsKey(m) ? changed.links.get(m) : new LinkedHashSet<PersistentEntityId>();
          Set<PersistentEntityId> result = next.links(m);
          for (PersistentEntityId target : before) {
            if (!after.contains(target)) {
              result.remove(target);
            }
          }
          result.addAll(after);
          if (result.isEmpty()) {
            next.links.remove(m);
          }
        }
      }
      List<EntityData> versions = history.get(id);
      if (versions == null) {
        history.put(id, versions = new ArrayList<EntityData>());
      }
      versions.add(committed);
      put(next);
    }
    save();
  }

  private static void merge(String member, Map<String, Object> old, Map<String, Object> changed, Map<String, Object> next) {
    if (!EntityData.same(old.get(member), changed.get(member))) {
      if (changed.get(member) == null) {
        next.remove(member);
      } else {
        next.put(member, changed.get(member));
      }
    }
  }

  private void put(EntityData data) {
    TreeMap<Long, EntityData> ofType = entities.get(data.id.getTypeId());
    if (ofType == null) {
      entities.put(data.id.getTypeId(), ofType = new TreeMap<Long, EntityData>());
    }
    ofType.put(data.id.getLocalId(), data);
    Long next = nextIds.get(data.id.getTypeId());
    if (next == null || next <= data.id.getLocalId()) {
      nextIds.put(data.id.getTypeId(), data.id.getLocalId() + 1);
    }
  }

  /**
   * This stub rewrites the whole store as one JSON file on each call, first to a temporary file
   * that is then renamed over the old one; the real store instead keeps its data in its own
   * log-structured database files.
   */
  private synchronized void save() {
    Map<String, Object> root = new LinkedHashMap<String, Object>();
    root.put("format", 1);
    root.put("types", types);
    root.put("settings", settings);
    root.put("associations", modelMetaData.toJson());
    List<Object> list = new ArrayList<Object>();
    for (int typeId = 0; typeId < types.size(); typeId++) {
      if (entities.get(typeId) == null) {
        continue;
      }
      for (EntityData data : entities.get(typeId).values()) {
        Map<String, Object> json = toJson(data, true);
        List<EntityData> versions = history.get(data.id);
        if (versions != null) {
          List<Object> past = new ArrayList<Object>();
          for (EntityData v : versions) {
            past.add(toJson(v, false));
          }
          json.put("history", past);
        }
        list.add(json);
      }
    }
    root.put("entities", list);
    File file = new File(dir, FILE_NAME);
    File tmp = new File(dir, FILE_NAME + ".tmp");
    try {
      new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(tmp, root);
      if (!tmp.renameTo(file)) {
        file.delete();
        if (!tmp.renameTo(file)) {
          throw new IOException("Cannot rename " + tmp + " to " + file);
        }
      }
    } catch (IOException e) {
      throw new EntityStoreException("Cannot write " + file, e);
    }
  }

  private static Map<String, Object> toJson(EntityData data, boolean full) {
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    if (full) {
      json.put("type", data.type);
      json.put("id", data.id.toString());
    }
    json.put("version", data.version);
    Map<String, Object> props = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, Object> p : data.props.entrySet()) {
      Object v = p.getValue();
      boolean plain = v instanceof String || v instanceof Boolean || v instanceof Integer;
      props.put(p.getKey(), plain ? v : Collections.singletonMap(v.getClass().getSimpleName(), v instanceof Number ? v : v.toString()));
    }
    json.put("props", props);
    if (full) {
      Map<String, Object> blobs = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, Object> b : data.blobs.entrySet()) {
        blobs.put(b.getKey(), b.getValue() instanceof String ? b.getValue() : Collections.singletonMap("base64", Base64.getEncoder().encodeToString((byte[]) b.getValue())));
      }
      json.put("blobs", blobs);
    }
    Map<String, Object> links = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> l : data.links.entrySet()) {
      List<String> targets = new ArrayList<String>();
      for (PersistentEntityId target : l.getValue()) {
        targets.add(target.toString());
      }
      if (!targets.isEmpty()) {
        links.put(l.getKey(), targets);
      }
    }
    json.put("links", links);
    return json;
  }

  private synchronized void load() {
    File file = new File(dir, FILE_NAME);
    try {
      Map<String, Object> root = new ObjectMapper().readValue(file, Map.class);
      for (Object type : list(root.get("types"))) {
        getEntityTypeId((String) type, true);
      }
      if (root.get("settings") != null) {
        for (Map.Entry<String, Object> s : ((Map<String, Object>) root.get("settings")).entrySet()) {
          settings.put(s.getKey(), String.valueOf(s.getValue()));
        }
      }
      modelMetaData.fromJson(list(root.get("associations")));
      // entities without an id get fresh ids after all given ids are taken, so none is overwritten
      List<Map<String, Object>> withoutId = new ArrayList<Map<String, Object>>();
      for (Object o : list(root.get("entities"))) {
        Map<String, Object> json = (Map<String, Object>) o;
        if (json.get("id") == null) {
          withoutId.add(json);
        } else {
          load(json, resolve(String.valueOf(json.get("id"))));
        }
      }
      for (Map<String, Object> json : withoutId) {
        load(json, newId((String) json.get("type")));
      }
    } catch (IOException e) {
      throw new EntityStoreException("Cannot read " + file, e);
    }
  }

  private void load(Map<String, Object> json, PersistentEntityId id) {
    String type = (String) json.get("type");
    put(fromJson(type, id, json));
    List<EntityData> versions = new ArrayList<EntityData>();
    for (Object v : list(json.get("history"))) {
      versions.add(fromJson(type, id, (Map<String, Object>) v));
    }
    if (!versions.isEmpty()) {
      history.put(id, versions);
    }
  }

  private EntityData fromJson(String type, PersistentEntityId id, Map<String, Object> json) {
    EntityData data = new EntityData(type, id);
    data.version = json.get("version") == null ? 1 : ((Number) json.get("version")).intValue();
    Map<String, Object> props = json.get("props") == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) json.get("props");
    for (Map.Entry<String, Object> p : props.entrySet()) {
      Object v = p.getValue();
      if (v instanceof Map) {
        Map.Entry<String, Object> tagged = ((Map<String, Object>) v).entrySet().iterator().next();
        v = DnqUtils.convert(tagged.getValue(), tagged.getKey());
      }
      if (v != null) {
        data.props.put(p.getKey(), v);
        modelMetaData.learnProperty(type, p.getKey());
      }
    }
    Map<String, Object> blobs = json.get("blobs") == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) json.get("blobs");
    for (Map.Entry<String, Object> b : blobs.entrySet()) {
      Object v = b.getValue();
      data.blobs.put(b.getKey(), v instanceof Map ? Base64.getDecoder().decode((String) ((Map) v).get("base64")) : String.valueOf(v));
    }
    Map<String, Object> links = json.get("links") == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) json.get("links");
    for (Map.Entry<String, Object> l : links.entrySet()) {
      for (Object target : list(l.getValue())) {
        data.links(l.getKey()).add(resolve(String.valueOf(target)));
      }
    }
    return data;
  }

  // "typeId-localId", or "TypeName-localId" in hand-written data sets
  private PersistentEntityId resolve(String id) {
    int dash = id.lastIndexOf('-');
    String type = id.substring(0, Math.max(dash, 0));
    PersistentEntityId result = PersistentEntityId.fromString(id);
    if (result == null && dash > 0) {
      result = new PersistentEntityId(getEntityTypeId(type, true), Long.parseLong(id.substring(dash + 1)));
    }
    if (result == null) {
      throw new EntityStoreException("Bad entity id " + id, null);
    }
    return result;
  }

  private static List<Object> list(Object o) {
    return o instanceof List ? (List<Object>) o : (o == null ? Collections.emptyList() : Collections.singletonList(o));
  }
}
