// Stand-in for the entity store's flush listener (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

import java.util.Set;

public interface TransientStoreSessionListener {
  void beforeFlush(Set<TransientEntityChange> changes);

  void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> changes);

  void flushed(Set<TransientEntityChange> changes);

  void commited(Set<TransientEntityChange> changes);
}
