/*
 * Periodically loads the enabled mappings whose server is enabled, then pulls each mapping's
 * changes from the CI server page by page and attaches each change to the issues its comment names
 * in the mapping's project. Every store access runs in its own short transaction through _Txn, and
 * the paging and change fetches run between those transactions. lastFetchedChangeId advances in
 * the same transaction that stores each change, so a run that stops midway resumes after the last
 * stored change. The job queues itself again after period, whether or not the run failed.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.wiki.IssueLinkProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the new changes of every enabled build-configuration mapping of an enabled CI server
 * onto the issues of the mapped project that their comments name (e.g. "#ABC-1 Fixed"), running
 * the commands found there and notifying of failed ones; then runs again after the period. A
 * mapping keeps the id of the last change it fetched (lastFetchedChangeId; none: from the first).
 */
public class FetchChangesJob extends Job {
  protected static Log log = LogFactory.getLog(FetchChangesJob.class);
  /**
   * Delay passed to queueIn after every run.
   */
  private final long period;

  public FetchChangesJob(ThreadJobProcessor processor, long period) {
    setProcessor(processor);
    this.period = period;
  }

  protected void execute() throws Throwable {
    try {
      // Mappings are copied into a list inside one transaction and processed after it ends.
      List<Entity> mappings = _Txn.eval(new _FunctionTypes._return_P0_E0<List<Entity>>() {
        public List<Entity> invoke() {
          return Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new And(new PropertyEqual("enabled", true), new LinksEqualDecorator("server", new PropertyEqual("enabled", true), "TeamcityServer")))).toListSequence();
        }
      });
      for (Entity mapping : mappings) {
        // A RuntimeException on one mapping is logged and the remaining mappings still run; any
        // other throwable ends the loop, but the finally block still requeues the job.
        try {
          fetch(mapping);
        } catch (RuntimeException e) {
          log.warn("Changes of build configuration mapping " + mapping + " could not be fetched", e);
        }
      }
    } finally {
      ((ThreadJobProcessor) getProcessor()).queueIn(this, period);
    }
  }

  /**
   * Pages through the server's changes of the mapping's build configuration after the last one
   * fetched, oldest first.
   */
  public static void fetch(final Entity mapping) {
    final TeamcityRest rest = _Txn.eval(new _FunctionTypes._return_P0_E0<TeamcityRest>() {
      public TeamcityRest invoke() {
        return TeamcityRest.createAndCheck(AssociationSemantics.getToOne(mapping, "server"));
      }
    });
    String buildTypeId = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return PrimitiveAssociationSemantics.get(mapping, "teamcityBuildTypeId", String.class, null);
      }
    });
    long since = _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        return PrimitiveAssociationSemantics.get(mapping, "lastFetchedChangeId", Long.class, null);
      }
    });
    // offset counts the changes already read past since and grows by each page's size until the
    // server returns null or an empty page.
    long offset = 0;
    Changes changes;
    while ((changes = rest.getChangesSince(since, offset, null, buildTypeId)) != null && ListSequence.fromList(changes.changes).isNotEmpty()) {
      // Each page is handled in reverse of the server's order, and lastFetchedChangeId ends at the
      // change handled last.
      for (ChangeRef ref : ListSequence.fromList(changes.changes).reversedList()) {
        addChange(mapping, rest, rest.getChange(ref));
      }
      offset += ListSequence.fromList(changes.changes).count();
    }
  }

  /**
   * Adds the change to each issue it names and, once that is stored, notifies of its failed
   * commands.
   */
  private static void addChange(final Entity mapping, final TeamcityRest rest, final Change change) {
    // One transaction per change adds it to every issue it names and records it as the mapping's
    // last fetched change.
    List<Entity> added = _Txn.eval(new _FunctionTypes._return_P0_E0<List<Entity>>() {
      public List<Entity> invoke() {
        List<Entity> result = new ArrayList<Entity>();
        for (Entity issue : namedIssues(change.comment, AssociationSemantics.getToOne(mapping, "project"))) {
          // same is checked before and after addChange. A change counts as added only if it was
          // absent before and present after, so a change already on the issue is not notified
          // again.
          Iterable<Entity> same = QueryOperations.query(TCIntegrationMethods.getChanges(issue), "TeamcityChange", new And(new PropertyEqual("id", change.id), new LinkEqual("server", rest.getTeamcityServer())));
          boolean existed = !(QueryOperations.isEmpty(same));
          TCIntegrationMethods.addChange(issue, rest, change);
          if (!(existed) && !(QueryOperations.isEmpty(same))) {
            result.add(QueryOperations.getFirst(same));
          }
        }
        // Set even when no issue is named, so a change without issue ids is not fetched again.
        PrimitiveAssociationSemantics.set(mapping, "lastFetchedChangeId", change.id, Long.class);
        return result;
      }
    });
    // Each notification runs in its own transaction after the storing transaction has returned, so
    // a failing notification leaves the stored change and the advanced id in place.
    for (final Entity teamcityChange : added) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(teamcityChange, "TeamcityChange")).notifyOnError(teamcityChange);
        }
      });
    }
  }

  /**
   * The issues of the project whose ids the text names, ignoring the case of the project's short
   * name.
   */
  private static Set<Entity> namedIssues(String text, Entity project) {
    // LinkedHashSet keeps the order of first mention and keeps an issue named twice only once.
    Set<Entity> issues = new LinkedHashSet<Entity>();
    // A change without a comment names no issues.
    if (text == null) {
      return issues;
    }
    String shortName = PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    Matcher id = IssueLinkProcessor.ISSUE_ID.matcher(text);
    while (id.find()) {
      // The split is at the last dash: "abc-12" gives the prefix "abc" and the suffix "-12", and
      // the id is rebuilt with the project's own short name as "ABC-12".
      int dash = id.group().lastIndexOf('-');
      Entity issue = (id.group().substring(0, dash).equalsIgnoreCase(shortName) ?
        IssueImpl.fromId(shortName + id.group().substring(dash)) :
        null
      );
      // Ids of other projects, and ids that IssueImpl.fromId returns null for, are skipped.
      if (!(EntityOperations.equals(issue, null))) {
        issues.add(issue);
      }
    }
    return issues;
  }
}
