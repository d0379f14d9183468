/*
 * Drives the agile board over HTTP against the running program. Each case logs in through
 * PageWindow, sends requests with request and checks the returned HTML or JSON, reading or
 * changing stored entities inside _Txn transactions where needed. The AgileTestData entities are
 * created once for the class, so all cases share them. Cases that change them either put them back
 * (AL-2's estimate, the hidden Fixed state, the Reporter permission) or work on Sprint 2 and on
 * issues they create themselves. The chart case holds the burndown job processor with a latch, so
 * it can see the answer given before a chart is calculated.
 */
package jetbrains.youtrack.agile;

import static jetbrains.charisma.main.PageWindow.FORM;
import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.send;
import static jetbrains.youtrack.agile.AgileTestData.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.burndown.BurndownData;
import jetbrains.youtrack.agile.chart.burndown.BurndownImpl;
import jetbrains.youtrack.agile.chart.burndown.CalculateBurndownJob;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agile boards of the started program as its users use them: /agile, the sprint board, the
 * backlog, the charts and the editing of issues on the board; then the rules they rest on.
 */
public class AgileBoardTest extends ProgramTestBase {
  /**
   * %20 is the encoded space in "Sprint 1".
   */
  private static final String SPRINT = "/rest/agile/AL/sprint/Sprint%201";
  // the dialogs' issues go to Sprint 2, whose board no other case looks at
  private static final String SPRINT2 = "/rest/agile/AL/sprint/Sprint%202";

  /**
   * Runs once for the whole class, inside one transaction.
   */
  @BeforeClass
  public static void createData() {
    _Txn.run(AgileTestData::create);
  }

