// Stand-in for the entity store's sort-by-property query node (stable; unset values first when ascending).
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import jetbrains.exodus.database.Entity;

public class SortByProperty extends NodeBase {
  private final NodeBase source;
  private final String name;
  private final boolean ascending;

  public SortByProperty(NodeBase source, String name, boolean ascending) {
    this.source = source;
    this.name = name;
    this.ascending = ascending;
  }

  public boolean matches(Entity e) {
    return source == null || source.matches(e);
  }

  public List<Entity> apply(List<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>(source == null ? entities : source.apply(entities));
    Collections.sort(result, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        int c = NodeBase.compare(key(a), key(b));
        return ascending ? c : -c;
      }
    });
    return result;
  }

  protected Object key(Entity e) {
    return TransientEntityImpl.of(e).getProperty(name);
  }

  public String toString() {
    return (source == null ? "" : source + " ") + "sorted by " + name + (ascending ? " asc" : " desc");
  }
}
