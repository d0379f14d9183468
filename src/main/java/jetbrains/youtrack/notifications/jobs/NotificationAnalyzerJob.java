/*
 * Base for jobs that compare two snapshots of an issue and notify the owners of watch rules that
 * the new snapshot matches. execute(ruleType) skips removed issues, then checks watch rules
 * attached to tags, then watch rules attached to saved searches, calling the notify hook for each
 * hit. Saved searches are parsed and matched with a temporary server principal set to the query or
 * rule owner and unset in finally blocks. Duplicate issues are recorded through ViaHandler so that
 * a reason can carry the duplicates through which a rule matched. Objects registered on a thread
 * with addUserObject are taken by the next job constructed on that thread.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.MeUserAnalyzer;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public abstract class NotificationAnalyzerJob extends CharismaJob {
  /**
   * Shared log for notification jobs; subclasses also log their send jobs here.
   */
  public static final Log notificationLog = LogFactory.getLog("notifications");

  /**
   * Per-thread set of user objects gathered before a job is constructed; the constructor takes it
   * and clears it.
   */
  private static final ThreadLocal<Set<Object>> THREAD_NOTIFICATION_OBJECTS = new ThreadLocal<Set<Object>>();
  /**
   * A duplicate cluster with more issues than this is analyzed as the changed issue alone.
   */
  private static final int MAX_DUPLICATE_CLUSTER_SIZE = 42;

  /**
   * The issue itself, used for tag lookup and by subclasses for ids, as opposed to the two version
   * snapshots below.
   */
  public final Entity nonHistoricalIssue;
  public final Entity v0;
  public final Entity v1;
  /**
   * The thread's user objects captured at construction; null when none were added.
   */
  public final Iterable<Object> userObjects;

  protected NotificationAnalyzerJob(@NotNull final Object id, Entity nonHistorical, Entity next, Entity prev) {
    super(id);
    nonHistoricalIssue = nonHistorical;
    v0 = prev;
    v1 = next;
    // Taking the set and removing it from the thread gives each set to a single job, so a later
    // job on the same thread starts with null.
    userObjects = THREAD_NOTIFICATION_OBJECTS.get();
    THREAD_NOTIFICATION_OBJECTS.remove();
  }

  public abstract String getLogPresentation();


  /**
   * No-op here; the analysis runs through execute(RuleType).
   */
  protected void execute() throws Throwable {
  }

  protected void execute(final RuleType ruleType) throws Throwable {
    // All analysis is done against the new snapshot v1.
    final Entity issue = v1;
    String job = "Analyzer job " + getLogPresentation();
    String action = "analyzing saved queries and tags for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    // A removed issue is only logged; neither tags nor saved searches are analyzed.
    if (!EntityOperations.isRemoved(issue)) {
      notificationLog.info(job + " began " + action);
      analyzeTags(ruleType);
      analyzeSavedSearches(ruleType);
      notificationLog.info(job + " end " + action);
    } else {
      notificationLog.info(job + " didn't start " + action + ": issue is removed");
    }
  }

  private void analyzeTags(final RuleType ruleType) throws Throwable {
    final Entity issue = v1;
    // A tag rule qualifies when it is of the requested type, its owner may read the issue and no
    // notification filter rejects the owner.
    _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> isNotifiable = new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity rule) {
        return ruleMatches(rule, ruleType) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(rule, "owner"), issue) && !(shouldSkip(AssociationSemantics.getToOne(rule, "owner")));
      }
    };
    // Maps each tag to the duplicates through which the issue reached it, filled by the collector
    // below.
    final Map<Entity, ViaHandler> viaDuplicate = MapSequence.fromMap(new HashMap<Entity, ViaHandler>());
    _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector = new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity i, Entity tag) {
        // The changed issue itself is passed to ViaHandler as null, so only other duplicates are
        // recorded as a distinct issue.
        Entity toAdd = equalIds(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) ? null : i;
        MapSequence.fromMap(viaDuplicate).put(tag, ViaHandler.addIssue(MapSequence.fromMap(viaDuplicate).get(tag), toAdd));
      }
    };
    // getIssueTags invokes the predicate and collector while it searches the issue and its
    // duplicates; removed tags are skipped afterwards.
    for (Entity tag : Sequence.fromIterable((getIssueTags(isNotifiable, collector)))) {
      if (!EntityOperations.isRemoved(tag)) {
        for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules"))) {
          if (isNotifiable.invoke(rule).booleanValue()) {
            // The reason carries the duplicates recorded for the rule's watch folder, looked up as
            // an IssueTag.
            Reason reason = new Reason(rule, MapSequence.fromMap(viaDuplicate).get(DnqUtils.cast(AssociationSemantics.getToOne(rule, "watchFolder"), "IssueTag")));
            notify(AssociationSemantics.getToOne(rule, "owner"), rule, reason);
          }
        }
      }
    }
    // Commits the session's pending changes after tag analysis and before saved searches are
    // processed.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  private void analyzeSavedSearches(final RuleType ruleType) {
    final Entity issue = v1;
    Parser parser = (Parser) ServiceLocator.getBean("parser");
    // Each saved query that has at least one watch rule is considered once.
    for (final Entity savedQuery : Sequence.fromIterable(QueryOperations.distinct(QueryOperations.query(null, "SavedQuery", new LinkNotNull("watchRules"))))) {
      String query = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
      final Wrappers._T<Context> context = new Wrappers._T<Context>();
      Entity queryOwner = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery);
      final ParseResult result;
      final Iterable<ParseError> parseErrors;
      // Parsing and the error check run with the query owner as temporary server principal; the
      // finally block unsets it even if parsing throws.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(queryOwner);
        context.value = new Context();
        result = parser.parse(null, query, context.value);
        parseErrors = result.getParseErrors(context.value, queryOwner);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
      if (Sequence.fromIterable(parseErrors).isEmpty()) {
        Iterable<Entity> duplicateCluster = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicateCluster(issue);
        // Too large duplicate clusters are analyzed as the single issue
        if (!(QueryOperations.isEmpty(QueryOperations.skip(duplicateCluster, MAX_DUPLICATE_CLUSTER_SIZE)))) {
          duplicateCluster = QueryOperations.singleton(issue);
        }
        // A non-zero duplicateCluster property means the issue belongs to a cluster; a zero value
        // checks only the issue itself.
        if (PrimitiveAssociationSemantics.get(issue, "duplicateCluster", Long.class, null).longValue() != 0) {
          analyzeSavedSearchForCluster(savedQuery, result, context.value, ruleType, duplicateCluster);
        } else {
          analyzeSavedSearchForIssue(savedQuery, result, context.value, ruleType, issue);
        }
      } else {
        // The search is skipped and its name, query text and each parse error, appended on its own
        // tab-indented line, are logged.
        String message = "Analyzer job " + getLogPresentation() + Sequence.fromIterable(parseErrors).foldRight(new StringBuilder(" get parse errors while processing saved search \"").append(PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, "<noname>")).append("\" [").append(query).append("]: "), new IRightCombinator<ParseError, StringBuilder>() {
          public StringBuilder combine(ParseError it, StringBuilder sb) {
            return sb.append("\n\t").append(it.getMessage(context.value));
          }
        }).toString();
        notificationLog.info(message);
      }
    }
  }

  /**
   * Notifies each active rule owner (non-zero mask, requested rule type) when no filter rejects
   * the owner, the owner may read the issue and the query matches it, all checked with the owner
   * as temporary principal.
   */
  private void analyzeSavedSearchForIssue(Entity savedQuery, ParseResult result, Context context, RuleType ruleType, Entity issue) {
    // getWatchRules narrows the query's rules using MeUserAnalyzer data for this parse result and
    // issue.
    for (Entity rule : Sequence.fromIterable(getWatchRules(savedQuery, result, issue))) {
      if (PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null).intValue() != 0 && ruleMatches(rule, ruleType)) {
        Entity owner = AssociationSemantics.getToOne(rule, "owner");
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(owner);
          if (!(shouldSkip(owner))) {
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), owner, issue)) {
              if (result.matchesIssue(issue, context, owner)) {
                Reason reason = new Reason(rule, null);
                notify(owner, rule, reason);
              }
            }
          }
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    }
  }

  /**
   * Matches the query against every issue of the cluster but checks read access on the changed
   * issue; matches are collected per rule first, so each rule's owner is notified once with all
   * the duplicates that matched.
   */
  private void analyzeSavedSearchForCluster(Entity savedQuery, ParseResult result, Context context, RuleType ruleType, Iterable<Entity> duplicateCluster) {
    Entity changed = v1;
    // Insertion order (access order false) makes notifications follow the order in which rules
    // first matched.
    Map<Entity, ViaHandler> viaDuplicate = MapSequence.fromMap(new LinkedHashMap<Entity, ViaHandler>(16, (float) 0.75, false));
    for (Entity issue : Sequence.fromIterable(duplicateCluster)) {
      for (Entity watchRule : Sequence.fromIterable(getWatchRules(savedQuery, result, issue))) {
        if (PrimitiveAssociationSemantics.get(watchRule, "mask", Integer.class, null).intValue() != 0 && ruleMatches(watchRule, ruleType)) {
          Entity recepient = AssociationSemantics.getToOne(watchRule, "owner");
          try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(recepient);
            if (!(shouldSkip(recepient))) {
              if (((IssueImpl) DnqUtils.getPersistentClassInstance(changed, "Issue")).isAccessible(OperationImpl.READ.get(), recepient, changed)) {
                if (result.matchesIssue(issue, context, recepient)) {
                  // As in tag analysis, the changed issue is passed as null so only other
                  // duplicates are recorded.
                  Entity toAdd = equalClusterIds(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), ((IssueImpl) DnqUtils.getPersistentClassInstance(changed, "Issue")).getId(changed)) ? null : issue;
                  MapSequence.fromMap(viaDuplicate).put(watchRule, ViaHandler.addIssue(MapSequence.fromMap(viaDuplicate).get(watchRule), toAdd));
                }
              }
            }
          } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
          }
        }
      }
    }
    // Only rules with at least one match are keys; each is notified once with its owner as
    // temporary principal.
    for (Entity rule : SetSequence.fromSet(MapSequence.fromMap(viaDuplicate).keySet())) {
      Entity recepient = AssociationSemantics.getToOne(rule, "owner");
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(recepient);
        Reason reason = new Reason(rule, MapSequence.fromMap(viaDuplicate).get(rule));
        notify(recepient, rule, reason);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
  }

  private Iterable<Entity> getWatchRules(Entity savedQuery, ParseResult parseResult, Entity issue) {
    Iterable<Entity> watchRules = AssociationSemantics.getToMany(savedQuery, "watchRules");
    // MeUserAnalyzer data built for this parse result and issue decides which of the query's watch
    // rules are kept.
    return MeUserAnalyzer.getMeData(parseResult, issue).filterWatchRules(watchRules);
  }

  /**
   * Overridable hook that finds tags on the issue and its duplicates, calling the predicate and
   * collector as it goes.
   */
  protected Iterable<Entity> getIssueTags(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate, _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).getDuplicateMatchedTags(predicate, collector, nonHistoricalIssue);
  }

  /**
   * Delegates to the watch rule to decide whether it is of the given rule type.
   */
  protected boolean ruleMatches(Entity rule, RuleType ruleType) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(ruleType, rule);
  }

  /**
   * Hook for subclasses; nothing is sent here.
   */
  protected void notify(Entity recepient, Entity rule, Reason reason) {
  }

  /**
   * Notification title taken from the rule's watch folder for the given user.
   */
  protected String subject(Entity rule, Entity user) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(rule, "watchFolder"), "WatchFolder")).getNotificationTitle(user, AssociationSemantics.getToOne(rule, "watchFolder"));
  }

  /**
   * True when any registered notification filter rejects the owner for this job.
   */
  private boolean shouldSkip(final Entity owner) {
    return ListSequence.fromList(((NotificationFilters) ServiceLocator.getBean("notificationFilters")).getFilters()).any(new IWhereFilter<NotificationFilter>() {
      public boolean accept(NotificationFilter it) {
        return !(it.pass(NotificationAnalyzerJob.this, owner));
      }
    });
  }

  /**
   * Creates the thread's set on first use; adding the same object twice keeps one entry.
   */
  public static void addUserObject(Object o) {
    if (NotificationAnalyzerJob.THREAD_NOTIFICATION_OBJECTS.get() == null) {
      NotificationAnalyzerJob.THREAD_NOTIFICATION_OBJECTS.set(SetSequence.fromSet(new HashSet<Object>()));
    }
    SetSequence.fromSet(NotificationAnalyzerJob.THREAD_NOTIFICATION_OBJECTS.get()).addElement(o);
  }

  /**
   * Removing the last object drops the set, so the next job built on this thread gets null
   * userObjects.
   */
  public static void removeUserObject(Object o) {
    Set<Object> objects = NotificationAnalyzerJob.THREAD_NOTIFICATION_OBJECTS.get();
    if (objects != null) {
      SetSequence.fromSet(objects).removeElement(o);
      if (SetSequence.fromSet(objects).isEmpty()) {
        NotificationAnalyzerJob.THREAD_NOTIFICATION_OBJECTS.remove();
      }
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean equalIds(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean equalClusterIds(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
