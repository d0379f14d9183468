/*
 * Reads and writes message bodies that hold a single scalar value (number, character or boolean)
 * as text. READERS maps each wrapper class to a parser. isReadable and readFrom use it to accept
 * both primitive and wrapper parameter types, while writeTo just prints the value with
 * String.valueOf.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.math.NumberUtils;

@Produces({MediaType.TEXT_PLAIN, "*/*"})
@Consumes({MediaType.TEXT_PLAIN, "*/*"})
public class PrimititveMessageReaderWriterProvider<T> extends AbstractMessageReaderWriterProvider<T> {
  // Insertion-ordered map from wrapper class to string parser, filled once in the static block and
  // only read afterwards.
  private static final Map<Class, _FunctionTypes._return_P1_E0<? extends Object, ? super String>> READERS = MapSequence.fromMap(new LinkedHashMap<Class, _FunctionTypes._return_P1_E0<? extends Object, ? super String>>(16, (float) 0.75, false));

  static {
    MapSequence.fromMap(READERS).put(Byte.class, new _FunctionTypes._return_P1_E0<Byte, String>() {
      @Override
      public Byte invoke(String v) {
        // NumberUtils.toInt yields 0 for null or unparsable text, and the narrowing cast wraps
        // out-of-range values, so "300" becomes (byte) 44.
        return (byte) NumberUtils.toInt(v);
      }
    });
    MapSequence.fromMap(READERS).put(Short.class, new _FunctionTypes._return_P1_E0<Short, String>() {
      @Override
      public Short invoke(String v) {
        return (short) NumberUtils.toInt(v);
      }
    });
    MapSequence.fromMap(READERS).put(Integer.class, new _FunctionTypes._return_P1_E0<Integer, String>() {
      @Override
      public Integer invoke(String v) {
        return NumberUtils.toInt(v);
      }
    });
    MapSequence.fromMap(READERS).put(Long.class, new _FunctionTypes._return_P1_E0<Long, String>() {
      @Override
      public Long invoke(String v) {
        return NumberUtils.toLong(v);
      }
    });
    MapSequence.fromMap(READERS).put(Character.class, new _FunctionTypes._return_P1_E0<Character, String>() {
      @Override
      public Character invoke(String v) {
        // CharUtils.toChar returns the first character and throws IllegalArgumentException for an
        // empty string.
        return CharUtils.toChar(v);
      }
    });
    MapSequence.fromMap(READERS).put(Float.class, new _FunctionTypes._return_P1_E0<Float, String>() {
      @Override
      public Float invoke(String v) {
        return NumberUtils.toFloat(v);
      }
    });
    MapSequence.fromMap(READERS).put(Double.class, new _FunctionTypes._return_P1_E0<Double, String>() {
      @Override
      public Double invoke(String v) {
        return NumberUtils.toDouble(v);
      }
    });
    MapSequence.fromMap(READERS).put(Boolean.class, new _FunctionTypes._return_P1_E0<Boolean, String>() {
      @Override
      public Boolean invoke(String v) {
        // True only for words such as "true", "yes" or "on", ignoring case; anything else,
        // including empty text, gives false.
        return BooleanUtils.toBoolean(v);
      }
    });
  }

  public PrimititveMessageReaderWriterProvider() {
  }

  public boolean isReadable(Class<?> type, Type type1, Annotation[] annotations, MediaType mediaType) {
    // Primitive types such as int.class are looked up as their wrappers, so both int and Integer
    // are readable.
    type = ClassUtils.primitiveToWrapper(type);
    return MapSequence.fromMap(READERS).containsKey(type);
  }

  public T readFrom(Class<T> type, Type type1, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> stringStringMultivaluedMap, InputStream inputStream) throws IOException {

    String string = readFromAsString(inputStream, mediaType);
    // Primitive targets always go through the converter, so an empty body becomes 0 or false and
    // fails for char. Wrapper targets get null instead.
    if (type.isPrimitive()) {
      type = (Class<T>) ClassUtils.primitiveToWrapper(type);
    } else {
      if (string == null || string.length() == 0) {
        // Return null if wrapper type in order not to invoke primitive converter with empty string
        return null;
      }
    }
    // Not null, because Jersey picks this reader only for types that isReadable accepted.
    _FunctionTypes._return_P1_E0<? extends Object, ? super String> func = MapSequence.fromMap(READERS).get(type);
    return (T) func.invoke(string);
  }

  public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // Unlike isReadable, the class is not converted from primitive to wrapper before the lookup.
    return MapSequence.fromMap(READERS).containsKey(aClass);
  }

  public void writeTo(T t, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream) throws IOException {

    // For example, Boolean.TRUE is written as "true" in the media type's charset.
    String string = String.valueOf(t);
    writeToAsString(string, outputStream, mediaType);
  }
}
