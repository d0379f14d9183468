// Stand-in for the entity store's property and blob access.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityStoreException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PrimitiveAssociationSemantics {
  public static <T> T get(Entity e, String property, T defaultValue) {
    Object value = e == null ? null : TransientEntityImpl.of(e).getProperty(property);
    return value == null ? defaultValue : (T) value;
  }

  // An unset Boolean or number comes back as the default, else as false / zero (callers unbox).
  public static <T> T get(Entity e, String property, Class<T> type, T defaultValue) {
    Object value = e == null ? null : TransientEntityImpl.of(e).getProperty(property);
    if (value == null && defaultValue == null && type == Boolean.class) {
      return (T) Boolean.FALSE;
    }
    if (value == null && defaultValue == null && Number.class.isAssignableFrom(type)) {
      return (T) DnqUtils.convert(0, type.getSimpleName());
    }
    if (value == null) {
      return defaultValue;
    }
    return (T) DnqUtils.convert(value, type.getSimpleName());
  }

  public static void set(Entity e, String property, Comparable value) {
    TransientEntityImpl.of(e).setProperty(property, value);
  }

  public static <T> void set(Entity e, String property, T value, Class<T> type) {
    TransientEntityImpl.of(e).setProperty(property, DnqUtils.convert(value, type.getSimpleName()));
  }

  public static String getBlobAsString(Entity e, String blob) {
    Object value = e == null ? null : TransientEntityImpl.of(e).getBlob(blob);
    return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
  }

  public static InputStream getBlob(Entity e, String blob) {
    Object value = e == null ? null : TransientEntityImpl.of(e).getBlob(blob);
    if (value == null) {
      return null;
    }
    return new ByteArrayInputStream(value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.UTF_8));
  }

  public static void setBlob(Entity e, String blob, InputStream value) {
    if (value == null) {
      TransientEntityImpl.of(e).setBlob(blob, null);
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = value.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      TransientEntityImpl.of(e).setBlob(blob, bytes.toByteArray());
    } catch (IOException ex) {
      throw new EntityStoreException("Cannot read the blob " + blob, ex);
    }
  }

  public static void setBlob(Entity e, String blob, String value) {
    TransientEntityImpl.of(e).setBlob(blob, value);
  }

  public static void setBlobWithFixedNewlines(Entity e, String blob, String value) {
    setBlob(e, blob, value == null ? null : value.replace("\r\n", "\n").replace('\r', '\n'));
  }

  public static <T> T positiveInfinity(Class<T> type) {
    return (T) bound(type, true);
  }

  public static <T> T negativeInfinity(Class<T> type) {
    return (T) bound(type, false);
  }

  public static <T> T nextGreater(T value, Class<T> type) {
    return value == null ? negativeInfinity(type) : (T) step(value, 1);
  }

  public static <T> T previousLess(T value, Class<T> type) {
    return value == null ? positiveInfinity(type) : (T) step(value, -1);
  }

  private static Object bound(Class type, boolean max) {
    if (type == Integer.class) {
      return max ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    } else if (type == Long.class) {
      return max ? Long.MAX_VALUE : Long.MIN_VALUE;
    } else if (type == Byte.class) {
      return max ? Byte.MAX_VALUE : Byte.MIN_VALUE;
    } else if (type == Short.class) {
      return max ? Short.MAX_VALUE : Short.MIN_VALUE;
    } else if (type == Double.class) {
      return max ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    } else if (type == Float.class) {
      return max ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY;
    } else if (type == Boolean.class) {
      return max;
    }
    return max ? "\uffff" : "";
  }

  private static Object step(Object value, int direction) {
    if (value instanceof Integer) {
      return (Integer) value + direction;
    } else if (value instanceof Long) {
      return (Long) value + direction;
    } else if (value instanceof Byte) {
      return (byte) ((Byte) value + direction);
    } else if (value instanceof Short) {
      return (short) ((Short) value + direction);
    } else if (value instanceof Double) {
      return direction > 0 ? Math.nextUp((Double) value) : Math.nextDown((Double) value);
    } else if (value instanceof Float) {
      return direction > 0 ? Math.nextUp((Float) value) : Math.nextDown((Float) value);
    } else if (value instanceof String) {
      String s = (String) value;
      return direction > 0 ? s + '\u0000' : (s.isEmpty() ? s : s.substring(0, s.length() - 1) + (char) (s.charAt(s.length() - 1) - 1) + '\uffff');
    }
    return value;
  }
}
