/*
 * Jersey calls getStringReader with a parameter's type and annotations, then uses the returned
 * reader's fromString on each incoming value. A reader is returned for every type, so this
 * provider answers for every parameter it is asked about.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * Converts request strings through the typeConvertManager bean, keyed by Class.toString(). For
 * String the key is "class java.lang.String". A parameter marked @Transformer("name") is converted
 * by the transformer registered under that name instead.
 */
public class TypeConverterStringReaderProvider<T> implements StringReaderProvider<T> {
  public StringReader<T> getStringReader(final Class<?> type, Type type1, Annotation[] annotations) {
    final String typeName = type.toString();
    // If several annotations are Transformer instances, the last one wins.
    Transformer marked = null;
    for (Annotation annotation : annotations) {
      marked = (annotation instanceof Transformer ? (Transformer) annotation : marked);
    }
    final Transformer transformer = marked;
    return new StringReader() {
      @Override
      public Object fromString(final String s) {
        // Values whose target type is an Entity subtype are converted inside _Txn.eval; all others
        // are converted directly.
        if (Entity.class.isAssignableFrom(type)) {
          return _Txn.eval(new _FunctionTypes._return_P0_E0<Object>() {
            @Override
            public Object invoke() {
              return convert(s);
            }
          });
        }
        return convert(s);
      }

      private Object convert(String s) {
        // The typeConvertManager bean is fetched from ServiceLocator on every conversion, not
        // cached.
        return (transformer != null ? Transformers.transform(transformer.value(), s) : ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(s, typeName));
      }
    };
  }
}
