package jetbrains.charisma.admin;

import jetbrains.exodus.database.Entity;

/**
 * A link to import: its type and the issues it goes from and to, once found.
 */
public class IssueLinkStub {
  private Entity prototype;
  private Entity source;
  private Entity target;

  public IssueLinkStub() {
  }

  protected void setLink(Entity prototype, Entity source, Entity target) {
    this.prototype = prototype;
    this.source = source;
    this.target = target;
  }

  public Entity getPrototype() {
    return this.prototype;
  }

  public Entity getSource() {
    return this.source;
  }

  public Entity getTarget() {
    return this.target;
  }
}
