/*
 * Captures the version each updated issue had before the current session, while the session
 * flushes, and hands it to the commit callback, which turns the surviving issue changes into
 * notification jobs. The two thread-locals are the only shared state: flushing ties the captured
 * map to one transient session, and previousVersions is read and cleared at commit. The listener
 * relies on flush and commit running on the same thread, in that order; a commit with no flush
 * before it on that thread finds no map and queues nothing.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.model.FreemarkerIssueChangeData;

/**
 * Hears the committed sessions: for each reported issue that the current user created or changed,
 * queues the analysis of the watch rules and the notice of the issue's reporter on the notification
 * processor. Threads the rule engine ignores (the senders', whose writes are bookkeeping) are not
 * heard. The version an issue had before the session is taken while the session flushes: after
 * the commit another session's change may already follow it.
 */
public class IssueChangeNotifier implements TransientStoreSessionListener {
  /**
   * Issue id to its pre-session version, for the current thread. Only UPDATE changes are stored,
   * so an issue created in the session has no entry and its analyzer job gets a null previous
   * version.
   */
  private final ThreadLocal<Map<EntityId, Entity>> previousVersions = new ThreadLocal<Map<EntityId, Entity>>();
  /**
   * The session the map was started for; compared by reference, so a flush from any other session
   * on this thread starts a new map.
   */
  private final ThreadLocal<TransientStoreSession> flushing = new ThreadLocal<TransientStoreSession>();

  public IssueChangeNotifier() {
  }

  public void commited(Set<TransientEntityChange> changes) {
    final Map<EntityId, Entity> previous = previousVersions.get();
    // Both thread-locals are cleared before any early return, so a reused thread does not carry
    // this session's versions into its next one.
    previousVersions.remove();
    flushing.remove();
    // A null map means no flush captured anything on this thread for this commit, so there is
    // nothing to compare against.
    if (((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() || previous == null) {
      return;
    }
    final List<EntityId> issues = new ArrayList<EntityId>();
    for (TransientEntityChange change : changes) {
      // A change whose changed members all fall in the bookkeeping list is dropped, e.g. one
      // touching only "updated" and "updatedBy"; an empty set of changed members also passes
      // containsAll and is dropped.
      if (change.getChangeType() != EntityChangeType.REMOVE && DnqUtils._instanceOf(change.getTransientEntity(), "Issue") && !(FreemarkerIssueChangeData.BOOKKEEPING_FIELDS.containsAll(change.getChangedMembers()))) {
        issues.add(change.getTransientEntity().getId());
      }
    }
    if (issues.isEmpty()) {
      return;
    }
    // The committed session is finished, so the jobs are built in a new transaction and each issue
    // is re-read by id. One that no longer resolves yields null and is skipped.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity author = CurrentUserResidence.getResident();
        NotificationJobProcessor processor = (NotificationJobProcessor) ServiceLocator.getBean("notificationJobProcessor");
        for (EntityId id : issues) {
          Entity issue = DnqUtils.fromPersistentId(id);
          if (issue != null && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isReported(issue)) {
            // previous.get(id) is null for an issue that was created rather than updated in the
            // session.
            processor.queue(new IssueChangeNotificationAnalyzerJob(issue, previous.get(id), author), Priority.normal);
            // The reporter is not sent the touched notice for a change they made themselves.
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), author))) {
              processor.queue(new IssueTouchedCustomNotificationInstantJob(issue, author), Priority.normal);
            }
          }
        }
      }
    });
  }

  /**
   * Capture waits until constraints have been checked, so nothing is needed here or after the
   * flush.
   */
  public void beforeFlush(Set<TransientEntityChange> changes) {
  }

  public void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> changes) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    // The map is kept across repeated flushes of one session.
    if (flushing.get() != session) {
      // a session that never committed left its versions behind
      flushing.set(session);
      previousVersions.set(new HashMap<EntityId, Entity>());
    }
    for (TransientEntityChange change : changes) {
      EntityId id = change.getTransientEntity().getId();
      // The containsKey check keeps the earliest version: if an issue is updated in two flushes of
      // one session, the version from before the first flush is kept, so the notice covers both
      // updates.
      if (change.getChangeType() == EntityChangeType.UPDATE && !(previousVersions.get().containsKey(id)) && DnqUtils._instanceOf(change.getTransientEntity(), "Issue")) {
        previousVersions.get().put(id, EntityOperations.getPreviousVersion(change.getTransientEntity()));
      }
    }
  }

  public void flushed(Set<TransientEntityChange> changes) {
  }
}
