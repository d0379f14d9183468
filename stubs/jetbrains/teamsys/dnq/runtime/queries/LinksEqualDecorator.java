// Stand-in for the entity store's "link points to an entity of a type matching a node" query node.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LinksEqualDecorator extends NodeBase {
  private final String name;
  private final NodeBase node;
  private final String targetType;

  public LinksEqualDecorator(String name, NodeBase node, String targetType) {
    this.name = name;
    this.node = node;
    this.targetType = targetType;
  }

  public boolean matches(Entity e) {
    for (Entity target : TransientEntityImpl.of(e).getLinks(name)) {
      if (DnqUtils._instanceOf(target, targetType) && node.matches(target)) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    return name + " -> " + targetType + "(" + node + ")";
  }
}
