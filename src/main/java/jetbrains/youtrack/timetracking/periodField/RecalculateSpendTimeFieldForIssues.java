/*
 * Rebuilds one period custom field for every issue of a project from that issue's work items. The
 * constructor takes the project and the field prototype from the given project field. run then
 * makes two passes through processIssues. The first pass empties the field's property on each
 * issue. The second pass writes the sum of each issue's work item durations. Each pass runs in its
 * own transaction and commits page by page as it goes.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class RecalculateSpendTimeFieldForIssues implements Runnable {
  private Entity project;
  private Entity prototype;

  /**
   * The project and prototype links are read once, here, so both must already be set on
   * projectField. Later changes to projectField do not reach a running recalculation.
   */
  public RecalculateSpendTimeFieldForIssues(Entity projectField) {
    this.project = AssociationSemantics.getToOne(projectField, "project");
    this.prototype = AssociationSemantics.getToOne(projectField, "prototype");
  }

  public void run() {
    processIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // The property cleared is the one named by the prototype's id. It is emptied on every
        // issue before any sum is written in the second pass.
        PrimitiveAssociationSemantics.set(issue,
          (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getId(prototype), null);
      }
    });

    // This pass starts only after the clearing pass has run over every issue. It opens a fresh
    // transaction of its own.
    processIssues(new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        updateIssue(issue);
      }
    });
  }

  /**
   * Applies function to every issue of the project inside a single transaction, reading the issues
   * in pages of at most 100.
   */
  private void processIssues(final _FunctionTypes._void_P1_E0<? super Entity> function) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        boolean goOn = true;
        int from = 0;
        // Walk the project's issues in pages of 100, committing after each page
        while (goOn) {
          // This stays false unless the page below holds at least one issue. An empty page
          // therefore ends the loop.
          goOn = false;

          // from counts the issues handled so far, so each query skips them. The loop ends only
          // after a query returns no issues.
          List<Entity> issues = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(AssociationSemantics.getToMany(project, "issues"), from), 100)).toListSequence();
          for (final Entity issue : ListSequence.fromList(issues)) {
            goOn = true;
            from += 1;
            function.invoke(issue);
          }

          // Commits after every page, including the final empty one, so a long run never holds all
          // its changes uncommitted at once.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
      }
    });
  }

  private void updateIssue(Entity issue) {
    Iterable<Entity> workItems = TimeTrackingProjectService.getIssueWorkItems(issue);
    // A missing value reads as null and is counted as 0 below.
    Integer currentValue = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(issue, prototype);

    // Adds up the duration of every work item on the issue, starting from 0. For example, items of
    // 30 and 45 with no current value store 75.
    int itemsDuration = Sequence.fromIterable(workItems).foldLeft(0, new ILeftCombinator<Entity, Integer>() {
      public Integer combine(Integer sum, Entity it) {
        return sum + PrimitiveAssociationSemantics.get(it, "duration", Integer.class, null);
      }
    });

    ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).setValueInMinutes(issue, prototype, itemsDuration + (currentValue == null ? 0 : currentValue));

    // Commits after each issue as well as after each page.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }
}
