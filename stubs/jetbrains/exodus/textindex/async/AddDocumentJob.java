// Stand-in for the text index's job indexing one entity (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.textindex.TextIndexManagerBase;

public class AddDocumentJob extends IndexingJob {
  public AddDocumentJob(TextIndexManagerBase manager, EntityId id) {
    super(manager, id);
  }

  /**
   * Indexes the entity as it is now in the store; an entity removed meanwhile loses its document.
   */
  protected void execute() throws Throwable {
    Entity entity = getManager().getTransientStore().getThreadSession().getEntity(id);
    if (entity == null) {
      getManager().deleteDocumentImpl(id);
    } else {
      getManager().indexDocumentImpl(entity, getManager().getEntityMetaData(entity));
    }
  }
}
