// Stand-in for the entity store's query conjunction.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.List;
import jetbrains.exodus.database.Entity;

public class And extends NodeBase {
  private final NodeBase left;
  private final NodeBase right;

  public And(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity e) {
    return left.matches(e) && right.matches(e);
  }

  public List<Entity> apply(List<Entity> entities) {
    return right.apply(left.apply(entities));
  }

  public String toString() {
    return "(" + left + " and " + right + ")";
  }
}