  @Test
  public void agileLeadsToTheDefaultBoardElseTellsAgileIsNotLicensed() throws Exception {
    // Without a login cookie the board is refused.
    assertEquals(403, request("GET", "/rest/agile", null, null).getResponseCode());
    String jane = logIn(server, "jane", "secret");
    // The default board is AL's sprint page, and the search query is carried into the redirect
    // unchanged.
    HttpURLConnection redirect = request("GET", "/rest/agile?q=%23Unresolved", jane, null);
    assertEquals(307, redirect.getResponseCode());
    assertTrue(redirect.getHeaderField("Location"), redirect.getHeaderField("Location").endsWith("/rest/agile/AL/sprint?q=%23Unresolved"));
    // The license in the tests has agile off; BE's sprint page answers with the license message
    // and still renders the layout.
    assertFalse(CharismaLicenseChecker.isAgileEnabled());
    String notConfigured = body(request("GET", "/rest/agile/BE/sprint?q=bug", jane, null));
    assertTrue(notConfigured, notConfigured.contains("Agile is not available for your license."));
    // the layout's link to the issues keeps the query
    assertTrue(notConfigured, notConfigured.contains("id=\"headerIssues\" href=\"/Issues?folderId=BE&amp;q=bug\""));
    // Posting the empty form stores the flag on jane's agile profile, which is read back below in
    // a transaction.
    assertEquals(200, request("POST", "/rest/agile/hideCreateSwimlaneMessage", jane, "").getResponseCode());
    assertTrue(_Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return PrimitiveAssociationSemantics.get(AgileUserProfileImpl.getAgileUserProfile(UserImpl.findByLogin("jane")), "hideCreateSwimlaneSuggest", Boolean.class, null);
      }
    }));
  }

  @Test
  public void sprintBoardShowsTheColumnsSwimlanesAndCardsAndIsRemembered() throws Exception {
    String jane = logIn(server, "jane", "secret");
    String board = body(request("GET", SPRINT, jane, null));
    // Each column header carries its card count: one card is in Open.
    assertTrue(board, board.contains(">Open <span class=\"sb-column-count\">1</span></th>") && board.contains(">In Progress <span"));
    assertTrue(board, board.contains("<tbody class=\"sb-swimlane\" id=\"AL-1\""));
    // \s* lets whitespace stand between the column cell and its first card.
    assertTrue(board, Pattern.compile("data-state=\"Open\">\\s*<div id=\"AL-2\"").matcher(board).find());
    assertTrue(board, Pattern.compile("data-state=\"In Progress\">\\s*<div id=\"AL-3\"").matcher(board).find());
    // The (?!</tbody>) step with DOTALL keeps the match inside the orphans body, so AL-4 must sit
    // there and not in a later swimlane.
    assertTrue(board, Pattern.compile("id=\"orphans\">(?:(?!</tbody>).)*<div id=\"AL-4\"", Pattern.DOTALL).matcher(board).find());
    assertTrue(board, board.contains("<div class=\"sb-task-summary\">Form</div>") && board.contains("title=\"Assignee\">Jane Doe</span>"));
    assertTrue(board, board.contains("title=\"Estimation\" class=\"sb-task-estimate\">3h</span>"));
    assertTrue(board, board.contains("Sprint 1") && board.contains("data-version=\"Sprint 2\""));
    // AL-5 is in the backlog, not the sprint, so it has no card.
    assertFalse(board, board.contains("AL-5"));
    assertEquals(200, request("GET", "/rest/agile/AL/sprint/Sprint%202", jane, null).getResponseCode());
    // Visiting Sprint 2 makes it the remembered sprint, so the bare sprint URL then redirects
    // there.
    assertTrue(request("GET", "/rest/agile/AL/sprint", jane, null).getHeaderField("Location").endsWith("/rest/agile/AL/sprint/Sprint%202"));
    // A sprint name the board doesn't have is answered 404.
    assertEquals(404, request("GET", "/rest/agile/AL/sprint/Sprint%209", jane, null).getResponseCode());
  }

  @Test
  public void backlogHoldsTheIssuesOfItsSearchThatAreNotInTheSprint() throws Exception {
    String backlog = body(request("GET", SPRINT + "/backlog", logIn(server, "jane", "secret"), null));
    assertTrue(backlog, backlog.contains("Alpha backlog") && backlog.contains("id=\"AL-5\""));
    // AL-2 is in the sprint, so the backlog leaves it out.
    assertFalse(backlog, backlog.contains("AL-2"));
  }

  @Test
  public void chartsAreCalculatedInTheBackgroundAndResetWhenTheSprintChanges() throws Exception {
    String jane = logIn(server, "jane", "secret");
    // With the processor held, neither chart is calculated yet, and both answer 204 with no data.
    CountDownLatch calculations = holdCalculations();
    assertEquals(204, request("GET", SPRINT + "/chart/burndown", jane, null).getResponseCode());
    assertEquals(204, request("GET", SPRINT + "/chart/cumulativeFlow", jane, null).getResponseCode());
    // Releasing the latch lets the queued calculations run; poll then waits for their 200.
    calculations.countDown();
    String burndown = poll(SPRINT + "/chart/burndown", jane);
    // a sample a day from three days ago to in four days; 5h of open estimates
    assertEquals(8, count("\"time\"", burndown));
    // The ideal burndown is in minutes: 5h × 60 = 300.0.
    assertTrue(burndown, burndown.contains("\"idealBurndown\":\"300.0\"") && burndown.contains("\"hoursADay\":\"8\""));
    String flow = poll(SPRINT + "/chart/cumulativeFlow", jane);
    assertTrue(flow, flow.contains("\"column\":[\"Submitted\",\"Open\",\"In Progress\",\"Fixed\""));
    // Moving the finish a day later is not undone, so Sprint 1 keeps the longer span for the rest
    // of the run; getting 204 again after the next hold shows the change discarded the stored
    // charts.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(AgileTestData.sprint, "finish", PrimitiveAssociationSemantics.get(AgileTestData.sprint, "finish", Long.class, null) + DAY, Long.class);
      }
    });
    calculations = holdCalculations();
    assertEquals(204, request("GET", SPRINT + "/chart/burndown", jane, null).getResponseCode());
    assertEquals(204, request("GET", SPRINT + "/chart/cumulativeFlow", jane, null).getResponseCode());
    calculations.countDown();
    // One more day gives one more sample: 9.
    assertEquals(9, count("\"time\"", poll(SPRINT + "/chart/burndown", jane)));
    String page = body(request("GET", SPRINT + "/chart?type=burndown", jane, null));
    // The chart page loads jqplot from the webjar path, and that path is served without a login.
    assertTrue(page, page.contains("new agile.BurndownChart(") && page.contains("/_res/META-INF/resources/webjars/jqplot/1.0.8r1250/jquery.jqplot.min.js"));
    assertEquals(200, request("GET", "/_res/META-INF/resources/webjars/jqplot/1.0.8r1250/jquery.jqplot.min.js", null, null).getResponseCode());
  }

  @Test
  public void periodEditorAndEditDialogChangeTheIssuesFields() throws Exception {
    String root = logIn(server, "root", "root");
    String board = body(request("GET", SPRINT, root, null));
    // The estimate cell opens the inline period editor and carries its current value, 3h.
    assertTrue(board, board.contains("class=\"sb-task-estimate\" onclick=\"charisma.SimpleComponentSupport.showInlineEditor(this, ") && board.contains("data-value=\"3h\""));
    String dialog = body(request("GET", SPRINT + "/issue/AL-2", root, null));
    assertTrue(dialog, dialog.contains("data-onsave=\"agile.saveField(this, value)\"") && dialog.contains(">Open</span>"));
    // A valid period is saved and echoed back as the response body.
    HttpURLConnection saved = request("POST", SPRINT + "/issue/AL-2/field", root, "name=Estimation&value=4h");
    assertEquals(200, saved.getResponseCode());
    assertEquals("4h", body(saved));
    // "soon" is not a period, so it gets 400; jane is refused the change with 403.
    assertEquals(400, request("POST", SPRINT + "/issue/AL-2/field", root, "name=Estimation&value=soon").getResponseCode());
    assertEquals(403, request("POST", SPRINT + "/issue/AL-2/field", logIn(server, "jane", "secret"), "name=Estimation&value=1h").getResponseCode());
    // Putting 3h back keeps the sprint board's 3h assertion true whichever order the cases run in.
    assertEquals(200, request("POST", SPRINT + "/issue/AL-2/field", root, "name=Estimation&value=3h").getResponseCode());
  }

  @Test
  public void progressCountsAnIssueMovedIntoTheSprint() throws Exception {
    String root = logIn(server, "root", "root");
    // The issue is not in Sprint 2 yet, so the count should grow only when Fix versions is set
    // below.
    final String id = _Txn.eval(() -> {
      Entity issue = issue(AgileTestData.project, "Wishlist");
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    });
    // Waiting for background jobs before each read keeps the progress from lagging behind the last
    // change.
    waitForJobs();
    // The progress text has the form a/b, and only the number after the slash is compared.
    String[] before = body(request("GET", SPRINT2 + "/progress", root, null)).split("/");
    assertEquals(200, request("POST", SPRINT2 + "/issue/" + id + "/field", root, "name=Fix+versions&value=Sprint+2").getResponseCode());
    waitForJobs();
    String[] after = body(request("GET", SPRINT2 + "/progress", root, null)).split("/");
    assertEquals(Integer.parseInt(before[1]) + 1, Integer.parseInt(after[1]));
  }

  @Test
  public void hiddenColumnsLeaveTheirIssuesOffTheBoard() throws Exception {
    // Fixed is hidden in its own transaction before the board is fetched, and shown again before
    // any assertion, so a failing assertion can't leave it hidden for the other cases.
    final Entity fixed = _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity state = (Entity) type("stateFieldType").createValueFromString("Fixed");
        DirectedAssociationSemantics.createToMany(AgileTestData.agile, "hiddenStates", state);
        return state;
      }
    });
    String board = body(request("GET", SPRINT, logIn(server, "jane", "secret"), null));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.removeToMany(AgileTestData.agile, "hiddenStates", fixed);
      }
    });
    // With Fixed hidden, both its column and AL-4, the sprint's Fixed issue, are gone, and the
    // board reports one issue it does not show.
    assertFalse(board, board.contains(">Fixed <span") || board.contains("id=\"AL-4\""));
    assertTrue(board, board.contains("1 issue of the sprint is in states the board does not show."));
  }

  @Test
  public void burndownSubtractsTheEstimatesResolvedByTheEndOfEachDay() throws Exception {
    final Entity root = _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findByLogin("root");
      }
    });
    // Days start at midnight in root's time zone; root is also the user the calculation below runs
    // for.
    final DateTime today = _Txn.eval(new _FunctionTypes._return_P0_E0<DateTime>() {
      public DateTime invoke() {
        return new DateTime(((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).getTimeZone(root)).withTimeAtStartOfDay();
      }
    });
    final List<Entity> issues = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Sprint 2 now spans from six days ago to two days ago, which gives five daily samples
        // (days -6 to -2); the change is not undone afterwards.
        PrimitiveAssociationSemantics.set(AgileTestData.sprint2, "start", today.minusDays(6).getMillis(), Long.class);
        PrimitiveAssociationSemantics.set(AgileTestData.sprint2, "finish", today.minusDays(2).getMillis(), Long.class);
        // Creates two Open issues in Sprint 2, dated ten days ago and estimated at 120 and 60
        // minutes: 180 minutes at the start.
        for (int hours = 2; hours >= 1; hours--) {
          Entity issue = IssueImpl.constructor(root, AgileTestData.project);
          PrimitiveAssociationSemantics.set(issue, "created", today.minusDays(10).getMillis(), Long.class);
          PrimitiveAssociationSemantics.set(issue, "updated", today.minusDays(10).getMillis(), Long.class);
          set(issue, "Fix versions", AssociationSemantics.getToOne(AgileTestData.sprint2, "version"));
          set(issue, "State", type("stateFieldType").createValueFromString("Open"));
          set(issue, "Estimation", hours * 60);
          issues.add(issue);
        }
      }
    });
    // In a second transaction the 60-minute issue is fixed, and its updated time is then set to
    // noon four days ago.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        set(issues.get(1), "State", type("stateFieldType").createValueFromString("Fixed"));
        PrimitiveAssociationSemantics.set(issues.get(1), "updated", today.minusDays(4).plusHours(12).getMillis(), Long.class);
      }
    });
    BurndownData.Result result = _Txn.eval(new _FunctionTypes._return_P0_E0<BurndownData.Result>() {
      public BurndownData.Result invoke() {
        // calculate is called directly inside the transaction, so no job processor is involved.
        return new CalculateBurndownJob(BurndownImpl.get(AgileTestData.sprint2), root, null).calculate();
      }
    });
    // The ideal burndown is the total estimate: 120 + 60 = 180.
    assertEquals(180f, result.getIdealBurndown(), 0);
    // Days -6 and -5 keep 180; from day -4, whose end comes after the noon fix, the 60 minutes are
    // gone, leaving 120 until the end.
    assertEquals("[180.0, 180.0, 120.0, 120.0, 120.0]", result.getSamples().values().toString());
    // The first sample is keyed by the sprint's start.
    assertEquals(Long.valueOf(today.minusDays(6).getMillis()), result.getSamples().keySet().iterator().next());
  }

  @Test
  public void newIssueIsCreatedInTheSprintAndShownAsACard() throws Exception {
    String root = logIn(server, "root", "root");
    // The response body is the new issue's id.
    HttpURLConnection created = request("POST", SPRINT2 + "/issue", root, "summary=Checkout+button&description=Pay+at+once");
    assertEquals(200, created.getResponseCode());
    final String id = body(created);
    _Txn.run(() -> {
      Entity issue = IssueImpl.fromId(id);
      assertEquals("Checkout button", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
      assertEquals("Pay at once", PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
      assertEquals("Sprint 2", PrimitiveAssociationSemantics.get((Entity) get(issue, "Fix versions"), "name", String.class, null));
    });
    String board = body(request("GET", SPRINT2, root, null));
    // A new card lands in the Submitted column.
    assertTrue(board, Pattern.compile("data-state=\"Submitted\">\\s*<div id=\"" + id + "\"").matcher(board).find());
    // A summary of a single space is refused with 400.
    assertEquals(400, request("POST", SPRINT2 + "/issue", root, "summary=+&description=Empty").getResponseCode());
  }

  @Test
  public void commandIsAppliedToTheSelectedCardsThroughTheParser() throws Exception {
    final List<String> ids = _Txn.eval(() -> Arrays.asList(sprint2Issue("Cart"), sprint2Issue("Coupon")));
    String root = logIn(server, "root", "root");
    // Repeated issue parameters select several cards, and the one command is applied to each of
    // them.
    assertEquals(200, request("POST", SPRINT2 + "/command", root, "command=State+Fixed&issue=" + ids.get(0) + "&issue=" + ids.get(1)).getResponseCode());
    _Txn.run(() -> {
      for (String id : ids) {
        assertEquals("Fixed", state(IssueImpl.fromId(id)));
      }
    });
    HttpURLConnection unknown = request("POST", SPRINT2 + "/command", root, "command=Frobnicate&issue=" + ids.get(0));
    assertEquals(400, unknown.getResponseCode());
    // An unknown command is refused with 400, and the body names it.
    assertTrue(body(unknown).contains("Unknown command: Frobnicate"));
  }

  @Test
  public void fileIsAttachedToTheSelectedCard() throws Exception {
    final String id = _Txn.eval(() -> sprint2Issue("Receipt"));
    HttpURLConnection upload = PageWindow.request(server, "POST", SPRINT2 + "/issue/" + id + "/attachment", logIn(server, "root", "root"));
    // A hand-built multipart body: --XyZ opens each part, CRLF ends each line, and --XyZ-- closes
    // the body.
    send(upload, "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"receipt.txt\"\r\nContent-Type: text/plain\r\n\r\nTotal 42\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, upload.getResponseCode());
    _Txn.run(() -> {
      Entity file = AssociationSemantics.getToMany(IssueImpl.fromId(id), "attachments").iterator().next();
      assertEquals("receipt.txt", PrimitiveAssociationSemantics.get(file, "name", String.class, null));
      assertEquals("Total 42", PrimitiveAssociationSemantics.getBlobAsString(file, "content"));
      // The attachment's author is the logged-in user, root.
      assertEquals("root", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(file, "author"), "login", String.class, null));
    });
  }

  @Test
  public void aUserWhoMayOnlyReadIsRefusedTheDialogs() throws Exception {
    final String id = _Txn.eval(() -> sprint2Issue("Refund"));
    // jane is a reporter, who may create issues: not while the role lacks it
    final Entity reporter = _Txn.eval(() -> QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", "Reporter"))));
    // Takes CREATE_ISSUE from the Reporter role; the finally block gives it back even when an
    // assertion fails.
    _Txn.run(() -> DirectedAssociationSemantics.removeToMany(reporter, "permissions", PermissionImpl.CREATE_ISSUE.get()));
    try {
      String jane = logIn(server, "jane", "secret");
      assertEquals(403, request("POST", SPRINT2 + "/issue", jane, "summary=Mine").getResponseCode());
      // Without it, jane is refused the command and the upload too, not only the new issue.
      assertEquals(403, request("POST", SPRINT2 + "/command", jane, "command=State+Fixed&issue=" + id).getResponseCode());
      HttpURLConnection upload = PageWindow.request(server, "POST", SPRINT2 + "/issue/" + id + "/attachment", jane);
      send(upload, "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\na\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
      assertEquals(403, upload.getResponseCode());
    } finally {
      _Txn.run(() -> DirectedAssociationSemantics.createToMany(reporter, "permissions", PermissionImpl.CREATE_ISSUE.get()));
    }
    // None of the refused requests stored anything: the issue is still Open, it has no attachment,
    // and no issue "Mine" exists.
    _Txn.run(() -> {
      assertEquals("Open", state(IssueImpl.fromId(id)));
      assertFalse(AssociationSemantics.getToMany(IssueImpl.fromId(id), "attachments").iterator().hasNext());
      assertEquals(null, findIssue("Mine"));
    });
  }

  /**
   * An open issue of Sprint 2; its id.
   */
  private static String sprint2Issue(String summary) {
    // Every caller runs this inside a _Txn.eval transaction.
    Entity issue = issue(AgileTestData.project, summary);
    set(issue, "Fix versions", AssociationSemantics.getToOne(AgileTestData.sprint2, "version"));
    set(issue, "State", type("stateFieldType").createValueFromString("Open"));
    // Returns the id that the /issue/ paths take.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  /**
   * Holds the chart calculations queued from now on until the latch is counted down.
   */
  private static CountDownLatch holdCalculations() {
    // A count of one, so a single countDown releases the job.
    final CountDownLatch latch = new CountDownLatch(1);
    ((JobProcessor) ServiceLocator.getBean("burndownJobProcessor")).queue(new Job() {
      protected void execute() throws Throwable {
        // Blocks the processor's thread on this job until the latch is counted down.
        latch.await();
      }
    }, Priority.highest);
    return latch;
  }

  private static String poll(String path, String cookie) throws Exception {
    // At most 100 tries, 100 ms apart, which is about ten seconds; any answer other than 200 or
    // 204 fails at once.
    for (int i = 0; i < 100; i++) {
      HttpURLConnection connection = request("GET", path, cookie, null);
      if (connection.getResponseCode() == 200) {
        return body(connection);
      }
      assertEquals(204, connection.getResponseCode());
      Thread.sleep(100);
    }
    throw new AssertionError(path + " is still calculated");
  }

  private static int count(String text, String in) {
    int count = 0;
    // Pattern.quote makes the text literal; matches are counted without overlapping.
    for (Matcher m = Pattern.compile(Pattern.quote(text)).matcher(in); m.find(); ) {
      count++;
    }
    return count;
  }

  /**
   * A request for JSON whose redirect is not followed, posting the form if there is one.
   */
  private static HttpURLConnection request(String method, String path, String cookie, String form) throws Exception {
    HttpURLConnection connection = PageWindow.request(server, method, path, cookie);
    // Redirects are not followed, so a case can read the 307 and its Location itself.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json");
    // send posts the form with the FORM content type and returns the same connection.
    return (form == null ? connection : send(connection, FORM, form.getBytes(StandardCharsets.UTF_8)));
  }
}
