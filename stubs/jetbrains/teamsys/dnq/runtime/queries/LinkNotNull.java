// Stand-in for the entity store's "link is set" query node.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.Entity;

public class LinkNotNull extends NodeBase {
  private final String name;

  public LinkNotNull(String name) {
    this.name = name;
  }

  public boolean matches(Entity e) {
    return !TransientEntityImpl.of(e).getLinks(name).isEmpty();
  }

  public String toString() {
    return name + " is set";
  }
}
