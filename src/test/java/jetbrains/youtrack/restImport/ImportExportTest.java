/*
 * Checks the import and export REST calls of the started program, as root, against the server held
 * by ProgramTestBase. createData() makes user jane and the projects PRJ, EXP and LNK, each with a
 * State field, the Assignee project field and three issues by root, then logs root in once. Every
 * test calls through request(), which sends root's cookie and asserts the expected status. The
 * tests share this data and the server, and the ones that write use distinct projects, issue
 * numbers or logins.
 */
package jetbrains.youtrack.restImport;

import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.send;
import static jetbrains.charisma.main.PageWindow.xmlRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The import and export REST calls of the started program, as root: users, issues, links,
 * attachments in; issues and links out; and what their reports say of bad items.
 */
public class ImportExportTest extends ProgramTestBase {
  /**
   * Root's session cookie, not the user entity; every request() sends it.
   */
  private static String root;

  @BeforeClass
  public static void createData() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        InitialData.createUser("jane", null, "Jane Doe", null);
        for (String shortName : new String[]{"PRJ", "EXP", "LNK"}) {
          Entity project = project(shortName, shortName);
          field(project, "State", "stateFieldType");
          ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true);
          for (int i = 0; i < 3; i++) {
            // Three issues per project, numbered 1 to 3: the export test counts EXP's three, the
            // link test uses LNK-1..3 and the attachment test PRJ-1.
            IssueImpl.constructor(root(), project);
          }
        }
      }
    });
    // Logs in only after the transaction has stored the data.
    root = logIn(server, "root", "root");
  }

  @Test
  public void usersAreCreatedOnceEachAndOnlyCheckedInATest() throws Exception {
    String users = "<list><user login=\"alice\" fullName=\"Alice Smith\" email=\"alice@example.com\"/><user login=\"alice\" fullName=\"Other\"/><user fullName=\"Nobody\"/></list>";
    // test=true only validates: the reply is 400 because of the bad items, yet lists alice as
    // valid, and nothing is stored.
    String checked = body(request("PUT", "/rest/import/users?test=true", users, 400));
    assertTrue(checked, checked.contains("<item id=\"alice\"/>") && checked.contains("Login alice is given more than once") && checked.contains("Login is missing"));
    assertNull(eval("alice", "fullName"));
    // A real run still answers 400 for the bad items but stores alice, and the first of her two
    // entries ("Alice Smith") is the one kept.
    request("PUT", "/rest/import/users", users, 400);
    assertEquals("Alice Smith", eval("alice", "fullName"));
  }

  @Test
  public void issuesAreImportedWithFieldsCommentsAndAssigneeGroup() throws Exception {
    // Times are milliseconds since the epoch, e.g. resolved 1400000300000 is 300 seconds after
    // created.
    String issues = "<issues><issue>" + field("numberInProject", "10") + field("summary", "Crash") + field("reporterName", "jane") + field("created", "1400000000000") + field("State", "Fixed") + field("Assignee", "jane") + field("resolved", "1400000300000") + "<comment author=\"jane\" text=\"Seen it\" created=\"1400000100000\"/></issue></issues>";
    // xml() strips the declaration, so the whole report, listing issue 10 alone, can be compared.
    assertEquals("<importReport><item id=\"10\"/></importReport>", xml(body(request("PUT", "/rest/import/PRJ/issues?assigneeGroup=Developers", issues, 200))));
    // A second import updates the issue; the comment is there once.
    request("PUT", "/rest/import/PRJ/issues", issues, 200);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = IssueImpl.fromId("PRJ-10");
        assertEquals("Crash", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
        assertEquals(1400000300000L, (long) PrimitiveAssociationSemantics.get(issue, "resolved", Long.class, null));
        assertEquals("jane", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, null));
        Entity assignee = IssueAssigneeService.getAssignee(issue);
        assertEquals("jane", PrimitiveAssociationSemantics.get(assignee, "login", String.class, null));
        Entity group = Sequence.fromIterable(AssociationSemantics.getToMany(assignee, "groups")).first();
        assertEquals("Developers", PrimitiveAssociationSemantics.get(group, "name", String.class, null));
        // The group made from assigneeGroup is also one of the project's assignee groups.
        assertTrue(Sequence.fromIterable(IssueAssigneeService.getAssigneeGroups(AssociationSemantics.getToOne(issue, "project"))).contains(group));
        Entity comment = only(AssociationSemantics.getToMany(issue, "comments"));
        assertEquals("Seen it", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
      }
    });
  }

  /**
   * The field attached through the admin REST has a users bundle that the assignee group joins.
   */
  @Test
  public void anAttachedAssigneeFieldTakesTheImportsAssigneeGroup() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        InitialData.createUser("jim", null, "Jim Doe", null);
        project("ASG", "ASG");
      }
    });
    // The Assignee field is attached through the admin REST, answering 201.
    request("PUT", "/rest/admin/project/ASG/customfield/Assignee", null, 201);
    request("PUT", "/rest/import/ASG/issues?assigneeGroup=Testers", "<issues><issue>" + field("numberInProject", "1") + field("Assignee", "jim") + "</issue></issues>", 200);
    String assignees = body(request("GET", "/rest/admin/project/ASG/assignee", null, 200));
    // The Testers group from the import shows up among ASG's assignee groups.
    assertTrue(assignees, assignees.contains("<groups><userGroup name=\"Testers\"/></groups>"));
  }

  @Test
  public void issueReportNamesEachProblemAndKeepsBadIssuesOut() throws Exception {
    // Four issues: 20 with four bad fields, two issues numbered 21, and one with no number.
    String issues = "<issues><issue>" + field("numberInProject", "20") + field("State", "Sleeping") + field("Assignee", "nobody") + field("Priority", "High") + field("created", "yesterday") + "</issue><issue>" + field("numberInProject", "21") + "</issue><issue>" + field("numberInProject", "21") + "</issue><issue>" + field("summary", "No number") + "</issue></issues>";
    String report = body(request("PUT", "/rest/import/PRJ/issues", issues, 400));
    for (String error : new String[]{"Field State has no value Sleeping", "Unknown user nobody", "Project has no field Priority", "Field created is not a number: yesterday", "<item id=\"21\"/>", "Issue number 21 is given more than once", "Field numberInProject is missing"}) {
      assertTrue(report, report.contains(error));
    }
    // One issue 21 is imported despite the duplicate, while 20, with its bad fields, is kept out.
    assertTrue(exists("PRJ-21") && !(exists("PRJ-20")));
    // The same issues aimed at a project that doesn't exist give one project-level error.
    assertTrue(body(request("PUT", "/rest/import/NOPE/issues", issues, 400)).contains("<error>Target project does not exist</error>"));
  }

  @Test
  public void linksOfBothFormsAreImportedOnce() throws Exception {
    // The first and third items are one link written in the two forms, issueLink and link;
    // Duplicate is not a link type, and LNK-9 does not exist.
    String links = "<list><issueLink typeName=\"Subtask\" source=\"LNK-1\" target=\"LNK-2\"/><issueLink typeName=\"Duplicate\" source=\"LNK-1\" target=\"LNK-9\"/><link typeName=\"Subtask\" source=\"LNK-1\" target=\"LNK-2\"/><link typeName=\"Subtask\" source=\"LNK-1\" target=\"LNK-3\"/></list>";
    String report = body(request("PUT", "/rest/import/links", links, 400));
    assertTrue(report, report.contains("Link is given more than once") && report.contains("Unknown link type Duplicate") && report.contains("Issue LNK-9 does not exist"));
    String exported = body(request("GET", "/rest/export/links", null, 200));
    // The export lists the LNK-1 to LNK-2 link once, with attributes in the order target, source,
    // typeName.
    assertTrue(exported, exported.contains("<issueLink target=\"LNK-2\" source=\"LNK-1\" typeName=\"Subtask\"/><issueLink target=\"LNK-3\" source=\"LNK-1\" typeName=\"Subtask\"/>"));
  }

  @Test
  public void attachmentIsUploadedWithAuthorAndDate() throws Exception {
    // The author and the creation time travel as query parameters; the time is in milliseconds.
    HttpURLConnection upload = xmlRequest(server, "POST", "/rest/import/PRJ-1/attachment?authorLogin=jane&created=1400000000000", root);
    // A hand-built multipart body with boundary XyZ carries one file part named "file".
    send(upload, "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"crash.log\"\r\nContent-Type: text/plain\r\n\r\nhello log\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, upload.getResponseCode());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity file = only(AssociationSemantics.getToMany(IssueImpl.fromId("PRJ-1"), "attachments"));
        assertEquals("crash.log", PrimitiveAssociationSemantics.get(file, "name", String.class, null));
        assertEquals("hello log", PrimitiveAssociationSemantics.getBlobAsString(file, "content"));
        assertEquals("jane", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(file, "author"), "login", String.class, null));
        assertEquals(1400000000000L, (long) PrimitiveAssociationSemantics.get(file, "created", Long.class, null));
      }
    });
    // With no body and every parameter bad, all four problems are reported together.
    String report = body(request("POST", "/rest/import/PRJ-9/attachment?authorLogin=ghost&group=Nobody", null, 400));
    assertTrue(report, report.contains("Issue PRJ-9 does not exist") && report.contains("Unknown user ghost") && report.contains("Unknown group Nobody") && report.contains("No file is uploaded"));
  }

  @Test
  public void exportPagesTheProjectIssuesForRootOnly() throws Exception {
    // after=1&max=1 skips one issue and returns one, number 2, whose Assignee and State are empty.
    String page = body(request("GET", "/rest/export/EXP/issues?after=1&max=1", null, 200));
    assertTrue(page, page.contains("<field name=\"numberInProject\"><value>2</value></field>") && page.contains("<field name=\"reporterName\"><value>root</value></field><field name=\"Assignee\"/><field name=\"State\"/>"));
    // Splitting on "<issue>" gives one more piece than there are issues, e.g. one issue gives 2
    // pieces, so 1 is subtracted.
    assertEquals(1, page.split("<issue>").length - 1);
    assertEquals(3, body(request("GET", "/rest/export/EXP/issues", null, 200)).split("<issue>").length - 1);
    for (String path : new String[]{"/rest/export/EXP/issues", "/rest/export/links"}) {
      // Without a cookie, a guest is refused with 403 on both exports.
      HttpURLConnection guest = PageWindow.request(server, "GET", path, null);
      assertEquals(403, guest.getResponseCode());
    }
  }

  private static String field(String name, String value) {
    return "<field name=\"" + name + "\"><value>" + value + "</value></field>";
  }

  private static Entity only(Iterable<Entity> entities) {
    assertEquals(1, Sequence.fromIterable(entities).count());
    return Sequence.fromIterable(entities).first();
  }

  private static String xml(String body) {
    // Drops everything up to and including the "?>" that ends the XML declaration.
    return body.substring(body.indexOf("?>") + 2);
  }

  private static Object eval(final String login, final String property) {
    // Reads the user's property in its own transaction, e.g. fullName of alice.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Object>() {
      public Object invoke() {
        return PrimitiveAssociationSemantics.get(UserImpl.findByLogin(login), property, null);
      }
    });
  }

  private static boolean exists(final String issueId) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return IssueImpl.fromId(issueId) != null;
      }
    });
  }

  /**
   * The answer to the call as root, which must have the status.
   */
  private static HttpURLConnection request(String method, String path, String xml, int status) throws Exception {
    HttpURLConnection connection = xmlRequest(server, method, path, root);
    if (xml != null) {
      send(connection, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
    // The path is the failure message, so a wrong status names the call.
    assertEquals(path, status, connection.getResponseCode());
    return connection;
  }
}
