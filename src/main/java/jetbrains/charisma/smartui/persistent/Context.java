package jetbrains.charisma.smartui.persistent;

import java.util.Collections;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The context a query or a command is parsed and run in: the issues a command applies to (none
 * for a search).
 */
public class Context {
  private Iterable<Entity> selectedIssues = Collections.<Entity>emptyList();

  public Context() {
  }

  public void setSelectedIssues(Iterable<Entity> selectedIssues) {
    this.selectedIssues = (selectedIssues == null ?
      Collections.<Entity>emptyList() :
      selectedIssues
    );
  }

  public Iterable<Entity> getSelectedIssues() {
    return selectedIssues;
  }

  /**
   * Whether the current user may do the operation on every selected issue.
   */
  public boolean isSelectedIssuesAccessible(final Entity operation) {
    return allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity issue) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue);
      }
    });
  }

  /**
   * Whether every selected issue passes; true when none is selected.
   */
  public boolean allSelectedIssues(_FunctionTypes._return_P1_E0<Boolean, Entity> predicate) {
    for (Entity issue : Sequence.fromIterable(selectedIssues)) {
      if (!(predicate.invoke(issue))) {
        return false;
      }
    }
    return true;
  }

  /**
   * What a keyword is used for: finding issues or changing them by a command.
   */
  public enum Activity {
    FILTER(),
    COMMAND()
  }
}
