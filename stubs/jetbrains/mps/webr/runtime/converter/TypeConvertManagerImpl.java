// Stand-in for the web framework's bean "typeConvertManager" (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.converter;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

// Entities by id string, dates as millis, numbers, booleans, enums by name; other objects by a generated key kept in a bounded registry.
public class TypeConvertManagerImpl implements TypeConvertManager {
  private static final String OBJECT_PREFIX = "obj_";
  private static final int MAX_OBJECTS = 10000;
  private final Map<String, Object> objects = Collections.synchronizedMap(new LinkedHashMap<String, Object>(16, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
      return size() > MAX_OBJECTS;
    }
  });

  public String toString(Object value) {
    if (value == null || value instanceof String) {
      return (String) value;
    }
    if (value instanceof Entity) {
      return ((Entity) value).toIdString();
    }
    if (value instanceof Date) {
      return String.valueOf(((Date) value).getTime());
    }
    if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
      return value.toString();
    }
    if (value instanceof Enum) {
      return ((Enum) value).name();
    }
    String key = OBJECT_PREFIX + Integer.toHexString(System.identityHashCode(value)) + "_" + value.getClass().getSimpleName();
    objects.put(key, value);
    return key;
  }

  // typeKey is a class name or Class.toString() ("interface jetbrains.exodus.database.Entity").
  public Object fromString(String value, String typeKey) {
    String typeName = typeKey.replaceFirst("^(class|interface|enum) ", "");
    Class<?> type = primitive(typeName);
    if (type == null) {
      try {
        type = Class.forName(typeName, false, TypeConvertManagerImpl.class.getClassLoader());
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("Unknown type " + typeKey, e);
      }
    }
    if (value == null || (value.length() == 0 && type != String.class)) {
      return type == boolean.class ? Boolean.FALSE : type.isPrimitive() && type != char.class ? convertNumber("0", type) : null;
    }
    if (type == String.class || type == Object.class) {
      return value;
    }
    if (Entity.class.isAssignableFrom(type)) {
      return DnqUtils.fromPersistentId(value);
    }
    if (type == Boolean.class || type == boolean.class) {
      return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }
    if (type == Date.class) {
      return new Date(Long.parseLong(value));
    }
    if (type == Character.class || type == char.class) {
      return value.charAt(0);
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class<Enum>) type, value);
    }
    Object number = convertNumber(value, type);
    if (number != null) {
      return number;
    }
    Object object = objects.get(value);
    if (object != null && !type.isInstance(object)) {
      throw new IllegalArgumentException("[" + value + "] is not a " + typeKey);
    }
    return object;
  }

  private static Object convertNumber(String value, Class<?> type) {
    if (type == Integer.class || type == int.class) {
      return Integer.valueOf(value.trim());
    }
    if (type == Long.class || type == long.class) {
      return Long.valueOf(value.trim());
    }
    if (type == Double.class || type == double.class) {
      return Double.valueOf(value.trim());
    }
    if (type == Float.class || type == float.class) {
      return Float.valueOf(value.trim());
    }
    if (type == Short.class || type == short.class) {
      return Short.valueOf(value.trim());
    }
    if (type == Byte.class || type == byte.class) {
      return Byte.valueOf(value.trim());
    }
    return null;
  }

  private static Class<?> primitive(String name) {
    for (Class<?> c : new Class<?>[]{boolean.class, int.class, long.class, double.class, float.class, short.class, byte.class, char.class}) {
      if (c.getName().equals(name)) {
        return c;
      }
    }
    return null;
  }
}
