// Stand-in for the entity store's listener base with empty callbacks.
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.database.Entity;

public class EntityAdapter<T extends Entity> implements IEntityListener<T> {
  public EntityAdapter() {
  }

  public void addedSyncBeforeConstraints(T added) {
  }

  public void updatedSyncBeforeConstraints(T old, T current) {
  }

  public void removedSyncBeforeConstraints(T removed) {
  }

  public void addedSync(T added) {
  }

  public void addedAsync(T added) {
  }

  public void updatedSync(T old, T current) {
  }

  public void updatedAsync(T old, T current) {
  }

  public void removedSync(T removed) {
  }

  public void removedAsync(T removed) {
  }
}
