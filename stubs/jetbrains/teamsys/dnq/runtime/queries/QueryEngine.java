// Stand-in for the entity store's query engine bean.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;

public class QueryEngine {
  public boolean isPersistentIterable(Iterable<Entity> it) {
    return it instanceof QueryIterable || it instanceof EntityIterableBase;
  }
}
