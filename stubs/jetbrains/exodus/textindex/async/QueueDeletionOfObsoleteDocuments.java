// Stand-in for the text index's job queueing the removal of documents whose entities are gone (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

public class QueueDeletionOfObsoleteDocuments extends Job {
  public QueueDeletionOfObsoleteDocuments(TextIndexManagerBase manager) {
    super(manager);
  }

  protected void execute() throws Throwable {
    TextIndexManagerBase manager = (TextIndexManagerBase) getProcessor();
    TransientSessionImpl session = manager.getPersistentStore().getTransientStore().beginSession();
    try {
      manager.queueDeletionOfObsoleteDocuments(session);
    } finally {
      session.abort();
    }
  }
}
