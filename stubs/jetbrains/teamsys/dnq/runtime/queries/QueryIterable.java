// Stand-in for the entity store's lazy query result: computed again on every iteration.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.Iterator;
import java.util.List;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;

public abstract class QueryIterable implements EntityIterable {
  protected abstract List<Entity> compute();

  public List<Entity> toList() {
    return compute();
  }

  public Iterator<Entity> iterator() {
    return compute().iterator();
  }

  public String toString() {
    return compute().toString();
  }
}
