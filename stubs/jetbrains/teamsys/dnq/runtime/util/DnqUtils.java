// Stand-in for the entity store's persistence helpers: persistent-class registry, type checks, ids and sessions.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;

public class DnqUtils {
  private static final Map<String, BasePersistentClassImpl> classes = new ConcurrentHashMap<String, BasePersistentClassImpl>();

  public static Entity cast(Object o, String type) {
    return (Entity) o;
  }

  public static Entity as(Entity e, String type) {
    return _instanceOf(e, type) ? e : null;
  }

  // The class registered for the entity's own type or its nearest super type, else the one registered for type.
  public static <T extends BasePersistentClassImpl> T getPersistentClassInstance(Entity e, String type) {
    for (String t = e == null ? null : e.getType(); t != null; t = superType(t)) {
      if (classes.containsKey(t)) {
        return (T) classes.get(t);
      }
    }
    return (T) classes.get(type);
  }

  public static void setPersistentClassInstance(String type, BasePersistentClassImpl instance) {
    classes.put(type, instance);
  }

  public static boolean _instanceOf(Object o, String type) {
    if (!(o instanceof Entity)) {
      return false;
    }
    for (String t = ((Entity) o).getType(); t != null; t = superType(t)) {
      if (t.equals(type)) {
        return true;
      }
    }
    return false;
  }

  // Super types come from the persistent classes: if FooImpl extends BarImpl, "Bar" is the super type of "Foo".
  public static String superType(String type) {
    BasePersistentClassImpl instance = classes.get(type);
    if (instance == null) {
      return null;
    }
    for (Class c = instance.getClass(); c != BasePersistentClassImpl.class && c != null; c = c.getSuperclass()) {
      String name = typeOfClass(c);
      if (name != null && !name.equals(type)) {
        return name;
      }
    }
    return null;
  }

  public static String typeOfClass(Class c) {
    String name = c.getSimpleName();
    return name.endsWith("Impl") && name.length() > 4 ? name.substring(0, name.length() - 4) : null;
  }

  public static Set<String> typeAndSubtypes(String type, Collection<String> known) {
    Set<String> result = new LinkedHashSet<String>();
    result.add(type);
    Set<String> candidates = new LinkedHashSet<String>(known);
    candidates.addAll(classes.keySet());
    for (String t : candidates) {
      for (String s = superType(t); s != null; s = superType(s)) {
        if (s.equals(type)) {
          result.add(t);
          break;
        }
      }
    }
    return result;
  }

  public static Object toPersistentId(Entity e) {
    return e == null ? null : e.getId();
  }

  // Accepts an EntityId or its text form ("typeId-localId"); null when the entity doesn't exist.
  public static Entity fromPersistentId(Object id) {
    EntityId entityId = id instanceof EntityId ? (EntityId) id : PersistentEntityId.fromString(id == null ? null : id.toString());
    return entityId == null ? null : PersistentEntityStoreImpl.getCurrent().getEntity(entityId);
  }

  public static TransientStoreSession getCurrentTransientSession() {
    return PersistentEntityStoreImpl.getCurrent().getTransientStore().getThreadSession();
  }

  // The thread's session, or a new one when the thread has none.
  public static TransientStoreSession beginTransientSession() {
    TransientStoreSession current = getCurrentTransientSession();
    return current != null ? current : PersistentEntityStoreImpl.getCurrent().getTransientStore().beginSession();
  }

  public static void resumeTransientSession(TransientStoreSession session) {
    PersistentEntityStoreImpl.getCurrent().getTransientStore().resume(session);
  }

  // Converts a stored or given value to the named class (Integer, Long, Byte, Short, Double, Float, Boolean, String).
  public static Object convert(Object value, String className) {
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      Number n = (Number) value;
      if ("Integer".equals(className)) {
        return n.intValue();
      } else if ("Long".equals(className)) {
        return n.longValue();
      } else if ("Byte".equals(className)) {
        return n.byteValue();
      } else if ("Short".equals(className)) {
        return n.shortValue();
      } else if ("Double".equals(className)) {
        return n.doubleValue();
      } else if ("Float".equals(className)) {
        return n.floatValue();
      }
    }
    if ("String".equals(className)) {
      return value.toString();
    }
    if ("Boolean".equals(className) && value instanceof String) {
      return Boolean.valueOf((String) value);
    }
    return value;
  }
}
