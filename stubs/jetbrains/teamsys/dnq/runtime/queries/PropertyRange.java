// Stand-in for the entity store's "min <= property <= max" query node.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.Entity;

public class PropertyRange extends NodeBase {
  private final String name;
  private final Comparable min;
  private final Comparable max;

  public PropertyRange(String name, Comparable min, Comparable max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  public boolean matches(Entity e) {
    Object value = TransientEntityImpl.of(e).getProperty(name);
    return value != null && (min == null || compare(min, value) <= 0) && (max == null || compare(value, max) <= 0);
  }

  public String toString() {
    return min + " <= " + name + " <= " + max;
  }
}
