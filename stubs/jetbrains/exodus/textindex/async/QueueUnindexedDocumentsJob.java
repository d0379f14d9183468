// Stand-in for the text index's job queueing the indexing of every entity not yet indexed (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.textindex.TextIndexManagerBase;

public class QueueUnindexedDocumentsJob extends Job {
  public QueueUnindexedDocumentsJob(TextIndexManagerBase manager) {
    super(manager);
  }

  protected void execute() throws Throwable {
    TextIndexManagerBase manager = (TextIndexManagerBase) getProcessor();
    PersistentEntityStoreImpl store = manager.getPersistentStore();
    for (String type : store.getEntityTypes()) {
      if (manager.getMetaData().getEntityMetaData(type) != null) {
        for (Entity entity : store.getAll(type)) {
          manager.indexDocument(entity.getId(), false);
        }
      }
    }
  }
}
