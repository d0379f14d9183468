// Stand-in for the entity store's entity helpers: removal, identity, changes and history.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityOperations {
  // Calls the class's destructor, then removes the entity with its aggregated children and unlinks it from its parent and undirected partners.
  public static void remove(Entity e) {
    if (e == null || isRemoved(e)) {
      return;
    }
    TransientEntityImpl entity = TransientEntityImpl.of(e);
    if (entity.isTemporary()) {
      return;
    }
    TransientSessionImpl session = TransientSessionImpl.required(entity.getStore());
    BasePersistentClassImpl pc = DnqUtils.getPersistentClassInstance(e, e.getType());
    if (pc != null) {
      pc.destructor(e);
    }
    session.markRemoved(entity.getPersistentId());
    for (ModelMetaDataImpl.End end : entity.getStore().getModelMetaData().getEnds(e.getType())) {
      for (Entity target : entity.getLinks(end.getName())) {
        if (end.isParentEnd()) {
          remove(target);
        } else if ((end.isChildEnd() || end.getKind() == jetbrains.exodus.database.AssociationType.Undirected) && end.getOpposite() != null && !isRemoved(target)) {
          TransientEntityImpl.of(target).removeLink(end.getOpposite(), e);
        }
      }
    }
  }

  public static boolean equals(Entity e, Object o) {
    return e == o || (e != null && e.equals(o));
  }

  public static boolean isRemoved(Entity e) {
    if (e == null) {
      return false;
    }
    TransientEntityImpl entity = TransientEntityImpl.of(e);
    if (entity.isTemporary()) {
      return false;
    }
    TransientSessionImpl session = (TransientSessionImpl) entity.getStore().getTransientStore().getThreadSession();
    if (session != null && session.isRemoved(e.getId())) {
      return true;
    }
    return entity.getStore().view(e.getId()) == null;
  }

  public static boolean isNew(Entity e) {
    TransientSessionImpl session = e == null ? null : (TransientSessionImpl) TransientEntityImpl.of(e).getStore().getTransientStore().getThreadSession();
    return session != null && session.isNew(e.getId());
  }

  public static boolean hasChanges(TransientEntity e, String member) {
    return changes(e).contains(member);
  }

  public static boolean hasChangesExcepting(TransientEntity e, String[] members) {
    List<String> excepted = Arrays.asList(members);
    for (String member : changes(e)) {
      if (!excepted.contains(member)) {
        return true;
      }
    }
    return false;
  }

  // The session's changes while it holds the entity; for handles given to listeners, the changes of their flush.
  private static Set<String> changes(TransientEntity e) {
    TransientEntityImpl entity = TransientEntityImpl.of(e);
    TransientSessionImpl session = (TransientSessionImpl) entity.getStore().getTransientStore().getThreadSession();
    if (session != null && session.isTouched(e.getId()) && entity.getFixed() == null) {
      return session.getChangedMembers(e.getId());
    }
    return entity.getChanges() != null ? entity.getChanges() : Collections.<String>emptySet();
  }

  // Past versions, newest first.
  public static <T extends Entity> List<T> getHistory(Entity e) {
    List<T> result = new ArrayList<T>();
    TransientEntityImpl entity = TransientEntityImpl.of(e);
    int below = entity.getFixed() != null ? entity.getFixed().version : Integer.MAX_VALUE;
    List<EntityData> versions = new ArrayList<EntityData>(entity.getStore().getHistory(e.getId()));
    TransientSessionImpl session = (TransientSessionImpl) entity.getStore().getTransientStore().getThreadSession();
    // while the session holds uncommitted changes of the entity, its committed version is the previous one
    if (entity.getFixed() == null && session != null && session.orig.get(e.getId()) != null && !session.getChangedMembers(e.getId()).isEmpty()) {
      versions.add(session.orig.get(e.getId()));
    }
    for (int i = versions.size() - 1; i >= 0; i--) {
      if (versions.get(i).version < below) {
        result.add((T) version(entity, versions.get(i)));
      }
    }
    return result;
  }

  public static <T extends Entity> T getPreviousVersion(Entity e) {
    List<T> history = e == null ? new ArrayList<T>() : EntityOperations.<T>getHistory(e);
    return history.isEmpty() ? null : history.get(0);
  }

  public static <T extends Entity> T getNextVersion(Entity e) {
    TransientEntityImpl entity = TransientEntityImpl.of(e);
    if (e == null || entity.getFixed() == null || entity.isTemporary()) {
      return null;
    }
    int version = entity.getFixed().version;
    for (EntityData data : entity.getStore().getHistory(e.getId())) {
      if (data.version > version) {
        return (T) version(entity, data);
      }
    }
    EntityData current = entity.getStore().view(e.getId());
    boolean newer = current != null && (current.version > version || (current.version == version && current != entity.getFixed()));
    return newer ? (T) entity.getStore().getEntity(e.getId()) : null;
  }

  private static Entity version(TransientEntityImpl entity, EntityData data) {
    return new TransientEntityImpl(entity.getStore(), entity.getPersistentId(), entity.getType(), data, null);
  }
}
