/*
 * Tests that a rule with a cron schedule, run by the program's scheduler, changes only the issues
 * of its project that its where function selects.
 */
package jetbrains.youtrack.workflow;

import static org.junit.Assert.assertEquals;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Test;

/**
 * Rules on a schedule, fired by the program's Quartz scheduler.
 */
public class OnScheduleRuleTest extends WorkflowTestBase {
  /**
   * The cron fires every second; where selects issues whose summary is 'stale', and the action
   * renames them.
   */
  private static final String REVIEW_STALE = "({cron: '* * * * * ?',"
    + " where: function(project) { return new Packages.jetbrains.teamsys.dnq.runtime.queries.PropertyEqual('summary', 'stale'); },"
    + " action: function(ctx) { ctx.set('summary', 'reviewed'); }})";

  @Test
  public void ruleRunsOverTheIssuesOfItsProjectsThatItsWhereSelectsAtItsTime() throws InterruptedException {
    Entity[] issues = new Entity[3];
    _Txn.run(() -> {
      Entity project = project("A");
      issues[0] = issue(project, "stale");
      issues[1] = issue(project, "fresh");
      issues[2] = issue(project("B"), "stale");
      workflow("review", project, "reviewStale", REVIEW_STALE);
    });
    String[] summary = new String[1];
    // The test polls up to 100 times, 100 ms apart (about 10 seconds), and stops at the first read
    // of "reviewed".
    for (int i = 0; i < 100 && !("reviewed".equals(summary[0])); i++) {
      Thread.sleep(100);
      _Txn.run(() -> summary[0] = summary(issues[0]));
    }
    assertEquals("reviewed", summary[0]);
    _Txn.run(() -> {
      // The fresh issue isn't selected, and the stale issue in project B is left alone because the
      // workflow is attached to project A only.
      assertEquals("fresh", summary(issues[1]));
      assertEquals("stale", summary(issues[2]));
    });
  }
}
