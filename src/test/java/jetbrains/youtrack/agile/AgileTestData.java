package jetbrains.youtrack.agile;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkDirection;

import org.eclipse.jetty.server.Server;

/**
 * The program started on a board: project "AL" with the fields State, Assignee, "Fix versions"
 * (Sprint 1 and Sprint 2) and "Estimation" (a period); the board with Sprint 1 (from three days ago
 * to in four days) and the backlog "project: AL #Unresolved"; the issues AL-1 "Login page" (a
 * swimlane) with its subtasks AL-2 "Form" (Open, 3h, jane) and AL-3 "Validation" (In Progress,
 * 2h), AL-4 "Logo" (Fixed, 1h) of Sprint 1, AL-5 "Search" (Open, 5h) out of the sprint. Project "BE" has no board. Users root and
 * jane (password "secret").
 */
public class AgileTestData {
  public static final long DAY = 24 * 60 * 60 * 1000L;
  public static Server server;
  public static Entity project;
  public static Entity agile;
  public static Entity sprint;
  public static Entity sprint2;

  public static Server start() throws Exception {
    server = YouTrackInit.start(0, Files.createTempDirectory("store").toFile());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        create();
      }
    });
    return server;
  }

  public static void create() {
    TransientSessionImpl session = (TransientSessionImpl) DnqUtils.getCurrentTransientSession();
    Entity jane = InitialData.createUser("jane", "secret", "Jane Doe", null);
    project = project("Alpha", "AL");
    project("Beta", "BE");
    Entity stateField = type("stateFieldType").getProjectCustomField(project, type("stateFieldType").getPrototype("State"));
    ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true);
    Entity versionField = type("versionFieldType").getProjectCustomField(project, type("versionFieldType").getPrototype("Fix versions"));
    Entity versions = session.newEntity("FieldBundle");
    PrimitiveAssociationSemantics.set(versions, "name", "Versions", String.class);
    Entity version1 = FieldImpl.constructor("Sprint 1", versions);
    Entity version2 = FieldImpl.constructor("Sprint 2", versions);
    PrimitiveAssociationSemantics.set(version2, "releaseDate", System.currentTimeMillis() + 30 * DAY, Long.class);
    DirectedAssociationSemantics.setToOne(versionField, "bundle", versions);
    PrimitiveAssociationSemantics.set(versionField, "nullValueText", "Unscheduled", String.class);
    PrimitiveAssociationSemantics.set(versionField, "canBeEmpty", true, Boolean.class);
    Entity estimation = type("periodFieldType").getProjectCustomField(project, type("periodFieldType").getPrototype("Estimation"));
    PrimitiveAssociationSemantics.set(estimation, "canBeEmpty", true, Boolean.class);
    agile = AgileImpl.constructor(project, stateField, versionField);
    DirectedAssociationSemantics.setToOne(agile, "timeField", estimation);
    Entity searchRequest = session.newEntity("SearchRequest");
    DirectedAssociationSemantics.setToOne(searchRequest, "owner", UserImpl.findByLogin("root"));
    Entity backlog = session.newEntity("SavedQuery");
    PrimitiveAssociationSemantics.set(backlog, "name", "Alpha backlog", String.class);
    PrimitiveAssociationSemantics.set(backlog, "query", "project: AL #Unresolved", String.class);
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", backlog);
    DirectedAssociationSemantics.setToOne(agile, "backlog", backlog);
    sprint = SprintImpl.constructor(agile, version1);
    PrimitiveAssociationSemantics.set(sprint, "start", System.currentTimeMillis() - 3 * DAY, Long.class);
    PrimitiveAssociationSemantics.set(sprint, "finish", System.currentTimeMillis() + 4 * DAY, Long.class);
    sprint2 = SprintImpl.constructor(agile, version2);
    Entity login = issue("Login page", version1, "Open", null, null);
    link(login, issue("Form", version1, "Open", 180, jane));
    link(login, issue("Validation", version1, "In Progress", 120, null));
    issue("Logo", version1, "Fixed", 60, null);
    issue("Search", null, "Open", 300, null);
  }

  private static Entity project(String name, String shortName) {
    Entity project = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    return project;
  }

  private static Entity issue(String summary, Entity version, String state, Integer estimation, Entity assignee) {
    Entity issue = IssueImpl.constructor(UserImpl.findByLogin("root"), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    PrimitiveAssociationSemantics.set(issue, "created", System.currentTimeMillis() - 10 * DAY, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", System.currentTimeMillis() - 10 * DAY, Long.class);
    set(issue, "Fix versions", version);
    set(issue, "State", type("stateFieldType").createValueFromString(state));
    set(issue, "Estimation", estimation);
    set(issue, "Assignee", assignee);
    return issue;
  }

  public static void set(Entity issue, String field, Object value) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(field);
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
  }

  private static void link(Entity parent, Entity subtask) {
    Entity subtaskType = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
    IssueLinkPrototypeImpl links = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtaskType, "IssueLinkPrototype");
    DirectedAssociationSemantics.createToMany(parent, links.getDirectedLink(LinkDirection.OUTWARD, subtaskType).getLinkName(), subtask);
    DirectedAssociationSemantics.createToMany(subtask, links.getDirectedLink(LinkDirection.INWARD, subtaskType).getLinkName(), parent);
  }

  public static CustomFieldType type(String bean) {
    return (CustomFieldType) ServiceLocator.getBean(bean);
  }

  public static String logIn(String login, String password) throws Exception {
    String cookie = request("POST", "/rest/user/login?login=" + login + "&password=" + password, null, null).getHeaderField("Set-Cookie");
    return cookie.substring(0, cookie.indexOf(';'));
  }

  public static HttpURLConnection request(String method, String path, String cookie, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + YouTrackInit.getPort(server) + path).openConnection();
    connection.setRequestMethod(method);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json");
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    return connection;
  }

  public static String body(HttpURLConnection connection) throws Exception {
    try (InputStream in = (connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())) {
      return (in == null ?
        "" :
        new String(in.readAllBytes(), StandardCharsets.UTF_8)
      );
    }
  }
}
