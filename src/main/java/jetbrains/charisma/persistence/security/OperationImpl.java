/*
 * Declares the persistent class for "Operation" entities and two handles, READ and UPDATE, which
 * look up the stored Operation with that name. The name is required and unique, so each handle
 * finds at most one entity.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "Operation": the kinds of access a permission grants (property "name").
 */
public class OperationImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Operation";
  /**
   * Each get() queries the current store by "name" again, so the ref holds no entity between
   * calls.
   */
  public static EntityRef READ = new PredefinedEntityRef(__ENTITY_TYPE__, "READ");
  public static EntityRef UPDATE = new PredefinedEntityRef(__ENTITY_TYPE__, "UPDATE");

  public OperationImpl() {
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    // Registers this instance under the type name, where DnqUtils looks it up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
