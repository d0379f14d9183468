// Stand-in for the entity store's query negation.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

public class UnaryNot extends NodeBase {
  private final NodeBase node;

  public UnaryNot(NodeBase node) {
    this.node = node;
  }

  public boolean matches(Entity e) {
    return !node.matches(e);
  }

  public String toString() {
    return "not " + node;
  }
}
