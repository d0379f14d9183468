/*
 * Creates and removes the work items of an issue and keeps the issue's spent-time field equal to a
 * running sum of their durations in minutes. Construction links the item into the issue's
 * TIME_TRACKING and then adds its duration, and destruction subtracts it. Both go through
 * addTimeSpent, which checks the project's settings on each call. The two static conversions turn
 * minutes into weeks, days, hours and minutes and back, reading the work-time settings each time.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.joda.time.Period;

/**
 * Persistent class of "IssueWorkItem". While time tracking is enabled in the issue's project, the
 * issue's spent-time field grows by each item added and shrinks by each item removed. Periods count
 * a day as the work-time settings' hours a day and a week as their days a week.
 */
public class IssueWorkItemImpl extends BaseWorkItemImpl {
  /**
   * The entity type that is created and the key under which this instance is registered and looked
   * up.
   */
  private static String __ENTITY_TYPE__ = "IssueWorkItem";

  public IssueWorkItemImpl() {
  }

  /**
   * Registers this instance so that the static constructor can find it; constructor depends on run
   * having been called first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(Entity issue, Entity author, long date, int duration) {
    // Looks up the instance that run registered under the same type name and delegates to it.
    return DnqUtils.<IssueWorkItemImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(issue, author, date, duration, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity issue, Entity author, long date, int duration, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "date", date, Long.class);
    PrimitiveAssociationSemantics.set(entity, "duration", duration, Integer.class);
    DirectedAssociationSemantics.setToOne(entity, "author", author);
    // The aggregation makes the item part of the issue's TIME_TRACKING, and getIssue later follows
    // the back link "issue" to it.
    AggregationAssociationSemantics.createOneToMany(issue, "TIME_TRACKING", "issue", entity);
    // Runs after the item is linked, and adds the duration as given, in minutes.
    addTimeSpent(issue, duration);
    return entity;
  }

  /**
   * An item removed with its issue changes nothing.
   */
  public void destructor(Entity entity) {
    Entity issue = getIssue(entity);
    if (!(EntityOperations.isRemoved(issue))) {
      // Subtracts the stored duration, undoing the addition made at construction. The settings are
      // checked when this runs, so an item added while tracking was off is still subtracted if
      // tracking is on now.
      addTimeSpent(issue, -PrimitiveAssociationSemantics.get(entity, "duration", Integer.class, null));
    }
  }

  public boolean isReadAccessible(Entity entity) {
    Entity issue = getIssue(entity);
    // An item is readable exactly when its issue is readable.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), issue);
  }

  /**
   * The minutes as weeks, days, hours and minutes, e.g. 2430 as 1 week and 30 minutes with 8 hours
   * a day and 5 days a week.
   */
  public static Period intToTimePeriod(int minutes) {
    // Both the settings and the split are computed on each call, so changing the settings changes
    // how stored minutes display; the minutes themselves stay the same.
    int minutesADay = hoursADay() * 60;
    int minutesAWeek = minutesADay * daysAWeek();
    return new Period(0, 0, minutes / minutesAWeek, minutes % minutesAWeek / minutesADay, minutes % minutesADay / 60, minutes % 60, 0, 0);
  }

  public static int timePeriodToInt(Period period) {
    // For example, with 8 hours a day and 5 days a week, 1w 2d 3h 30m is ((1*5+2)*8+3)*60+30 =
    // 3570 minutes, and intToTimePeriod(3570) gives back 1, 2, 3 and 30.
    return ((period.getWeeks() * daysAWeek() + period.getDays()) * hoursADay() + period.getHours()) * 60 + period.getMinutes();
  }

  private static int hoursADay() {
    return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "hoursADay", Integer.class, null);
  }

  private static int daysAWeek() {
    return PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("workTimeSettings"), "daysAWeek", Integer.class, null);
  }

  private static void addTimeSpent(Entity issue, int minutes) {
    Entity settings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings");
    // Nothing changes when the project has no settings, when tracking is off, or when no
    // spent-time field is chosen.
    if (EntityOperations.equals(settings, null) || !(PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) || EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), null)) {
      return;
    }
    Entity prototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "timeSpent"), "prototype");
    PeriodFieldType type = (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
    Integer current = type.getValueInMinutes(issue, prototype);
    // An empty field counts as 0. For example, 90 plus an item of 30 stores 120, and removing that
    // item stores 90 again.
    type.setValueInMinutes(issue, prototype, (current == null ? 0 : current) + minutes);
  }
}
