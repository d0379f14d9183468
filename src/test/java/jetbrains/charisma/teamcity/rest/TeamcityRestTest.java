package jetbrains.charisma.teamcity.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.server.rest.CiServer;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.FileChange;
import jetbrains.buildServer.server.rest.data.FileChanges;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.teamcity.persistence.ChangeRefsComparator;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client of the CI server against the stand-in server: what it fetches and how it pages.
 */
public class TeamcityRestTest extends ProgramTestBase {
  /**
   * Shared by both cases and started once, so a change added in one case is still there in the
   * next.
   */
  private static CiServer ci;
  private static int ciPort;

  @BeforeClass
  public static void startCi() throws Exception {
    // The asserted pages below hold at most two changes each.
    ci = new CiServer(2);
    // Port 0 lets the server take a free port; the port it bound is returned and used in every
    // URL.
    ciPort = ci.start(0);
  }

  @AfterClass
  public static void stopCi() throws Exception {
    ci.stop();
  }

  @Test
  public void aChangeAddedOnTheServerIsFetchedWithItsFilesCommentAndCommitter() {
    // Only jane is known to the server; bob, who commits the second change, is not.
    ci.addUser("jane", "jane@example.com");
    ci.addChange(change("1a2b3c", "jane", "20240131T120000+0100", "#ABC-1 Fixed", "src/A.java", "README"), Arrays.asList("bt1"));
    // Kept so the change can be looked up by its id later, without going through the list.
    Change unknownCommitter = ci.addChange(change("4d5e6f", "bob", "20240131T130000+0100", "no issue"), Arrays.asList("bt1"));
    TeamcityRest rest = connect("http://localhost:" + ciPort);

    // The list comes back newest first, so index 1 is the older change, 1a2b3c.
    List<ChangeRef> refs = rest.getChangesSince(0, 0, null, "bt1").changes;
    assertEquals(2, refs.size());
    Change fetched = rest.getChange(refs.get(1));
    assertEquals("1a2b3c", fetched.displayVersion);
    assertEquals("#ABC-1 Fixed", fetched.comment);
    assertEquals(Arrays.asList("src/A.java", "README"), fileNames(fetched));
    // The date is read with its offset: 12:00 at +01:00 is 11:00 UTC the same day, which gives
    // 1706698800000 ms since the epoch.
    assertEquals(Long.valueOf(1706698800000L), TeamcityRest.toDatetime(fetched.date));
    assertEquals("jane@example.com", rest.getUser(fetched.user).email);

    // A committer the server doesn't know leaves the change's user null, and an unknown user id
    // gives null rather than an exception.
    assertNull(rest.getChange(unknownCommitter.id).user);
    UserRef missing = new UserRef();
    missing.id = 99L;
    assertNull(rest.getUser(missing));
    try {
      // createAndCheck throws when nothing answers at the URL, so building the client fails here.
      connect("http://localhost:" + ciPort + "/nothing");
      fail("a server that does not answer is refused");
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void theChangeListIsPagedFromTheOldestAndAPageIsSearchedByDate() {
    List<Long> ids = new ArrayList<Long>();
    // Each bt2 change is followed by a bt3 change with the same date, so the bt2 ids are not
    // consecutive.
    for (int i = 1; i <= 5; i++) {
      ids.add(ci.addChange(change("v" + i, "jane", "2024020" + i + "T120000+0000", "change " + i), Arrays.asList("bt2")).id);
      ci.addChange(change("other" + i, "jane", "2024020" + i + "T120000+0000", "other build"), Arrays.asList("bt3"));
    }
    TeamcityRest rest = connect("http://localhost:" + ciPort);

    // Paging counts from the oldest change while each page lists newest first: start 0 gives [v2,
    // v1], start 2 gives [v4, v3], start 4 gives only v5, and start 6 gives nothing.
    assertEquals(Arrays.asList(ids.get(1), ids.get(0)), idsOf(rest.getChangesSince(0, 0, null, "bt2").changes));
    assertEquals(Arrays.asList(ids.get(3), ids.get(2)), idsOf(rest.getChangesSince(0, 2, null, "bt2").changes));
    assertEquals(Arrays.asList(ids.get(4)), idsOf(rest.getChangesSince(0, 4, null, "bt2").changes));
    assertEquals(Collections.emptyList(), idsOf(rest.getChangesSince(0, 6, null, "bt2").changes));
    // The first argument is a change id to list after, not counting that change itself: after v3
    // come v5 and v4.
    assertEquals(Arrays.asList(ids.get(4), ids.get(3)), idsOf(rest.getChangesSince(ids.get(2), 0, null, "bt2").changes));

    // The page after v1 is [v3, v2]; it is reversed to oldest first because binarySearch needs
    // ascending order.
    List<ChangeRef> oldestFirst = new ArrayList<ChangeRef>(rest.getChangesSince(ids.get(0), 0, null, "bt2").changes);
    Collections.reverse(oldestFirst);
    ChangeRef probe = new ChangeRef();
    // The comparator gets the probe and a date, and the probe is the key searched for, so the
    // search finds where that date falls: v3's own date is found at index 1.
    assertEquals(1, Collections.binarySearch(oldestFirst, probe, new ChangeRefsComparator(rest, probe, TeamcityRest.toDatetime("20240203T120000+0000"))));
    // An hour after v2 falls between index 0 and index 1, so the insertion point is 1 and
    // binarySearch returns -(1)-1 = -2.
    assertEquals(-2, Collections.binarySearch(oldestFirst, probe, new ChangeRefsComparator(rest, probe, TeamcityRest.toDatetime("20240202T130000+0000"))));
  }

  private static TeamcityRest connect(final String url) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<TeamcityRest>() {
      public TeamcityRest invoke() {
        // The client is built from this entity, so the entity is created and read inside the same
        // transaction.
        Entity teamcityServer = newEntity("TeamcityServer");
        PrimitiveAssociationSemantics.set(teamcityServer, "url", url, String.class);
        return TeamcityRest.createAndCheck(teamcityServer);
      }
    });
  }

  /**
   * File names keep the order they are given in, which the first case compares with the fetched
   * change.
   */
  public static Change change(String version, String username, String date, String comment, String... files) {
    Change change = new Change();
    change.displayVersion = version;
    change.username = username;
    change.date = date;
    change.comment = comment;
    change.fileChanges = new FileChanges();
    for (String file : files) {
      FileChange fileChange = new FileChange();
      fileChange.fileName = file;
      change.fileChanges.files.add(fileChange);
    }
    return change;
  }

  private static List<String> fileNames(Change change) {
    List<String> names = new ArrayList<String>();
    for (FileChange file : change.fileChanges.files) {
      names.add(file.fileName);
    }
    return names;
  }

  private static List<Long> idsOf(List<ChangeRef> refs) {
    List<Long> ids = new ArrayList<Long>();
    for (ChangeRef ref : refs) {
      ids.add(ref.id);
    }
    return ids;
  }
}
