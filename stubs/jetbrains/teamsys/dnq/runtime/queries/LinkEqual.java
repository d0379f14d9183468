// Stand-in for the entity store's "link points to entity" query node (null: the link is empty).
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.Entity;

public class LinkEqual extends NodeBase {
  private final String name;
  private final Entity target;

  public LinkEqual(String name, Entity target) {
    this.name = name;
    this.target = target;
  }

  public boolean matches(Entity e) {
    return target == null ? TransientEntityImpl.of(e).getLinks(name).isEmpty() : TransientEntityImpl.of(e).getLinks(name).contains(target);
  }

  public String toString() {
    return name + " -> " + target;
  }
}
