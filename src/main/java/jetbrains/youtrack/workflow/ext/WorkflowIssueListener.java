/*
 * Listens to transient store sessions and runs stateless workflow rules before a flush, for every
 * issue that was added or updated. Rule runs are repeated over the tracker's changes for as long
 * as the rules keep changing data, up to an iteration limit. After that, afterWorkflow is called
 * on each changed issue that still exists. A per-thread session marker makes repeated beforeFlush
 * calls in one session do nothing until beforeFlushAfterConstraintsCheck clears it. New issues,
 * and draft issues that meet the check in _initializeStateMachines, get initial state-machine
 * states. All rule work is skipped while this listener's or the rule engine's per-thread ignore
 * flag is set.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientChangesTrackerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.StatelessRule;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowIssueListener implements TransientStoreSessionListener {

  /**
   * A private sentinel compared by identity, so no other value can switch off workflow for a
   * thread.
   */
  private static final Object IGNORE_FLAG = new Object();
  protected static Log log = LogFactory.getLog(WorkflowIssueListener.class);
  /**
   * With the check iter++ > maxIter, re-runs with iter values 0 to 10 are allowed. The 12th pass
   * that still changes data throws.
   */
  private final int maxIter = 10;
  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();

  public void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> set) {
    // lets the next beforeFlush of this session process changes again
    threadCurrentSession.remove();
  }


  private final ThreadLocal<TransientStoreSession> threadCurrentSession = new ThreadLocal<TransientStoreSession>();
  /**
   * Holds the processed-rules map from the latest run that handled at least one issue. It is read
   * through getLastProcessedRules.
   */
  private Map<EntityId, Set<Rule>> lastProcessedRules;

  public void beforeFlush(Set<TransientEntityChange> changes) {
    final TransientEntityStore transientStore = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    TransientStoreSession currentSession = transientStore.getThreadSession();
    // Returns at once when this thread has already processed the current session and the marker
    // has not been cleared yet.
    if (threadCurrentSession.get() == currentSession) {
      return;
    }
    try {
      threadCurrentSession.set(currentSession);
      int iter = 0;
      // The tracker's change count is compared before and after each rule run to detect side
      // effects.
      TransientChangesTrackerImpl changesTracker = (TransientChangesTrackerImpl) DnqUtils.getCurrentTransientSession().getTransientChangesTracker();
      Map<Entity, List<StatelessRule>> attachedStatelessRulesPerProject = null;
      Map<EntityId, Set<Rule>> issue2processedRules = null;
      boolean sideEffect = false;
      while (true) {

        // The first pass uses the changes passed in. Later passes use the tracker's full change
        // description.
        for (TransientEntityChange c : changes) {
          if (isSameType(c.getTransientEntity().getType(), "Issue") && (c.getChangeType().equals(EntityChangeType.ADD) || c.getChangeType().equals(EntityChangeType.UPDATE))) {
            final Entity issue = DnqUtils.cast(c.getTransientEntity(), "Issue");
            EntityId issueId = ((TransientEntity) issue).getId();
            // Runs only while an issue has no processed-rules entry. Issues skipped by the checks
            // below never get an entry, so they come through here again on every pass.
            if (issue2processedRules == null || issue2processedRules.get(issueId) == null) {
              ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).beforeWorkflow(issue);
              _initializeStateMachines(issue);
            }
            if (isWorkflowDisabled() || !hasChangesSensitiveForWorkflow(issue)) {
              continue;
            }
            if (attachedStatelessRulesPerProject == null) {
              attachedStatelessRulesPerProject = new HashMap<Entity, List<StatelessRule>>();
            }
            // Stateless rules are cached per project for this call, so each project's active rules
            // are loaded at most once per flush.
            List<StatelessRule> attachedStatelessRules = attachedStatelessRulesPerProject.get(AssociationSemantics.getToOne(issue, "project"));
            if (attachedStatelessRules == null) {
              Iterable<Entity> workflowRules = WorkflowRuleImpl.getActive(AssociationSemantics.getToOne(issue, "project"));
              attachedStatelessRules = ListSequence.<StatelessRule>fromList(new ArrayList<StatelessRule>());
              for (Entity it : Sequence.fromIterable(workflowRules)) {
                Rule rule = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).getRule(it);
                // Rules that are not stateless, such as state machines, are left out here.
                if (rule instanceof StatelessRule) {
                  ListSequence.<StatelessRule>fromList(attachedStatelessRules).addElement((StatelessRule) rule);
                }
              }
              attachedStatelessRulesPerProject.put(AssociationSemantics.getToOne(issue, "project"), attachedStatelessRules);
            }

            if (issue2processedRules == null) {
              issue2processedRules = new HashMap<EntityId, Set<Rule>>();
            }
            // The same set is passed to handleBeforeFlush on every pass for this issue, so it
            // persists across iterations.
            Set<Rule> processedRules = issue2processedRules.get(issueId);
            if (processedRules == null) {
              processedRules = new HashSet<Rule>();
              issue2processedRules.put(issueId, processedRules);
            }


            int changesCount = changesTracker.getChangesCount();
            if (log.isTraceEnabled()) {
              log.trace("Process workflow rules for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
            }
            StatelessRule.handleBeforeFlush(issue, attachedStatelessRules, processedRules);
            // For example, 5 changes before the run and 7 after set the flag. The flag stays set
            // until the pass ends, even when later issues change nothing.
            sideEffect |= changesCount != changesTracker.getChangesCount();
          }
        }

        if (!sideEffect) {
          break;
        } else {
          if (log.isTraceEnabled()) {
            log.trace("There were side effects in workflow statless rules, process again.");
          }

          if (iter++ > maxIter) {
            if (log.isWarnEnabled()) {
              log.warn("Max iterations limits exceed: " + maxIter);
            }
            throw new LogicException("Cycle in workflow rules detected. Contact system administrator.");
          }

          //next loop
          changes = changesTracker.getChangesDescription();
          // Reset so that the next pass decides on its own changes.
          sideEffect = false;
        }


      }

      // Runs after the loop settles, for every changed issue in the session that is not removed,
      // including issues changed only by rules.
      for (Iterator iterator = changesTracker.getChangedEntities().iterator(); iterator.hasNext(); ) {
        Entity e = (TransientEntity) iterator.next();
        // Removed issues are skipped.
        if (isSameEntityType(e.getType(), "Issue") && !(EntityOperations.isRemoved(e))) {
          ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(e, "Issue"), "Issue")).afterWorkflow(DnqUtils.cast(e, "Issue"));
        }
      }

      // A run that processed no issue leaves the previous map in place.
      if (issue2processedRules != null) {
        this.lastProcessedRules = issue2processedRules;
      }

    } catch (RuntimeException e) {
      // Cleared on failure, so a later beforeFlush in the same session is not skipped.
      threadCurrentSession.remove();
      throw e;
    }
  }

  private void _initializeStateMachines(Entity issue) {
    // True when workflow is enabled and the issue is new, or is a draft whose project changed or
    // whose summary and description are empty.
    if (!isWorkflowDisabled() &&
        (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) && (EntityOperations.hasChanges((TransientEntity) issue, "project") || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isEmptySummaryAndDescription(issue)) ||
        EntityOperations.isNew(issue))) {
      initializeStateMachines(issue);
    }
  }

  public void initializeStateMachines(Entity issue) {
    if (log.isTraceEnabled()) {
      log.trace("Set initial states for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
    Iterable<StateMachine> stateMachines = WorkflowRuleImpl.getStateMachines(AssociationSemantics.getToOne(issue, "project"));
    // Sends TO_INITIAL to every state machine of the issue's project.
    StateMachine.handleEvent(issue, stateMachines, Event.TO_INITIAL);
  }

  public void commited(Set<TransientEntityChange> set) {
  }

  public void flushed(Set<TransientEntityChange> set) {
  }

  /**
   * Sends PLAN_TIME_EVENTS to the state machines of the issue's project.
   */
  public void planStatemachineTimeEvents(Entity issue) {
    Iterable<StateMachine> stateMachines = WorkflowRuleImpl.getStateMachines(AssociationSemantics.getToOne(issue, "project"));
    StateMachine.handleEvent(issue, stateMachines, Event.PLAN_TIME_EVENTS);
  }

  private boolean isIgnoreThread() {
    return this.ignoreThreads.get() == IGNORE_FLAG;
  }

  public void addIgnoreThread() {
    this.ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    this.ignoreThreads.remove();
  }

  /**
   * Either ignore flag disables workflow for the current thread: the rule engine's flag or this
   * listener's.
   */
  private boolean isWorkflowDisabled() {
    if (((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread()) {
      return true;
    }
    if (isIgnoreThread()) {
      return true;
    }
    return false;
  }

  private boolean hasChangesSensitiveForWorkflow(Entity issue) {
    // For an issue that is not reported, a change to description alone does not count. For a
    // reported issue it does. Changes limited to the other excluded fields, such as updated or
    // activities, never count.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isReported(issue) ? EntityOperations.hasChangesExcepting((TransientEntity) issue, new String[]{"activities", "created", "updated", "updatedBy", "historyUpdatedBy", "historyUpdated", "notifiedUsers", "duplicateCluster"}) : EntityOperations.hasChangesExcepting((TransientEntity) issue, new String[]{"description", "activities", "created", "updated", "updatedBy", "historyUpdatedBy", "historyUpdated", "notifiedUsers", "duplicateCluster"});
  }

  Map<EntityId, Set<Rule>> getLastProcessedRules() {
    return lastProcessedRules;
  }

  /**
   * A null-safe equality check: null matches only null.
   */
  private static boolean isSameType(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameEntityType(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
