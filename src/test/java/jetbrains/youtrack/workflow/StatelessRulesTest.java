/*
 * Tests rules that run on issue changes as a transaction commits. A rule can change the issue
 * within the same commit when its guard holds, or throw to refuse it, which rolls back the whole
 * transaction. Rules that keep making new changes are cut off with an error.
 */
package jetbrains.youtrack.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Test;

/**
 * Rules on issue changes, run by the program's listener as sessions commit.
 */
public class StatelessRulesTest extends WorkflowTestBase {
  /**
   * The guard holds only when State was changed in this commit and is now Fixed; the action then
   * adds a prefix to the summary.
   */
  private static final String MARK_FIXED = "({requires: ['State'],"
    + " guard: function(ctx) { return ctx.isChanged('State') && ctx.get('State') == 'Fixed'; },"
    + " action: function(ctx) { ctx.set('summary', '[fixed] ' + ctx.get('summary')); }})";
  /**
   * Has no guard, so it runs on every change and refuses any summary that contains 'secret'.
   */
  private static final String NO_SECRETS = "({action: function(ctx) {"
    + " if (ctx.get('summary').indexOf('secret') >= 0) throw 'No secrets in summaries'; }})";

  @Test
  public void ruleChangesTheIssueInTheCommittingSessionWhenItsGuardHoldsAndARefusalStopsTheChange() {
    Entity[] issue = new Entity[1];
    _Txn.run(() -> {
      Entity project = project("A");
      workflow("checks", project, "markFixed", MARK_FIXED, "noSecrets", NO_SECRETS);
      issue[0] = issue(project, "Crash");
    });
    // State unchanged: the guard doesn't hold.
    _Txn.run(() -> PrimitiveAssociationSemantics.set(issue[0], "summary", "Crash on start", String.class));
    _Txn.run(() -> assertEquals("Crash on start", summary(issue[0])));
    // Moving to Fixed makes the guard hold, and the prefix is added within the same commit.
    _Txn.run(() -> setState(issue[0], "Fixed"));
    _Txn.run(() -> assertEquals("[fixed] Crash on start", summary(issue[0])));
    try {
      _Txn.run(() -> {
        setState(issue[0], "Open");
        PrimitiveAssociationSemantics.set(issue[0], "summary", "The secret crash", String.class);
      });
      fail();
    } catch (WorkflowException e) {
      assertEquals("No secrets in summaries", e.getMessage());
    }
    // Neither change is kept, and the state is still Fixed.
    _Txn.run(() -> {
      assertEquals("[fixed] Crash on start", summary(issue[0]));
      assertEquals("Fixed", state(issue[0]));
    });
  }

  @Test
  public void rulesThatKeepChangingIssuesAreStoppedAfterTheListenersPasses() {
    // Each new issue makes one more.
    String breed = "({action: function(ctx) {"
      + " Packages.jetbrains.charisma.persistent.IssueImpl.constructor(ctx.get('reporter'), ctx.get('project')); }})";
    Entity[] project = new Entity[1];
    // The project is committed first, so that only the second transaction is undone.
    _Txn.run(() -> project[0] = project("B"));
    try {
      // Every issue the rule creates fires it again; once the listener's passes run out, the
      // commit fails with a LogicException.
      _Txn.run(() -> {
        workflow("breeding", project[0], "breed", breed);
        issue(project[0], "First");
      });
      fail();
    } catch (LogicException e) {
      assertEquals("Cycle in workflow rules detected. Contact system administrator.", e.getMessage());
    }
    // No issue is left, not even "First", since the whole transaction was undone.
    _Txn.run(() -> assertTrue(QueryOperations.isEmpty(QueryOperations.queryGetAll("Issue"))));
  }
}
