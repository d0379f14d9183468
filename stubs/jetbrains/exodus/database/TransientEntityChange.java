// Stand-in for the entity store's description of one change in a flush (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

import java.util.Set;

public class TransientEntityChange {
  private final TransientEntity entity;
  private final EntityChangeType changeType;
  private final Set<String> changedMembers;

  public TransientEntityChange(TransientEntity entity, EntityChangeType changeType, Set<String> changedMembers) {
    this.entity = entity;
    this.changeType = changeType;
    this.changedMembers = changedMembers;
  }

  public TransientEntity getTransientEntity() {
    return entity;
  }

  public EntityChangeType getChangeType() {
    return changeType;
  }

  public Set<String> getChangedMembers() {
    return changedMembers;
  }

  public String toString() {
    return changeType + " " + entity + " " + changedMembers;
  }
}
