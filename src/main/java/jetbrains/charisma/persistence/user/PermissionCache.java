package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * PermissionData by handle (the user's own role entries and groups). Any change to what the data is
 * built from empties the cache, once when it's committed and again after it's written; a session
 * that has such changes not yet committed builds its data afresh.
 */
class PermissionCache {
  private static final List<String> SOURCES = Arrays.asList("UserRole", "Role", "Permission", "UserGroup", "Project", "ProjectCustomField");

  private volatile Map<String, PermissionData> cache = new ConcurrentHashMap<String, PermissionData>();

  PermissionCache() {
  }

  /**
   * Starts afresh (a newly opened store reuses the handles) and follows the changes.
   */
  void listen() {
    cache.clear();
    EntityAdapter<Entity> clear = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        cache = new ConcurrentHashMap<String, PermissionData>();
      }

      public void updatedSync(Entity old, Entity current) {
        cache = new ConcurrentHashMap<String, PermissionData>();
      }

      public void removedSync(Entity removed) {
        cache = new ConcurrentHashMap<String, PermissionData>();
      }

      public void addedAsync(Entity added) {
        cache = new ConcurrentHashMap<String, PermissionData>();
      }

      public void updatedAsync(Entity old, Entity current) {
        cache = new ConcurrentHashMap<String, PermissionData>();
      }

      public void removedAsync(Entity removed) {
        cache = new ConcurrentHashMap<String, PermissionData>();
      }
    };
    for (String type : SOURCES) {
      EventsMultiplexer.getInstance().addListener(type, clear);
    }
  }

  PermissionData get(String handle, _FunctionTypes._return_P0_E0<PermissionData> build) {
    if (hasUncommittedSourceChanges()) {
      return build.invoke();
    }
    Map<String, PermissionData> current = cache;
    PermissionData data = current.get(handle);
    if (data == null) {
      data = build.invoke();
      current.put(handle, data);
    }
    return data;
  }

  private static boolean hasUncommittedSourceChanges() {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      return false;
    }
    for (TransientEntity changed : ((TransientChangesTrackerImpl) session.getTransientChangesTracker()).getChangedEntities()) {
      if (SOURCES.contains(changed.getType())) {
        return true;
      }
    }
    return false;
  }
}
