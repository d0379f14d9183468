/*
 * Creates projects, issues and work items, then has matrix and time reports calculated in the
 * background and checks their stored data, pages, print views and REST answers as root. Reports
 * are saved through the edit forms or built directly. waitForReports drains the store's events and
 * the report job processor before any result is read. The helpers build settings, users and
 * reports, and turn report groups, columns and cell queries into strings that are easy to compare.
 */
package jetbrains.charisma.smartui.report;

import static jetbrains.charisma.main.PageWindow.FORM;
import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static jetbrains.charisma.main.PageWindow.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.smartui.persistent.ReportErrorImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.LatchJob;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportGroup;
import jetbrains.youtrack.timetracking.report.dto.ReportLine;

import org.junit.Test;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

/**
 * Matrix and time reports calculated in the background of the started program, their pages, print
 * views and REST resource, as root sees them.
 */
public class ReportsTest extends ProgramTestBase {
  /**
   * One day in milliseconds, 86,400,000. Work items and report bounds are given as day multiples
   * after the epoch.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  @Test
  public void matrixReportCountsIssuesPerCellOnItsPageAndPrintView() throws Exception {
    _Txn.run(() -> {
      Entity project = project("Matrix", "MX");
      field(project, "State", "stateFieldType");
      field(project, "Points", "integerFieldType");
      // Issues are named after their state. The data gives Open with Points 1 twice, Open with 2,
      // Fixed with 2, and one issue with no state and Points 1.
      valued(project, "Open", 1);
      valued(project, "Open", 1);
      valued(project, "Open", 2);
      valued(project, "Fixed", 2);
      set(issue(project, "no state"), "Points", 1);
    });
    // the fields become known to the query language once they are saved
    PersistentEntityStoreImpl.getCurrent().waitForEvents();
    String cookie = logIn(server, "root", "root");
    // The save is answered with a 303 to the report page, because post does not follow redirects.
    HttpURLConnection made = post("/MatrixReportEdit", cookie, "name=Matrix&folderId=MX&xAxis=State&yAxis=Points&save=Save");
    assertEquals(303, made.getResponseCode());
    assertEquals("/MatrixReport?name=Matrix", made.getHeaderField("Location"));
    final Entity report = _Txn.eval(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("IssueReport")));
    waitForReports();
    _Txn.run(() -> {
      MatrixReportData data = (MatrixReportData) savedData(report);
      // Columns are ordered Open, Fixed, then "No state" for the issue without one, and the Points
      // rows are 1 and 2.
      assertEquals("[Open, Fixed, No state] [1, 2]", names(data.getXColumns()) + " " + names(data.getYColumns()));
      List<Column> x = list(data.getXColumns());
      List<Column> y = list(data.getYColumns());
      // Open/1 holds two issues, Open/2 one, Fixed/1 none and No state/1 one. That makes column
      // Open 3 in total and row 1 3 in total.
      assertEquals(2, data.getCount(x.get(0), y.get(0)));
      assertEquals(1, data.getCount(x.get(0), y.get(1)));
      assertEquals(0, data.getCount(x.get(1), y.get(0)));
      assertEquals(1, data.getCount(x.get(2), y.get(0)));
      assertEquals(3, x.get(0).getSize());
      assertEquals(3, y.get(0).getSize());
      assertEquals(cell("State: {Open} Points: {1}"), data.getQuery(x.get(0), y.get(0)));
    });
    String page = body(server, "/MatrixReport?name=Matrix", cookie);
    assertTrue(page, page.contains("<div class=\"tt-report-title\">Matrix</div>") && page.contains("Calculated "));
    // In HTML the & of the cell URL is written as &amp;. A count of 0 gets the empty-cell class.
    assertTrue(page, page.contains("<a title=\"1, Open\" href=\"" + cell("State: {Open} Points: {1}").replace("&", "&amp;") + "\" class=\"ordinary-cell \">2</a>"));
    assertTrue(page, page.contains("<a title=\"1, Fixed\" href=\"" + cell("State: {Fixed} Points: {1}").replace("&", "&amp;") + "\" class=\" empty-cell\">0</a>"));
    String print = body(server, "/MatrixReportPrint?name=Matrix", cookie);
    // Whitespace is removed before matching. The Points 1 row reads 2, 0, 1 and a total of 3.
    assertTrue(print, print.contains("<span>Matrix report: </span>") && print.replaceAll("\\s", "").contains("<tr><tdclass=\"axis\">1</td><td>2</td><td>0</td><td>1</td><tdclass=\"total\">3</td></tr>"));
  }

  @Test
  public void timeReportSumsWorkItemsPerIssueOrPerUserOnItsPageAndPrintViewAndShowsItsError() throws Exception {
    // A one-element array carries the entity out of the lambda, whose captured locals must be
    // effectively final.
    final Entity[] broken = new Entity[1];
    _Txn.run(() -> {
      Entity project = project("Timed", "TM");
      Entity estimate = field(project, "Estimate", "periodFieldType");
      settings(project, estimate);
      Entity first = issue(project, "first");
      set(first, "Estimate", 120);
      Entity jane = user("jane", "Jane");
      IssueWorkItemImpl.constructor(first, root(), 10 * DAY, 30);
      IssueWorkItemImpl.constructor(first, jane, 11 * DAY, 60);
      // Day 1 lies before the report's range, so these 15 minutes are never counted.
      IssueWorkItemImpl.constructor(first, root(), 1 * DAY, 15);
      IssueWorkItemImpl.constructor(issue(project, "second"), root(), 12 * DAY, 45);
      // A project whose estimate is no period: its items can't be read.
      Entity other = project("Broken", "BR");
      settings(other, field(other, "Points", "integerFieldType"));
      IssueWorkItemImpl.constructor(issue(other, "broken"), root(), 10 * DAY, 5);
      broken[0] = timeReport(other, "Broken", null);
    });
    String cookie = logIn(server, "root", "root");
    // root's days are those of UTC: days 5 to 19 after the epoch
    assertEquals(303, post("/TimeReportEdit", cookie, "name=Weekly&folderId=TM&from=1970-01-06&to=1970-01-20&save=Save").getResponseCode());
    waitForReports();
    // Line breaks and the indentation after them are removed so the cells can be matched as one
    // string.
    String page = body(server, "/TimeReport?name=Weekly", cookie).replaceAll("\n\\s*", "");
    assertTrue(page, page.contains(">TM-1</a></td><td class=\"tt-report-td tt-report-item-summary\">first</td><td class=\"tt-report-td tt-report-estimated\">2h</td><td class=\"tt-report-td tt-report-spent\">1h 30m</td>"));
    assertTrue(page, page.contains(">second</td><td class=\"tt-report-td tt-report-estimated\">&mdash;</td><td class=\"tt-report-td tt-report-spent\">45m</td>"));
    assertTrue(page, page.matches("(?s).*Total time spent:<span class=\"tt-report-total\">2 hours 15 minutes</span>\\s*<div class=\"lightText\">out of 2 hours</div>.*"));
    String perUser = body(server, "/TimeReportBody?name=Weekly&perUser=true", cookie).replaceAll("\n\\s*", "");
    // Per user, Jane has 60 minutes (1h) and root has 30 + 45 = 75 (1h 15m). Per-user lines show
    // no estimate.
    assertTrue(perUser, perUser.contains("<th class=\"tt-report-head\">Users</th>") && perUser.contains(">Jane</td><td class=\"tt-report-td tt-report-estimated\">&mdash;</td><td class=\"tt-report-td tt-report-spent\">1h</td>") && perUser.contains(">Root</td><td class=\"tt-report-td tt-report-estimated\">&mdash;</td><td class=\"tt-report-td tt-report-spent\">1h 15m</td>"));
    String print = body(server, "/TimeReportPrint?name=Weekly&perUser=true", cookie).replaceAll("\n\\s*", "");
    assertTrue(print, print.contains("<span>Time report: </span><span>Weekly</span>") && print.contains(">Jane</td>") && print.contains("2 hours 15 minutes"));
    _Txn.run(() -> {
      // The Broken report's calculation failed, so it records the internal error and keeps no
      // data.
      assertEquals(ReportErrorImpl.INTERNAL.get(), AssociationSemantics.getToOne(broken[0], "error"));
      assertNull(savedData(broken[0]));
    });
    String failed = body(server, "/TimeReport?name=Broken", cookie);
    assertTrue(failed, failed.contains("Calculation failed ") && failed.contains("The report could not be calculated: an internal error occurred."));
    // A print view of a failed report redirects to the report's page.
    HttpURLConnection brokenPrint = request(server, "GET", "/TimeReportPrint?name=Broken", cookie);
    brokenPrint.setInstanceFollowRedirects(false);
    assertEquals(303, brokenPrint.getResponseCode());
    assertEquals("/TimeReport?name=Broken", brokenPrint.getHeaderField("Location"));
  }

  @Test
  public void aFormWithoutANameWithANameTakenOrWithABadDayIsRefusedAndStoresNothing() throws Exception {
    _Txn.run(() -> project("Named", "NM"));
    String cookie = logIn(server, "root", "root");
    // The first form creates "Daily". The second names the existing report and keeps its name, so
    // it is accepted too.
    assertEquals(303, post("/TimeReportEdit", cookie, "name=Daily&folderId=NM&save=Save").getResponseCode());
    assertEquals(303, post("/TimeReportEdit", cookie, "report=Daily&name=Daily&folderId=NM&from=2026-01-02&save=Save").getResponseCode());
    // Each pair is a form and the start of the message it must be refused with. The third form has
    // month 13 and day 45, which do not parse.
    String[][] refused = {{"folderId=NM&save=Save", "A report needs a name"}, {"name=Daily&folderId=NM&save=Save", "You already have a report named Daily"}, {"name=Later&folderId=NM&from=2026-13-45&save=Save", "A day is written yyyy-MM-dd: Cannot parse \"2026-13-45\""}};
    int reports = _Txn.eval(() -> QueryOperations.getSize(QueryOperations.queryGetAll("TimeReport")));
    for (String[] form : refused) {
      HttpURLConnection answer = post("/TimeReportEdit", cookie, form[0]);
      assertEquals(400, answer.getResponseCode());
      String message = body(answer);
      assertTrue(message, message.startsWith(form[1]));
    }
    // None of the refused forms added a report.
    assertEquals(reports, (int) _Txn.eval(() -> QueryOperations.getSize(QueryOperations.queryGetAll("TimeReport"))));
  }

  @Test
  public void possibleGroupByFieldsAreTheReadableFieldNamesForLoggedInUsersOnly() throws Exception {
    _Txn.run(() -> {
      field(project("Grouped", "GR"), "State", "stateFieldType");
      field(project("Other", "OT"), "State", "stateFieldType");
    });
    String names = body(server, "/rest/reports/timeReports/possibleGroupByFields", logIn(server, "root", "root"));
    // Two projects both have a State field, but the name appears only once, so its first and last
    // positions are the same.
    assertEquals(names, names.indexOf("<string>State</string>"), names.lastIndexOf("<string>State</string>"));
    // Without a login cookie the resource answers 403.
    assertEquals(403, request(server, "GET", "/rest/reports/timeReports/possibleGroupByFields", null).getResponseCode());
  }

  @Test
  public void timeReportLinesMergePerIssueOrPerAuthorAndGroupGroupsSortedNoGroupFirst() throws Exception {
    final Entity[] report = new Entity[1];
    _Txn.run(() -> {
      Entity tracked = project("Grouping", "GP");
      field(tracked, "State", "stateFieldType");
      settings(tracked, field(tracked, "Estimate", "periodFieldType"));
      Entity open = issue(tracked, "open");
      set(open, "State", type("stateFieldType").createValueFromString("Open"));
      set(open, "Estimate", 60);
      Entity fixed = issue(tracked, "fixed");
      set(fixed, "State", type("stateFieldType").createValueFromString("Fixed"));
      Entity ann = user("ann", "Ann");
      IssueWorkItemImpl.constructor(open, root(), 10 * DAY, 30);
      IssueWorkItemImpl.constructor(open, ann, 10 * DAY, 20);
      IssueWorkItemImpl.constructor(open, root(), 11 * DAY, 10);
      IssueWorkItemImpl.constructor(fixed, root(), 10 * DAY, 5);
      // No State in this project: its items have no group.
      Entity plain = project("Plain", "PL");
      IssueWorkItemImpl.constructor(issue(plain, "plain"), ann, 10 * DAY, 7);
      // The report has no folder. The query set next selects both projects, and the lines are
      // grouped by State.
      report[0] = timeReport(null, "Grouping", "State");
      PrimitiveAssociationSemantics.set(report[0], "query", "project: GP, PL", String.class);
    });
    waitForReports();
    _Txn.run(() -> {
      ReportDto perIssue = ReportDto.get(report[0], false);
      assertEquals("State", perIssue.getGroupBy());
      // The group with no State comes first, then Fixed and Open. Each line is shown as
      // duration/estimate, and GP-1's 30 + 20 + 10 = 60 minutes meet its 60-minute estimate.
      assertEquals("[null: PL-1 7/0] [Fixed: GP-2 5/0] [Open: GP-1 60/60]", groups(perIssue, false));
      assertEquals(72, perIssue.getTotalDuration());
      assertEquals(60, perIssue.getTotalEstimation());
      ReportDto perUser = ReportDto.get(report[0], true);
      // Per user, GP-1 splits into Ann's 20 and root's 30 + 10 = 40, and each of these lines
      // carries the issue's 60-minute estimate. The total is 7 + 5 + 60 = 72 either way.
      assertEquals("[null: Ann 7/0] [Fixed: Root 5/0] [Open: Ann 20/60 Root 40/60]", groups(perUser, true));
      assertEquals(72, perUser.getTotalDuration());
    });
  }

  private static void valued(Entity project, String state, int points) {
    // The state name doubles as the summary.
    Entity issue = issue(project, state);
    set(issue, "State", type("stateFieldType").createValueFromString(state));
    set(issue, "Points", points);
  }

  private static void settings(Entity project, Entity estimate) {
    // Linking the settings to the project and naming a field as the estimate makes that field the
    // project's estimate, whatever its type.
    Entity settings = newEntity("TimeTrackingSettings");
    AggregationAssociationSemantics.setOneToOne(project, "timeTrackingSettings", "project", settings);
    DirectedAssociationSemantics.setToOne(settings, "estimate", estimate);
  }

  private static Entity user(String login, String fullName) {
    // Only login and full name are set. Report lines per user show the full name.
    Entity user = newEntity("User");
    PrimitiveAssociationSemantics.set(user, "login", login, String.class);
    PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
    return user;
  }

  /**
   * Root's report of the items dated after day 5 and before day 20.
   */
  private static Entity timeReport(Entity folder, String name, String groupBy) {
    Entity report = TimeReportImpl.constructor(root(), folder, "");
    PrimitiveAssociationSemantics.set(report, "name", name, String.class);
    // The bounds are 5 × 86,400,000 and 20 × 86,400,000 milliseconds.
    PrimitiveAssociationSemantics.set(report, "from", 5 * DAY, Long.class);
    PrimitiveAssociationSemantics.set(report, "to", 20 * DAY, Long.class);
    if (groupBy != null) {
      // The group-by field is looked up as a prototype of the state field type.
      DirectedAssociationSemantics.setToOne(report, "groupBy", type("stateFieldType").getPrototype(groupBy));
    }
    return report;
  }

