// Stand-in for the entity store's record of one entity version: properties, blobs and links (the maker's persistence runtime is not published).
package com.jetbrains.teamsys.dnq.database;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.PersistentEntityId;

public class EntityData {
  public final String type;
  public final PersistentEntityId id;
  public int version;
  public final Map<String, Object> props = new LinkedHashMap<String, Object>();
  // a blob is a String or a byte[]
  public final Map<String, Object> blobs = new LinkedHashMap<String, Object>();
  public final Map<String, LinkedHashSet<PersistentEntityId>> links = new LinkedHashMap<String, LinkedHashSet<PersistentEntityId>>();

  public EntityData(String type, PersistentEntityId id) {
    this.type = type;
    this.id = id;
  }

  public EntityData copy() {
    EntityData result = new EntityData(type, id);
    result.version = version;
    result.props.putAll(props);
    result.blobs.putAll(blobs);
    for (Map.Entry<String, LinkedHashSet<PersistentEntityId>> e : links.entrySet()) {
      result.links.put(e.getKey(), new LinkedHashSet<PersistentEntityId>(e.getValue()));
    }
    return result;
  }

  public Set<PersistentEntityId> links(String name) {
    LinkedHashSet<PersistentEntityId> result = links.get(name);
    if (result == null) {
      links.put(name, result = new LinkedHashSet<PersistentEntityId>());
    }
    return result;
  }

  // Names of the properties, blobs and links that differ between this version and other (null = nothing).
  public Set<String> diff(EntityData other) {
    Set<String> result = new LinkedHashSet<String>();
    diff(props, other == null ? null : other.props, result);
    diff(blobs, other == null ? null : other.blobs, result);
    diff(links, other == null ? null : other.links, result);
    return result;
  }

  private static void diff(Map<String, ?> a, Map<String, ?> b, Set<String> result) {
    Set<String> names = new LinkedHashSet<String>(a.keySet());
    if (b != null) {
      names.addAll(b.keySet());
    }
    for (String name : names) {
      if (!same(a.get(name), b == null ? null : b.get(name))) {
        result.add(name);
      }
    }
  }

  public static boolean same(Object a, Object b) {
    if (a instanceof Set && ((Set) a).isEmpty()) {
      a = null;
    }
    if (b instanceof Set && ((Set) b).isEmpty()) {
      b = null;
    }
    if (a instanceof byte[] && b instanceof byte[]) {
      return Arrays.equals((byte[]) a, (byte[]) b);
    }
    return a == null ? b == null : a.equals(b);
  }
}
