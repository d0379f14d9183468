package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Holder of a predefined entity, found by its "name" in the current store each time, so it serves
 * every session.
 */
public class PredefinedEntityRef implements EntityRef {
  private final String type;
  private final String name;

  public PredefinedEntityRef(String type, String name) {
    this.type = type;
    this.name = name;
  }

  public Entity get() {
    return QueryOperations.getFirst(QueryOperations.query(null, type, new PropertyEqual("name", name)));
  }

  public String getName() {
    return name;
  }
}
