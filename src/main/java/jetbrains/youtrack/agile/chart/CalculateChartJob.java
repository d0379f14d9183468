/*
 * Shared base for background jobs that compute a sprint chart. The constructor gathers the
 * sprint's issues outside swimlanes, the sprint period, the requesting user and the prototype of
 * the board's state field. Subclasses use the history helpers to read issue versions. Edits made
 * within the notification wait time of each other are merged, so a burst of changes counts as one
 * step.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.joda.time.DateTimeFieldType;

public abstract class CalculateChartJob<T> extends CalculatingJob<T> {
  protected Iterable<Entity> issues;
  protected Long start;
  protected Long finish;
  protected Entity columnsFieldPrototype;
  protected Entity user;

  public CalculateChartJob(Entity sprint, Entity user, Listener<T> listener) {
    super(listener);
    // Only the sprint's issues that remain after excludeSwimlanes are kept; the issue list is
    // built once, when the job is constructed.
    this.issues = DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").excludeSwimlanes(DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").getUnsortedIssues(false, null, sprint), sprint);
    // initStartAndFinish is called from this constructor. It runs before user and
    // columnsFieldPrototype are assigned and before any subclass field initializers, so an
    // implementation can rely only on its arguments and on issues.
    initStartAndFinish(PrimitiveAssociationSemantics.<Long>get(sprint, "start", null), PrimitiveAssociationSemantics.<Long>get(sprint, "finish", null));
    this.user = user;
    // Follows sprint to agile, then to stateField, then to prototype; the resulting entity
    // describes the columns.
    this.columnsFieldPrototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "stateField"), "prototype");
  }

  protected abstract void initStartAndFinish(Long start, Long finish);

  /**
   * Returns null when the issue has no later version. Otherwise it walks forward while each next
   * version was updated no more than the wait time after the one before it, chaining through a
   * burst. Example with a wait of 60000: versions at 0, 30000 and 200000 give 30000-0, which is
   * within the wait, so it moves on. Then 200000-30000 exceeds the wait, so the version at 30000
   * is returned.
   */
  protected Entity getNextMergedHistoryItem(Entity issue) {
    Entity next = EntityOperations.<Entity>getNextVersion(issue);
    if(!(EntityOperations.equals(next, null))) {
      long nextUpd = DnqUtils.<IssueImpl>getPersistentClassInstance(next, "Issue").getHistoryUpdated(next);
      while(true) {
        Entity nextAfterNext = EntityOperations.<Entity>getNextVersion(next);
        if(EntityOperations.equals(nextAfterNext, null)) {
          return next;
        }
        long nextAfterNextUpd = DnqUtils.<IssueImpl>getPersistentClassInstance(nextAfterNext, "Issue").getHistoryUpdated(nextAfterNext);
        if(nextAfterNextUpd - nextUpd > NotificationJobProcessor.getTimeToWaitBeforeSend()) {
          return next;
        }
        next = nextAfterNext;
        nextUpd = nextAfterNextUpd;
      }
    }
    return next;
  }

  protected Entity getHistoryIssue(Entity issue, Long date) {
    // The history is searched only when the issue has an updated time later than date; otherwise
    // the issue itself is its state at that date.
    if(DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(issue, "updated", null), CompareType.NE, (null), DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(issue, "updated", null), CompareType.GT, date, DateTimeFieldType.millisOfSecond())) {
      Iterator<Entity> itr = ListSequence.fromList(EntityOperations.<Entity>getHistory(issue)).iterator();
      while(itr.hasNext()) {
        Entity historyIssue = itr.next();
        // Returns the first history entry that has no updated time or was updated at or before
        // date. The last entry is returned as a fallback. If the history is empty, the method
        // falls through to returning the issue.
        if(!(itr.hasNext()) || DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(historyIssue, "updated", null), CompareType.EQ, (null), DateTimeFieldType.millisOfSecond()) || DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(historyIssue, "updated", null), CompareType.LE, date, DateTimeFieldType.millisOfSecond())) {
          return historyIssue;
        }
      }
    }
    return issue;
  }

  public static Iterable<Entity> getMergedHistoryRange(Entity issue, Long start, Long end) {
    // An issue created after the range end has no state within the range.
    if(DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(issue, "created", null), CompareType.GT, end, DateTimeFieldType.millisOfSecond())) {
      return QueryOperations.<Entity>empty("Issue");
    }
    Entity currentHistoryIssue = issue;
    // Steps back to the newest version not updated after end. It stops early at a version without
    // an updated time or with no previous version.
    while(DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(currentHistoryIssue, "updated", null), CompareType.NE, (null), DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(currentHistoryIssue, "updated", null), CompareType.GT, end, DateTimeFieldType.millisOfSecond()) && !(EntityOperations.equals(EntityOperations.<Entity>getPreviousVersion(currentHistoryIssue), null))) {
      currentHistoryIssue = EntityOperations.<Entity>getPreviousVersion(currentHistoryIssue);
    }
    List<Entity> history = ListSequence.fromList(new ArrayList<Entity>());
    ListSequence.fromList(history).addElement(currentHistoryIssue);
    currentHistoryIssue = EntityOperations.<Entity>getPreviousVersion(currentHistoryIssue);
    // Collects versions updated after start, newest first. One more earlier version, if any
    // exists, is then added so the list also holds the state in effect at start.
    while(!(EntityOperations.equals(currentHistoryIssue, null)) && DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(currentHistoryIssue, "updated", null), CompareType.NE, (null), DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(PrimitiveAssociationSemantics.<Long>get(currentHistoryIssue, "updated", null), CompareType.GT, start, DateTimeFieldType.millisOfSecond())) {
      ListSequence.fromList(history).addElement(currentHistoryIssue);
      currentHistoryIssue = EntityOperations.<Entity>getPreviousVersion(currentHistoryIssue);
    }
    if(!(EntityOperations.equals(currentHistoryIssue, null))) {
      ListSequence.fromList(history).addElement(currentHistoryIssue);
    }
    List<Entity> mergedHistory = ListSequence.fromList(new ArrayList<Entity>(QueryOperations.<Entity>getSize(history)));
    // Walks from oldest to newest and keeps a version only if it is the newest one, or the next
    // newer version came more than the wait time after it. So each burst collapses to its last
    // edit. Example with a wait of 60: timestamps 100, 110 and 500 keep 110 and 500, oldest first.
    for(int i = QueryOperations.<Entity>getSize(history) - 1; i >= 0; i--) {
      currentHistoryIssue = ListSequence.fromList(history).getElement(i);
      if(i <= 0 || getUpdateTimestamp(currentHistoryIssue) + NotificationJobProcessor.getTimeToWaitBeforeSend() < getUpdateTimestamp(ListSequence.fromList(history).getElement(i - 1))) {
        ListSequence.fromList(mergedHistory).addElement(currentHistoryIssue);
      }
    }
    return mergedHistory;
  }

  /**
   * Falls back to the created time for a version that was never updated.
   */
  private static long getUpdateTimestamp(Entity issue) {
    Long upd = PrimitiveAssociationSemantics.<Long>get(issue, "updated", null);
    if(DateTimeOperations.compare(upd, CompareType.NE, (null), DateTimeFieldType.millisOfSecond())) {
      return upd;
    }
    return PrimitiveAssociationSemantics.<Long>get(issue, "created", null);
  }
}
