// Stand-in for the text index's job removing one document (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

public class DeleteDocumentJob extends IndexingJob {
  public DeleteDocumentJob(TextIndexManagerBase manager, EntityId id) {
    super(manager, id);
  }

  protected void execute() throws Throwable {
    getManager().deleteDocumentImpl(id);
  }
}