  private static String groups(ReportDto dto, boolean perUser) {
    StringBuilder text = new StringBuilder();
    for (ReportGroup group : dto.getGroups()) {
      // Each group becomes "[name: id duration/estimate ...]". Groups after the first are set off
      // by a space.
      text.append(text.length() == 0 ? "[" : " [").append(group.getName()).append(":");
      for (ReportLine line : group.getLines(perUser)) {
        // A per-user line is labelled with the user's name, and any other line with the issue id.
        text.append(" ").append(perUser ? line.getUserName() : line.getIssueId()).append(" ").append(line.getDuration()).append("/").append(line.getEstimation());
      }
      text.append("]");
    }
    return text.toString();
  }

  private static Object savedData(Entity report) {
    // Reads what the background calculation stored for the report, which is null when it failed.
    return ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report);
  }

  private static List<String> names(Iterable<Column> columns) {
    List<String> names = new ArrayList<String>();
    for (Column column : columns) {
      names.add(column.getDisplayName());
    }
    return names;
  }

  /**
   * The issues of the project MX and the query.
   */
  private static String cell(String query) {
    // URLEncoder writes spaces as "+", and these are replaced by %20 to match the links on the
    // report page. For example, "State: {Open}" becomes "State%3A%20%7BOpen%7D".
    return "/Issues?folderId=MX&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static void waitForReports() {
    // Pending store events are handled first, so that saved reports and items reach the job
    // processor.
    PersistentEntityStoreImpl.getCurrent().waitForEvents();
    ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("reportJobProcessor")).waitForLatchJob(new LatchJob(), 10000, Priority.lowest);
  }

  private static HttpURLConnection post(String path, String cookie, String form) throws Exception {
    // Redirects are not followed, so callers can check the 303 and its Location header.
    HttpURLConnection connection = request(server, "POST", path, cookie);
    connection.setInstanceFollowRedirects(false);
    return send(connection, FORM, form.getBytes(StandardCharsets.UTF_8));
  }
}
