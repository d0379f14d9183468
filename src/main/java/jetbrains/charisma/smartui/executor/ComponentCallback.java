package jetbrains.charisma.smartui.executor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * The callbacks of the components showing an issue: a field's editors register what to do when the
 * field changes, and the view showing the issue, which creates the issue's callback, calls them.
 */
public class ComponentCallback {
  private static final Map<EntityId, ComponentCallback> CALLBACKS = new ConcurrentHashMap<EntityId, ComponentCallback>();

  private final Map<String, List<_FunctionTypes._void_P1_E0<? super String>>> byField = new ConcurrentHashMap<String, List<_FunctionTypes._void_P1_E0<? super String>>>();

  private ComponentCallback() {
  }

  /**
   * Null while no view of the issue has created its callback.
   */
  public static ComponentCallback getCallback(Entity issue) {
    return CALLBACKS.get(issue.getId());
  }

  /**
   * A fresh callback for the issue, replacing the one of an earlier view.
   */
  public static ComponentCallback create(Entity issue) {
    ComponentCallback callback = new ComponentCallback();
    CALLBACKS.put(issue.getId(), callback);
    return callback;
  }

  public void register(String fieldName, _FunctionTypes._void_P1_E0<? super String> callback) {
    List<_FunctionTypes._void_P1_E0<? super String>> callbacks = byField.get(fieldName);
    if (callbacks == null) {
      byField.putIfAbsent(fieldName, new CopyOnWriteArrayList<_FunctionTypes._void_P1_E0<? super String>>());
      callbacks = byField.get(fieldName);
    }
    callbacks.add(callback);
  }

  /**
   * Tells the field's callbacks its new value.
   */
  public void invoke(String fieldName, String value) {
    List<_FunctionTypes._void_P1_E0<? super String>> callbacks = byField.get(fieldName);
    if (callbacks != null) {
      for (_FunctionTypes._void_P1_E0<? super String> callback : callbacks) {
        callback.invoke(value);
      }
    }
  }
}
