/*
 * Registers the persistent class for "UserGroup" entities and finds a group by its "name"
 * property.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserGroupImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "UserGroup";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity findUserGroup(String name) {
    // Queries the current store on each call; if several groups share the name, the first one the
    // query yields is returned.
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

}
