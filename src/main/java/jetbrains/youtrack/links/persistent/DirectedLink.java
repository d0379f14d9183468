package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.database.Entity;

/**
 * A link type taken in one direction. Issues keep their links in to-many links named
 * "link<prototype local id>.out" (to the targets) and "link<prototype local id>.in" (to the
 * sources); getLinkName() gives the one of this direction.
 */
public class DirectedLink {
  private final Entity prototype;
  private final LinkDirection direction;

  public DirectedLink(Entity prototype, LinkDirection direction) {
    this.prototype = prototype;
    this.direction = direction;
  }

  public String getLinkName() {
    return "link" + prototype.getId().getLocalId() + (direction == LinkDirection.OUTWARD ?
      ".out" :
      ".in"
    );
  }
}
