// Stand-in for the registry of named REST parameter transformers of the maker's REST runtime (not published).
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class Transformers {
  private static final Map<String, _FunctionTypes._return_P1_E0<? extends Object, ? super String>> transformers = new ConcurrentHashMap<String, _FunctionTypes._return_P1_E0<? extends Object, ? super String>>();

  public static void register(String name, _FunctionTypes._return_P1_E0<? extends Object, ? super String> transformer) {
    transformers.put(name, transformer);
  }

  public static Object transform(String name, String value) {
    _FunctionTypes._return_P1_E0<? extends Object, ? super String> transformer = transformers.get(name);
    if (transformer == null) {
      throw new IllegalStateException("No REST transformer named '" + name + "'");
    }
    return transformer.invoke(value);
  }
}
