// Stand-in for the entity store's query tree node: a filter over entities, or a sort of its source.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.database.Entity;

public abstract class NodeBase {
  public abstract boolean matches(Entity e);

  public List<Entity> apply(List<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : entities) {
      if (matches(e)) {
        result.add(e);
      }
    }
    return result;
  }

  static boolean equal(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return compare(a, b) == 0;
    }
    return a == null ? b == null : a.equals(b);
  }

  // nulls first; numbers of different classes by value
  static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
      return a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }
    return ((Comparable) a).compareTo(b);
  }
}
