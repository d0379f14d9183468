// Stand-in for the entity store's entity-event listener.
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.database.Entity;

public interface IEntityListener<T extends Entity> {
  void addedSyncBeforeConstraints(T added);

  void updatedSyncBeforeConstraints(T old, T current);

  void removedSyncBeforeConstraints(T removed);

  void addedSync(T added);

  void addedAsync(T added);

  void updatedSync(T old, T current);

  void updatedAsync(T old, T current);

  void removedSync(T removed);

  void removedAsync(T removed);
}
