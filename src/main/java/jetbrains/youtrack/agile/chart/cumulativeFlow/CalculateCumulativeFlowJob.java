/*
 * Builds a CumulativeFlowData.Result for a sprint. The constructor captures the board's sorted
 * visible columns. calculate then walks day by day from start to finish and counts, for each issue
 * created by the end of a day, which column its historical value at that moment falls in.
 * initStartAndFinish must fix start and finish before calculate reads them. The calculation runs
 * as the job's user, set as a temporary server principal and always unset in finally.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.CalculateChartJob;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.chrono.ISOChronology;

/**
 * Counts the sprint's issues in each visible column at the end of each day of the sprint up to
 * today. A sprint without dates runs from its first issue's creation to today.
 */
public class CalculateCumulativeFlowJob extends CalculateChartJob<CumulativeFlowData.Result> {
  /**
   * One day in milliseconds.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  /**
   * List order is the index into every count array, so column j of the result is columns.get(j).
   */
  private final List<Entity> columns;

  public CalculateCumulativeFlowJob(Entity sprint, Entity user, CalculatingJob.Listener<CumulativeFlowData.Result> listener) {
    super(sprint, user, listener);
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    this.columns = Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSortedVisibleColumns(agile)).toListSequence();
  }

  /**
   * With no start, it takes the earliest "created" among the issues, beginning from now; an issue
   * without "created" counts as now. The pair is then ordered so start is not after finish, e.g.
   * start 10 and finish 5 give start 5 and finish 10. A null finish means now.
   */
  protected void initStartAndFinish(Long start, Long finish) {
    long now = System.currentTimeMillis();
    if (start == null) {
      start = now;
      for (Entity issue : issues) {
        start = Math.min(start, PrimitiveAssociationSemantics.get(issue, "created", Long.class, now));
      }
    }
    this.start = Math.min(start, (finish == null ?
      now :
      finish
    ));
    this.finish = Math.max(start, (finish == null ?
      now :
      finish
    ));
  }

  public CumulativeFlowData.Result calculate() {
    List<String> names = new ArrayList<String>();
    for (Entity column : columns) {
      names.add(PrimitiveAssociationSemantics.get(column, "name", String.class, null));
    }
    List<Long> days = new ArrayList<Long>();
    List<int[]> counts = new ArrayList<int[]>();
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      DateTimeField millisOfDay = DateTimeFieldType.millisOfDay().getField(ISOChronology.getInstance(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user)));
      long last = Math.min(finish, System.currentTimeMillis());
      // day starts at the beginning of the start day in the user's time zone. Each step adds 1.5
      // days and snaps back to that day's start, e.g. midnight + 36h = noon next day, then
      // midnight next day. This still lands on the next midnight when a day has 23 or 25 hours.
      // last caps the loop at now.
      for (long day = millisOfDay.set(start, millisOfDay.getMinimumValue(start)); day <= last; day = millisOfDay.set(day + DAY + DAY / 2, millisOfDay.getMinimumValue(day))) {
        long dayEnd = millisOfDay.set(day, millisOfDay.getMaximumValue(day));
        int[] count = new int[columns.size()];
        for (Entity issue : issues) {
          // Issues created after this day's end are left out; a missing "created" reads as 0, so
          // such an issue counts from the first day.
          if (PrimitiveAssociationSemantics.get(issue, "created", Long.class, 0L) <= dayEnd) {
            // indexOf gives -1 when the issue's column value at dayEnd is not a visible column,
            // and such issues are not counted.
            int column = columns.indexOf(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnsFieldPrototype, "AbstractCustomFieldPrototype")).getValue(getHistoryIssue(issue, dayEnd), columnsFieldPrototype));
            if (column >= 0) {
              count[column]++;
            }
          }
        }
        days.add(day);
        counts.add(count);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    // days and counts have equal length and align by index; each count array aligns with names.
    return new CumulativeFlowData.Result(names, days, counts);
  }
}
