/*
 * Sets up projects, fields and two sessions once, then drives the admin REST endpoints over HTTP.
 * It covers issue link types, permissions, project assignees, builds and custom fields, checking
 * status codes, Location headers and the XML returned. Tests share the class data, so each works
 * on names of its own, such as Duplicate, 1.1 to 1.4 and Estimation. XML bodies are compared after
 * element() strips the declaration, so the expected strings start at the root element.
 */
package jetbrains.charisma.smartadmin.rest;

import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.url;
import static jetbrains.charisma.main.PageWindow.xmlRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.net.HttpURLConnection;

import jetbrains.charisma.customfields.complex.build.BuildBundleImpl;
import jetbrains.charisma.customfields.complex.build.BuildImpl;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin REST API of the started program, as root unless said otherwise, on project DEMO with
 * the fields State (one issue holds a value), Assignee (jane and All Users) and "Fixed in build"
 * (builds bundle with 1.0; readable only by who may update the project), and the unattached
 * prototype Estimation; project OTHER has no fields.
 */
public class AdminRestTest extends ProgramTestBase {
  /**
   * Session cookies of root and of the second user, obtained once after the data exists; tests
   * pass null instead when they need a request with no session.
   */
  private static String root;
  private static String jane;

  @BeforeClass
  public static void createData() throws Exception {
    _Txn.run(() -> {
      Entity user = InitialData.createUser("jane", "secret", "Jane Doe", null);
      Entity project = project("Demo", "DEMO");
      project("Other", "OTHER");
      Entity state = CustomFieldPrototypeImpl.findPrototype("State");
      // Attaches State to the project, then sets 'Open' on a new issue, so State has a usage and
      // its deletion is later refused.
      type("stateFieldType").getProjectCustomField(project, state);
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(state, "CustomFieldPrototype")).setValue(IssueImpl.constructor(user, project), type("stateFieldType").createValueFromString("Open"), state);
      // Takes the bundle behind the project's assignee field and adds one user and the all-users
      // group to it as assignees.
      Entity assignees = AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true), "bundle");
      DirectedAssociationSemantics.createToMany(assignees, "individuals", user);
      DirectedAssociationSemantics.createToMany(assignees, "groups", (Entity) ServiceLocator.getBean("allUsersGroup"));
      Entity fixedIn = type("buildFieldType").getPrototype("Fixed in build");
      // Reading 'Fixed in build' requires update-project permission, which the second user lacks.
      DirectedAssociationSemantics.setToOne(fixedIn, "readPermission", PermissionImpl.UPDATE_PROJECT.get());
      Entity builds = BuildBundleImpl.constructor("Demo Builds");
      DirectedAssociationSemantics.setToOne(type("buildFieldType").getProjectCustomField(project, fixedIn), "bundle", builds);
      // Build 1.0 gets assemble date 1000, which the builds list shows as assembleDate="1000".
      BuildImpl.constructor("1.0", 1000L, builds);
      // Only creates the integer prototype Estimation; the custom-field test attaches it to DEMO
      // with PUT.
      type("integerFieldType").getPrototype("Estimation");
    });
    // Logs in after the transaction has committed, so the new user can authenticate.
    root = logIn(server, "root", "root");
    jane = logIn(server, "jane", "secret");
  }

  @Test
  public void issueLinkTypes() throws Exception {
    String path = "/rest/admin/issueLinkType";
    // Subtask is a link type present at start, directed and aggregating.
    assertTrue(body(request("GET", path, root)).contains("<issueLinkType name=\"Subtask\" outwardName=\"parent for\" inwardName=\"subtask of\" directed=\"true\" aggregation=\"true\"/>"));
    // PUT creates the type named by the last path segment; inwardName arrives URL-encoded and is
    // stored with spaces, and aggregation comes back false when not given.
    HttpURLConnection created = request("PUT", path + "/Duplicate?outwardName=duplicates&inwardName=is%20duplicated%20by&directed=true", root);
    assertEquals(201, created.getResponseCode());
    // Location holds the absolute URL of the new resource, built from the server's address.
    assertEquals(url(server, path + "/Duplicate"), created.getHeaderField("Location"));
    assertEquals("<issueLinkType name=\"Duplicate\" outwardName=\"duplicates\" inwardName=\"is duplicated by\" directed=\"true\" aggregation=\"false\"/>", element(body(request("GET", path + "/Duplicate", root))));
    // POST renames through newName and changes only the given fields: inwardName keeps its earlier
    // value while directed and outwardName change, and the old name then answers 404.
    HttpURLConnection renamed = request("POST", path + "/Duplicate?newName=Duplicates&directed=false&outwardName=copies", root);
    assertEquals(200, renamed.getResponseCode());
    assertEquals(url(server, path + "/Duplicates"), renamed.getHeaderField("Location"));
    assertEquals(404, request("GET", path + "/Duplicate", root).getResponseCode());
    assertTrue(body(request("GET", path + "/Duplicates", root)).contains("outwardName=\"copies\" inwardName=\"is duplicated by\" directed=\"false\""));
    // Deleting the renamed type answers 200, and a second GET for it then answers 404.
    assertEquals(200, request("DELETE", path + "/Duplicates", root).getResponseCode());
    assertEquals(404, request("GET", path + "/Duplicates", root).getResponseCode());
  }

  @Test
  public void issueLinkTypeErrors() throws Exception {
    String path = "/rest/admin/issueLinkType";
    // Without outwardName PUT answers 400 with a message naming the parameter.
    HttpURLConnection noOutward = request("PUT", path + "/Relates", root);
    assertEquals(400, noOutward.getResponseCode());
    assertTrue(body(noOutward).contains("Parameter 'outwardName' is required."));
    // A directed type given without inwardName is refused with 400 as well.
    assertEquals(400, request("PUT", path + "/Relates?outwardName=relates&directed=true", root).getResponseCode());
    // Creating an existing name answers 409 and names the type in the message.
    HttpURLConnection exists = request("PUT", path + "/Subtask?outwardName=x", root);
    assertEquals(409, exists.getResponseCode());
    assertTrue(body(exists).contains("Issue link type Subtask already exists."));
    assertEquals(404, request("DELETE", path + "/Relates", root).getResponseCode());
    // The second user and a request with no session are both refused with 403, for reading as well
    // as creating.
    for (String cookie : new String[]{jane, null}) {
      assertEquals(403, request("GET", path, cookie).getResponseCode());
      assertEquals(403, request("PUT", path + "/Relates?outwardName=relates", cookie).getResponseCode());
    }
  }

  @Test
  public void permissions() throws Exception {
    // The answer starts with a standalone UTF-8 XML declaration and must hold at least the
    // thirteen names below; only READ_PROJECT's title is checked exactly.
    String permissions = body(request("GET", "/rest/admin/permission", root));
    assertTrue(permissions, permissions.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><permissions>"));
    for (String name : new String[]{"ADMIN_APP", "CREATE_COMMENT", "CREATE_ISSUE", "CREATE_PROJECT", "CREATE_WATCH_FOLDER", "DELETE_ISSUE", "PRIVATE_UPDATE_ISSUE", "READ_ISSUE", "READ_PROJECT", "READ_USER", "READ_USERGROUP", "UPDATE_ISSUE", "UPDATE_PROJECT"}) {
      assertTrue(name, permissions.contains("<permission name=\"" + name + "\""));
    }
    assertTrue(permissions.contains("<permission name=\"READ_PROJECT\" title=\"Read Project\"/>"));
  }

  @Test
  public void projectAssignees() throws Exception {
    String path = "/rest/admin/project/DEMO/assignee";
    // Groups come before individuals, and each user reference carries its REST URL.
    assertEquals("<assigneeList><groups><userGroup name=\"All Users\"/></groups><individuals><user login=\"jane\" url=\"/rest/user/jane\"/></individuals></assigneeList>", element(body(request("GET", path, root))));
    assertEquals("<userGroupRefs><userGroup name=\"All Users\"/></userGroupRefs>", element(body(request("GET", path + "/group", root))));
    assertEquals("<userRefs><user login=\"jane\" url=\"/rest/user/jane\"/></userRefs>", element(body(request("GET", path + "/individual", root))));
    // An unknown project key answers 404, and no session answers 403 even for a known project.
    assertEquals(404, request("GET", "/rest/admin/project/NOPE/assignee", root).getResponseCode());
    assertEquals(403, request("GET", path, null).getResponseCode());
  }

  @Test
  public void projectBuilds() throws Exception {
    String path = "/rest/admin/project/DEMO/build";
    assertEquals("<projectBuilds><build name=\"1.0\" assembleDate=\"1000\"/></projectBuilds>", element(body(request("GET", path, root))));
    // The build name is the last path segment and assembleDate a plain number, so 1.1 is created
    // with date 2000.
    HttpURLConnection created = request("PUT", path + "/1.1?assembleDate=2000", root);
    assertEquals(201, created.getResponseCode());
    assertEquals(url(server, path + "/1.1"), created.getHeaderField("Location"));
    assertEquals("<build name=\"1.1\" assembleDate=\"2000\"/>", element(body(request("GET", path + "/1.1", root))));
    // POST renames 1.1 to 1.2 and sets a new date; the list then holds 1.0 followed by 1.2, with
    // no 1.1 left.
    assertEquals(200, request("POST", path + "/1.1?newName=1.2&assembleDate=3000", root).getResponseCode());
    assertEquals("<projectBuilds><build name=\"1.0\" assembleDate=\"1000\"/><build name=\"1.2\" assembleDate=\"3000\"/></projectBuilds>", element(body(request("GET", path, root))));
    assertEquals(200, request("DELETE", path + "/1.2", root).getResponseCode());
    // After the delete a GET for 1.2 answers 404 with a message naming the build.
    HttpURLConnection unknown = request("GET", path + "/1.2", root);
    assertEquals(404, unknown.getResponseCode());
    assertTrue(body(unknown).contains("Project build 1.2 not found."));
    // a rename alone keeps the date
    assertEquals(201, request("PUT", path + "/1.3?assembleDate=4000", root).getResponseCode());
    assertEquals(200, request("POST", path + "/1.3?newName=1.4", root).getResponseCode());
    assertEquals("<build name=\"1.4\" assembleDate=\"4000\"/>", element(body(request("GET", path + "/1.4", root))));
  }

  @Test
  public void projectBuildErrors() throws Exception {
    String path = "/rest/admin/project/DEMO/build";
    // 1.0 exists already, so PUT answers 409 even without a date.
    assertEquals(409, request("PUT", path + "/1.0", root).getResponseCode());
    assertEquals(404, request("GET", "/rest/admin/project/NOPE/build", root).getResponseCode());
    // OTHER has no fields at all, so there is no builds bundle to add to and the request answers
    // 400.
    HttpURLConnection noBuildField = request("PUT", "/rest/admin/project/OTHER/build/1.0", root);
    assertEquals(400, noBuildField.getResponseCode());
    assertTrue(body(noBuildField).contains("Project OTHER has no field with a builds bundle."));
    // jane may read the project but not update it.
    assertEquals(200, request("GET", path, jane).getResponseCode());
    // Creating or deleting a build needs more than reading the project, so both answer 403 for the
    // second user.
    assertEquals(403, request("PUT", path + "/2.0", jane).getResponseCode());
    assertEquals(403, request("DELETE", path + "/1.0", jane).getResponseCode());
  }

  @Test
  public void projectCustomFields() throws Exception {
    String path = "/rest/admin/project/DEMO/customfield";
    // Fields are listed in the order Assignee, Fixed in build, State, each with its URL, where a
    // space in the name is encoded as %20.
    assertEquals("<projectCustomFieldRefs><projectCustomField name=\"Assignee\" url=\"" + path + "/Assignee\"/><projectCustomField name=\"Fixed in build\" url=\"" + path + "/Fixed%20in%20build\"/><projectCustomField name=\"State\" url=\"" + path + "/State\"/></projectCustomFieldRefs>", element(body(request("GET", path, root))));
    assertEquals("<projectCustomField name=\"State\" type=\"state[1]\" emptyText=\"No state\" canBeEmpty=\"false\" bundle=\"States\"/>", element(body(request("GET", path + "/State", root))));
    // PUT attaches the Estimation prototype with the given empty text; an integer field has no
    // bundle attribute and may be empty.
    HttpURLConnection created = request("PUT", path + "/Estimation?emptyFieldText=Unknown", root);
    assertEquals(201, created.getResponseCode());
    assertEquals(url(server, path + "/Estimation"), created.getHeaderField("Location"));
    assertEquals("<projectCustomField name=\"Estimation\" type=\"integer\" emptyText=\"Unknown\" canBeEmpty=\"true\"/>", element(body(request("GET", path + "/Estimation", root))));
    // POST changes only the empty text, from Unknown to None.
    assertEquals(200, request("POST", path + "/Estimation?emptyFieldText=None", root).getResponseCode());
    assertTrue(body(request("GET", path + "/Estimation", root)).contains("emptyText=\"None\""));
    assertEquals(200, request("DELETE", path + "/Estimation", root).getResponseCode());
    assertEquals(404, request("GET", path + "/Estimation", root).getResponseCode());
    // Deleting State is refused with 412 because an issue holds a value, the reason arriving in
    // the ETag header; State then still answers 200.
    HttpURLConnection used = request("DELETE", path + "/State", root);
    assertEquals(412, used.getResponseCode());
    assertEquals("\"Custom field has usages. Can't delete it\"", used.getHeaderField("ETag"));
    assertEquals(200, request("GET", path + "/State", root).getResponseCode());
  }

  @Test
  public void projectCustomFieldErrors() throws Exception {
    String path = "/rest/admin/project/DEMO/customfield";
    // A name with no prototype answers 404, while one already attached answers 409.
    HttpURLConnection noPrototype = request("PUT", path + "/Nope", root);
    assertEquals(404, noPrototype.getResponseCode());
    assertTrue(body(noPrototype).contains("Custom field Nope not found."));
    assertEquals(409, request("PUT", path + "/State", root).getResponseCode());
    assertEquals(404, request("GET", path + "/Nope", root).getResponseCode());
    // "Fixed in build" is readable only by who may update the project.
    String forJane = body(request("GET", path, jane));
    // The list for the second user omits the field it may not read instead of failing, while a
    // direct GET for that field answers 403.
    assertTrue(forJane.contains("name=\"State\"") && !(forJane.contains("Fixed in build")));
    assertEquals(403, request("GET", path + "/Fixed%20in%20build", jane).getResponseCode());
    // Attaching a field needs more than reading the project, so the second user gets 403.
    assertEquals(403, request("PUT", path + "/Estimation", jane).getResponseCode());
    assertEquals(403, request("GET", path, null).getResponseCode());
  }

  /**
   * The answer without the XML declaration.
   */
  private static String element(String xml) {
    // Keeps what follows the first '?>', so '<?xml version="1.0"?><a/>' becomes '<a/>'.
    return xml.substring(xml.indexOf("?>") + 2);
  }

  private static HttpURLConnection request(String method, String path, String cookie) throws Exception {
    return xmlRequest(server, method, path, cookie);
  }
}
