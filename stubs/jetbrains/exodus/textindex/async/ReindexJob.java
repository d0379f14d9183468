// Stand-in for the text index's job rebuilding the index (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

public class ReindexJob extends Job {
  public ReindexJob(TextIndexManagerBase manager) {
    super(manager);
  }

  protected void execute() throws Throwable {
    TextIndexManagerBase manager = (TextIndexManagerBase) getProcessor();
    manager.clearIndexImpl();
    manager.queueUnindexedDocuments();
  }
}
