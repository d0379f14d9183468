// Stand-in for the text index's job emptying the index (the maker's text-index library is not published).
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.textindex.TextIndexManagerBase;

public class ClearIndexJob extends Job {
  public ClearIndexJob(TextIndexManagerBase manager) {
    super(manager);
  }

  protected void execute() throws Throwable {
    ((TextIndexManagerBase) getProcessor()).clearIndexImpl();
  }
}
