/*
 * Keeps a parent issue's time-spent and estimate period fields in step with the values of its
 * subtasks. Once the service locator has initialised, it registers an Issue listener. On update,
 * the listener finds the subtask links added and removed in the change and adds their value
 * difference to the parent. On a newly added issue, it adds the totals of the subtasks the issue
 * already has. Both handlers do nothing for drafts or when the project's time tracking settings
 * are missing or disabled. A parent walk guards against subtask cycles.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

public class SubtasktsListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Issue", new EntityAdapter<Entity>() {
      // old is consulted only to decide whether the estimate may be edited; the subtask changes
      // are read from current.
      public void updatedSyncBeforeConstraints(Entity old, final Entity current) {
        Entity tts = (AssociationSemantics.getToOne(AssociationSemantics.getToOne(current, "project"), "timeTrackingSettings"));
        if (EntityOperations.equals(tts, null)) {
          return;
        }
        if (!PrimitiveAssociationSemantics.get(tts, "enabled", Boolean.class, null)) {
          return;
        }

        if ((((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue"))).isDraft(current)) {
          return;
        }

        // Uses the outward direction of the subtask link type, which gives the issues listed as
        // current's subtasks.
        DirectedLink link = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask());
        Iterable<Entity> addedSubtasks = IssueLinkPrototypeUtil.getAddedLinkedIssues(current, link);
        Iterable<Entity> removedSubtasks = IssueLinkPrototypeUtil.getRemoveLinkedIssues(current, link);
        // The cycle check runs only when something was added. Removing links alone cannot close a
        // loop.
        boolean notInCycle = QueryOperations.isEmpty(addedSubtasks) || isNotInSubtaskCycle(current);
        // Continues when at least one subtask link changed and current is not its own ancestor.
        // For example, adding a 60-minute subtask and removing a 20-minute one raises the parent
        // by 40.
        if (!(QueryOperations.isEmpty(addedSubtasks) && QueryOperations.isEmpty(removedSubtasks)) && notInCycle) {
          if (!EntityOperations.equals(AssociationSemantics.getToOne(tts, "timeSpent"), null)) {
            processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(tts, "timeSpent"), "prototype"), addedSubtasks, removedSubtasks, current);
          }
          // Time spent is always adjusted. The estimate is adjusted only when
          // shouldEditEstimateForIssue accepts the old state.
          if (!EntityOperations.equals(AssociationSemantics.getToOne(tts, "estimate"), null) && (((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(tts, "TimeTrackingSettings"))).shouldEditEstimateForIssue(old, tts)) {
            processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(tts, "estimate"), "prototype"), addedSubtasks, removedSubtasks, current);
          }
        }
      }

      // An issue created with subtasks treats all of them as added and none as removed.
      public void addedSyncBeforeConstraints(final Entity added) {
        Entity settings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(added, "project"), "timeTrackingSettings");
        if (EntityOperations.equals(settings, null)) {
          return;
        }
        if (!PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null)) {
          return;
        }

        if ((((IssueImpl) DnqUtils.getPersistentClassInstance(added, "Issue"))).isDraft(added)) {
          return;
        }
        Iterable<Entity> subtasks = (((IssueImpl) DnqUtils.getPersistentClassInstance(added, "Issue"))).getSubtasks(added);
        if (!QueryOperations.isEmpty(subtasks)) {
          if (!EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), null)) {
            processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "timeSpent"), "prototype"), subtasks, QueryOperations.<Entity>empty("Issue"), added);
          }
          // The estimate is filled from subtasks only while the new issue has no estimate value of
          // its own, so an entered estimate is kept.
          if (!EntityOperations.equals(AssociationSemantics.getToOne(settings, "estimate"), null) && ((((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"), "AbstractCustomFieldPrototype"))).getValue(added, AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype")) == null)) {
            processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"), subtasks, QueryOperations.<Entity>empty("Issue"), added);
          }
        }
      }

      // The prototype passed in may be either the time-spent or the estimate prototype. The
      // difference is added to the current value, with null counted as 0. A zero difference writes
      // nothing.
      private void processChangedSubtasksk(final Entity timeSpentPrototype, Iterable<Entity> addedSubtasks, Iterable<Entity> removedSubtasks, final Entity current) {
        int delta = collectValuesFromIssues(timeSpentPrototype, addedSubtasks) - collectValuesFromIssues(timeSpentPrototype, removedSubtasks);
        if (delta != 0) {
          Integer currentValue = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(current, timeSpentPrototype);
          ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).setValueInMinutes(current, timeSpentPrototype, (currentValue == null ? 0 : currentValue) + delta);
        }
      }

      // Sums the field over the issues that are not removed, counting a missing value as 0. An
      // empty sequence gives 0.
      private int collectValuesFromIssues(final Entity prototype, Iterable<Entity> issues) {
        return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.isRemoved(it));
          }
        }).foldLeft(0, new ILeftCombinator<Entity, Integer>() {
          public Integer combine(Integer minutes, Entity it) {
            Integer value = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(it, prototype);
            return minutes + (value == null ? 0 : value);
          }
        });
      }

      // Walks up the parent chain from current and returns false once the walk meets current
      // again.
      private boolean isNotInSubtaskCycle(Entity current) {
        Entity parent = (((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue"))).getParentIssue(current);
        // A loop among the ancestors that does not include current ends the walk.
        Set<Entity> seen = new HashSet<Entity>();
        // seen.add returns false on a repeated ancestor, so a loop above current that never
        // includes current still ends the walk. The result is then true.
        while (!EntityOperations.equals(parent, null) && seen.add(parent)) {
          if (EntityOperations.equals(parent, current)) {
            return false;
          }
          parent = (((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue"))).getParentIssue(parent);
        }
        return true;
      }
    }
    );
  }
}
