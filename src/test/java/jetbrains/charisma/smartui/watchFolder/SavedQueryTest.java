/*
 * Creates two projects whose issues differ in reporter, update time, resolved time and project
 * number. It flushes them and waits for the text index, then checks which issues saved queries
 * return for root, for guest and for no user. It finally checks the resolved and draft helpers of
 * IssueImpl on the same issues.
 */
package jetbrains.charisma.smartui.watchFolder;

import static org.junit.Assert.assertEquals;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;
import java.util.Collections;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Test;

/**
 * A saved query's issues: its text parsed, run for a user, secured and sorted; resolved issues and drafts.
 */
public class SavedQueryTest extends ProgramTestBase {
  @Test
  public void savedQueryFindsTheMatchingIssuesTheUserMayRead() throws Exception {
    _Txn.run(() -> {
      Entity root = root();
      Entity guest = UserImpl.findByLogin("guest");
      Entity alpha = project("Alpha", "A");
      // Update times 1000 to 5000 set the sort order checked below, and only exited gets a
      // resolved time.
      Entity started = issue(root, alpha, "Crash on start", 1000L, null);
      Entity exited = issue(root, alpha, "Crash on exit", 2000L, 3000L);
      issue(guest, alpha, "Crash on save", 3000L, null);
      Entity beta = project("Beta", "B");
      Entity inBeta = issue(root, beta, "Crash in beta", 4000L, null);
      Entity draft = issue(root, beta, "Draft", 5000L, null);
      // Clearing the project number makes this issue the draft that isDraft, getDrafts and
      // removeDrafts single out below.
      PrimitiveAssociationSemantics.set(draft, "numberInProject", null, Long.class);
      // text words are looked up in the text index, which indexes what is flushed
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      waitForIndex();
      SavedQueryImpl savedQueries = (SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, "SavedQuery");
      // For root, "Open crashes" keeps only started: exited is resolved, inBeta is outside project
      // A, and the guest's issue has another reporter. The lower-case "a" still matches project A.
      Entity open = SavedQueryImpl.constructor("Open crashes", "project: a #Unresolved crash reporter: me");
      Entity mine = SavedQueryImpl.constructor("Mine", "crash reporter: me, nobody project: A,B");
      assertEquals(Arrays.asList(started), list(savedQueries.getIssues(root, null, true, open)));
      // The result is ordered by update time, newest first: inBeta 4000, exited 2000, started
      // 1000.
      assertEquals(Arrays.asList(inBeta, exited, started), list(savedQueries.getIssues(root, null, true, mine)));
      // The guest holds no permission: secured, nothing is left; without a user nothing is secured.
      assertEquals(Collections.emptyList(), list(savedQueries.getIssues(guest, null, true, mine)));
      // With no user and no securing, all three Alpha issues come back, including the guest's and
      // the resolved one.
      assertEquals(3, list(savedQueries.getIssues(null, null, false, SavedQueryImpl.constructor("All", "project: A"))).size());
      IssueImpl issues = (IssueImpl) DnqUtils.getPersistentClassInstance(null, "Issue");
      assertEquals(Arrays.asList(false, true), Arrays.asList(issues.isResolved(started), issues.isResolved(exited)));
      assertEquals(Arrays.asList(false, true), Arrays.asList(issues.isDraft(inBeta), issues.isDraft(draft)));
      assertEquals(Arrays.asList(draft), list(IssueImpl.getDrafts(beta)));
      assertEquals(Arrays.asList(inBeta), list(IssueImpl.removeDrafts(AssociationSemantics.getToMany(beta, "issues"))));
    });
  }

  /**
   * A null resolved value leaves the issue unresolved, which is what isResolved reports as false.
   */
  private static Entity issue(Entity reporter, Entity project, String summary, Long updated, Long resolved) {
    Entity issue = IssueImpl.constructor(reporter, project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    PrimitiveAssociationSemantics.set(issue, "updated", updated, Long.class);
    PrimitiveAssociationSemantics.set(issue, "resolved", resolved, Long.class);
    return issue;
  }
}
