// Stand-in for the text index's job on one document (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

/**
 * Queued on the manager when constructed; the manager runs it inside its transactional decorator and
 * holds it back while indexing is suspended. Jobs of one class on one document are equal, so a
 * document waits in the queue once.
 */
public abstract class IndexingJob extends Job {
  protected final EntityId id;

  protected IndexingJob(TextIndexManagerBase manager, EntityId id) {
    // queued only once the id is set, since the processor's thread may take it at once
    this.id = id;
    setProcessor(manager);
    queue(Priority.normal);
  }

  protected TextIndexManagerBase getManager() {
    return (TextIndexManagerBase) getProcessor();
  }

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((IndexingJob) o).id.equals(id);
  }

  public int hashCode() {
    return getClass().hashCode() * 31 + id.hashCode();
  }
}
