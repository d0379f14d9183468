/*
 * Computes a sprint's remaining work day by day for its burndown chart. The constructor chooses
 * the y-axis label. When the agile has a time field of period, integer or float type, it also
 * chooses a getter that reads that field from an issue; otherwise each issue counts as one task.
 * calculate first adds up each issue's largest unresolved estimate over the sprint as the ideal
 * total. Then, for every day from start to finish, it subtracts the estimates of issues that are
 * resolved and in a visible board column at that day's end. Issues, history lookups, start, finish
 * and user come from the CalculateChartJob base.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.simple.floatType.FloatFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.CalculateChartJob;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;

public class CalculateBurndownJob extends CalculateChartJob<BurndownData.Result> {
  private String yLabel;
  /**
   * Stays null when the agile has no time field or when its type is none of the three handled. In
   * that case estimate counts each qualifying issue as 1.
   */
  private FieldValueGetter estimationFieldValueGetter;
  /**
   * The agile's visible columns, copied into a HashSet so estimate can test membership.
   */
  private Set<Entity> boardColumns;

  public CalculateBurndownJob(Entity burndown, Entity user, CalculatingJob.Listener<BurndownData.Result> listener) {
    super(AssociationSemantics.getToOne(burndown, "sprint"), user, listener);

    final Entity timeField = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(burndown, "sprint"), "agile"), "timeField");
    if (!EntityOperations.equals(timeField, null)) {
      final Entity prototype = AssociationSemantics.getToOne(timeField, "prototype");
      yLabel = "Remaining effort (" + PrimitiveAssociationSemantics.get(prototype, "name", String.class, /*default String*/null) + ")";
      final CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
      if (type instanceof PeriodFieldType) {
        estimationFieldValueGetter = new FieldValueGetter() {
          public Float get(final Entity issue) {
            // Period values are read in minutes, so a two-hour estimate contributes 120.
            final Integer v = ((PeriodFieldType) type).getValueInMinutes(issue, prototype);
            return v == null ? null : Float.valueOf(v);
          }
        };
      } else if (type instanceof IntegerFieldType) {
        estimationFieldValueGetter = new FieldValueGetter() {
          public Float get(final Entity issue) {
            final Integer v = (Integer) type.getValue(issue, prototype);
            return v == null ? null : Float.valueOf(v);
          }
        };
      } else if (type instanceof FloatFieldType) {
        estimationFieldValueGetter = new FieldValueGetter() {
          public Float get(final Entity issue) {
            return (Float) type.getValue(issue, prototype);
          }
        };
      }
    } else {
      yLabel = "Remaining tasks";
    }
    boardColumns = SetSequence.<Entity>fromSetWithValues(new HashSet<Entity>(), ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(burndown, "sprint"), "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(AssociationSemantics.getToOne(burndown, "sprint"), "agile")));
  }

  /**
   * Swaps the bounds when both are set and start is after finish, so the daily loop in calculate
   * runs forward. For example, start=5000 and finish=1000 are stored as start=1000 and
   * finish=5000. If either is null, both are stored as given.
   */
  protected void initStartAndFinish(final Long start, final Long finish) {
    if ((DateTimeOperations.compare(start, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(finish, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) && DateTimeOperations.compare(start, CompareType.GT, finish, DateTimeFieldType.millisOfSecond())) {
      this.finish = start;
      this.start = finish;
    } else {
      this.start = start;
      this.finish = finish;
    }
  }

  public BurndownData.Result calculate() {
    final Map<Long, Float> sprintProgress = new LinkedHashMap<Long, Float>();
    final float max;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      final DateTimeZone timezone = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user);
      final DateTimeField millisOfDayField = DateTimeFieldType.millisOfDay().getField(ISOChronology.getInstance(timezone));
      // Widens the range to whole days in the user's time zone: start moves to its day's first
      // millisecond and finish to its day's last. Estimates that change anywhere on the boundary
      // days therefore count toward the maximum.
      final Long startSprint = millisOfDayField.set(start, millisOfDayField.getMinimumValue(start));
      final Long finishSprint = millisOfDayField.set(finish, millisOfDayField.getMaximumValue(finish));
      max = getMaximumEstimation(startSprint, finishSprint);
      // Steps one day at a time while date is before finish plus one day, so the day containing
      // finish is included. For example, start on day 1 and finish on day 3 at the same time of
      // day give three samples.
      for (Long date = start; DateTimeOperations.compare(date, CompareType.LT, DateTimeArithmetics.plus(finish, Period.days(1)), DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
        final long dayStart = millisOfDayField.set(date, millisOfDayField.getMinimumValue(date));
        final long dayFinish = millisOfDayField.set(date, millisOfDayField.getMaximumValue(date));
        final float resolvedProgress;
        // Days that end one day or more after the current time get no resolved progress, so future
        // points stay at the full total.
        if (dayFinish < DateTimeArithmetics.plus(System.currentTimeMillis(), Period.days(1))) {
          resolvedProgress = getResolvedProgress(dayFinish);
        } else {
          resolvedProgress = 0;
        }
        // Each sample is keyed by the day's first millisecond. For example, a total of 20 with 8
        // resolved by the day's end gives 12.
        sprintProgress.put(dayStart, max - resolvedProgress);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    return new BurndownData.Result(sprintProgress, max, "Sprint timeline", yLabel);
  }

  /**
   * Adds up the estimates of issues created before moment, each taken from its history state at
   * moment. Because skipResolved is false, estimate counts only issues that were resolved at that
   * time.
   */
  private float getResolvedProgress(final Long moment) {
    float accum = 0;
    for (Entity issue : Sequence.fromIterable(issues)) {
      if (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "created", /*default Long*/null), CompareType.LT, moment, DateTimeFieldType.millisOfSecond())) {
        final Entity historyIssue = getHistoryIssue(issue, moment);
        accum += estimate(historyIssue, false);
      }
    }
    return accum;
  }

  /**
   * For each issue, takes the largest estimate over its merged history within start and finish,
   * ignoring states in which it was resolved, and adds these maxima. For example, an issue
   * estimated at 5, then 8, then 3 contributes 8.
   */
  private float getMaximumEstimation(final Long start, final Long finish) {
    float accum = 0;
    for (Entity issue : Sequence.fromIterable(issues)) {
      float max = 0;
      for (Entity historyIssue : Sequence.fromIterable(getMergedHistoryRange(issue, start, finish))) {
        max = Math.max(max, estimate(historyIssue, true));
      }
      accum += max;
    }
    return accum;
  }

  private float estimate(final Entity historyIssue, boolean skipResolved) {
    // Returns 0 when the resolved flag equals skipResolved. With true, resolved states are
    // dropped; with false, unresolved ones are.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(historyIssue, "Issue")).isResolved(historyIssue) == skipResolved) {
      return 0;
    }
    // An issue whose value for columnsFieldPrototype is not among the visible board columns counts
    // as 0.
    if (!(QueryOperations.contains(boardColumns, DnqUtils.<Entity>cast(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnsFieldPrototype, "AbstractCustomFieldPrototype")).getValue(historyIssue, columnsFieldPrototype), "Field")))) {
      return 0;
    }
    if (estimationFieldValueGetter == null) {
      return 1;
    }
    Entity currentIssue = historyIssue;
    Float value;
    // If the estimation field is empty in this history state, the loop walks through the following
    // merged history items until it finds a value or the history runs out. If none is found, the
    // result is 0.
    do {
      value = estimationFieldValueGetter.get(currentIssue);
      currentIssue = getNextMergedHistoryItem(currentIssue);
    } while (value == null && !EntityOperations.equals(currentIssue, null));
    return (value != null ? value : 0);
  }

  public static interface FieldValueGetter {
    Float get(Entity issue);
  }
}
