/*
 * Registers the persistent class for "StatesBundle" entities and creates bundles by name through
 * the instance that run registered. Sorting keeps the inherited element order, and the REST URL is
 * built from the bundle's name.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

/**
 * Persistent class of "StatesBundle", a field bundle of states.
 */
public class StatesBundleImpl extends FieldBundleImpl {
  private static String __ENTITY_TYPE__ = "StatesBundle";

  public StatesBundleImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name) {
    // The lookup succeeds only after run has stored the instance under "StatesBundle".
    return DnqUtils.<StatesBundleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, __ENTITY_TYPE__);
  }

  public Iterable<Entity> getSorted(Entity entity) {
    // States come back in the order getElements yields them; nothing here re-sorts them.
    return getElements(entity);
  }

  /**
   * The bundle's URL in the REST admin API.
   */
  public Object getRestUrl(Entity entity) {
    // A bundle without a name passes null as the last path segment, because null is the default
    // given to get.
    return UrlUtil.getRestPathUri("admin", "customfield", "stateBundle", PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
  }
}
