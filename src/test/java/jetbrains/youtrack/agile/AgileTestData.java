/*
 * Builds a small agile-board fixture and keeps the project, the board and both sprints in static
 * fields for tests to read. create() must run first and in its order: the project is stored before
 * any issue is made, because issue() reads the static project. The fields and the version bundle
 * come before the board, and the board comes before its sprints. Issues come last, with subtask
 * links added through link().
 */
package jetbrains.youtrack.agile;

import static jetbrains.charisma.main.ProgramTestBase.field;
import static jetbrains.charisma.main.ProgramTestBase.newEntity;
import static jetbrains.charisma.main.ProgramTestBase.project;
import static jetbrains.charisma.main.ProgramTestBase.root;
import static jetbrains.charisma.main.ProgramTestBase.set;
import static jetbrains.charisma.main.ProgramTestBase.type;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkDirection;

/**
 * A board: project "AL" with the fields State, Assignee, "Fix versions"
 * (Sprint 1 and Sprint 2) and "Estimation" (a period); the board with Sprint 1 (from three days ago
 * to in four days) and the backlog "project: AL #Unresolved"; the issues AL-1 "Login page" (a
 * swimlane) with its subtasks AL-2 "Form" (Open, 3h, jane) and AL-3 "Validation" (In Progress,
 * 2h), AL-4 "Logo" (Fixed, 1h) of Sprint 1, AL-5 "Search" (Open, 5h) out of the sprint. Project "BE" has no board. Users root and
 * jane (password "secret").
 */
public class AgileTestData {
  /**
   * One day in milliseconds: 24*60*60 is the int 86,400, and *1000L makes 86,400,000 a long; it
   * offsets timestamps from the current time.
   */
  public static final long DAY = 24 * 60 * 60 * 1000L;
  /**
   * Assigned by create() and read by issue(), so issue() works only after create() has set it.
   */
  public static Entity project;
  public static Entity agile;
  public static Entity sprint;
  public static Entity sprint2;

  public static void create() {
    Entity jane = InitialData.createUser("jane", "secret", "Jane Doe", null);
    project = project("Alpha", "AL");
    // Only created; the returned entity is not kept.
    project("Beta", "BE");
    Entity stateField = field(project, "State", "stateFieldType");
    ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true);
    Entity versionField = field(project, "Fix versions", "versionFieldType");
    Entity versions = newEntity("FieldBundle");
    PrimitiveAssociationSemantics.set(versions, "name", "Versions", String.class);
    Entity version1 = FieldImpl.constructor("Sprint 1", versions);
    Entity version2 = FieldImpl.constructor("Sprint 2", versions);
    // Only Sprint 2 gets a release date, 30 days from now.
    PrimitiveAssociationSemantics.set(version2, "releaseDate", System.currentTimeMillis() + 30 * DAY, Long.class);
    DirectedAssociationSemantics.setToOne(versionField, "bundle", versions);
    PrimitiveAssociationSemantics.set(versionField, "nullValueText", "Unscheduled", String.class);
    // The field may be empty, shown as "Unscheduled"; AL-5 ("Search") is given a null version.
    PrimitiveAssociationSemantics.set(versionField, "canBeEmpty", true, Boolean.class);
    Entity estimation = field(project, "Estimation", "periodFieldType");
    // Estimation may be empty because AL-1 ("Login page") gets a null estimation.
    PrimitiveAssociationSemantics.set(estimation, "canBeEmpty", true, Boolean.class);
    agile = AgileImpl.constructor(project, stateField, versionField);
    DirectedAssociationSemantics.setToOne(agile, "timeField", estimation);
    // The backlog query is stored in a search request that root owns, and the board points at it.
    Entity searchRequest = newEntity("SearchRequest");
    DirectedAssociationSemantics.setToOne(searchRequest, "owner", root());
    Entity backlog = newEntity("SavedQuery");
    PrimitiveAssociationSemantics.set(backlog, "name", "Alpha backlog", String.class);
    PrimitiveAssociationSemantics.set(backlog, "query", "project: AL #Unresolved", String.class);
    // The saved query is aggregated under the search request: the parent side is "savedQueries"
    // and the back link is "searchRequest".
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", backlog);
    DirectedAssociationSemantics.setToOne(agile, "backlog", backlog);
    sprint = SprintImpl.constructor(agile, version1);
    // The dates are relative to now, so the sprint is running at any time the test runs: it
    // started three days ago and ends in four.
    PrimitiveAssociationSemantics.set(sprint, "start", System.currentTimeMillis() - 3 * DAY, Long.class);
    PrimitiveAssociationSemantics.set(sprint, "finish", System.currentTimeMillis() + 4 * DAY, Long.class);
    // Sprint 2 is given no start or finish.
    sprint2 = SprintImpl.constructor(agile, version2);
    // The issues get ids in creation order, AL-1 to AL-5. The class comment reads 180 as 3h, so
    // estimations are in minutes.
    Entity login = issue("Login page", version1, "Open", null, null);
    link(login, issue("Form", version1, "Open", 180, jane));
    link(login, issue("Validation", version1, "In Progress", 120, null));
    issue("Logo", version1, "Fixed", 60, null);
    issue("Search", null, "Open", 300, null);
  }

  /**
   * Each issue is reported by root in the static project and is dated 10 days back, both created
   * and updated.
   */
  private static Entity issue(String summary, Entity version, String state, Integer estimation, Entity assignee) {
    Entity issue = IssueImpl.constructor(root(), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    PrimitiveAssociationSemantics.set(issue, "created", System.currentTimeMillis() - 10 * DAY, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", System.currentTimeMillis() - 10 * DAY, Long.class);
    set(issue, "Fix versions", version);
    set(issue, "State", type("stateFieldType").createValueFromString(state));
    set(issue, "Estimation", estimation);
    set(issue, "Assignee", assignee);
    return issue;
  }

  /**
   * Writes both sides of a subtask link: the outward name from the parent and the inward name from
   * the subtask. Both names come from the prototype of the subtask link type.
   */
  private static void link(Entity parent, Entity subtask) {
    Entity subtaskType = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
    IssueLinkPrototypeImpl links = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtaskType, "IssueLinkPrototype");
    DirectedAssociationSemantics.createToMany(parent, links.getDirectedLink(LinkDirection.OUTWARD, subtaskType).getLinkName(), subtask);
    DirectedAssociationSemantics.createToMany(subtask, links.getDirectedLink(LinkDirection.INWARD, subtaskType).getLinkName(), parent);
  }
}
