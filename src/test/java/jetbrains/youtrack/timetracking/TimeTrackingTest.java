/*
 * Tests period custom fields and time tracking in the running program, through pages, page events
 * and direct entity changes. Each test builds its projects, fields, settings and issues inside
 * _Txn blocks and reads them back in later blocks, so every change is committed before the
 * program's reactions to it are checked. Entities made inside lambdas are handed out through
 * arrays, because a lambda may only capture effectively final locals. The period numbers assume
 * the work time settings of an 8-hour day and a 5-day week; the last test changes them and puts
 * them back.
 */
package jetbrains.youtrack.timetracking;

import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.PeriodParseException;
import jetbrains.youtrack.timetracking.ui.Misc;

import org.junit.Test;

/**
 * Period fields, spent time kept in step with subtasks and work items, and the setup helpers, in the
 * started program.
 */
public class TimeTrackingTest extends ProgramTestBase {
  /**
   * Names of events and parameters on the settings page all carry this prefix, as the component
   * path of that page.
   */
  private static final String PAGE = "SmartAdmin.TimeTrackingSettings";
  private static final String DIALOG_NAME = PAGE + ".cfd-name";

  @Test
  public void periodEditorShowsSavesAndRefusesPeriods() throws Exception {
    // Slot 0 holds the period field and slot 1 the issue that the editor page is opened for.
    final Entity[] data = new Entity[2];
    _Txn.run(() -> {
      data[0] = field(project("Alpha", "A"), "Spent time", "periodFieldType");
      data[1] = issue(AssociationSemantics.getToOne(data[0], "project"), "tracked");
      set(data[1], "Spent time", 150);
    });
    // The page address names the issue and the field by their ids, and the page is opened as root.
    PageWindow editor = new PageWindow(server, "/PeriodEditor?issue=" + data[1].toIdString() + "&cf=" + data[0].toIdString(), logIn(server, "root", "root"));
    // 150 minutes are shown as 2h 30m, in the field's title.
    assertTrue(editor.getHtml(), editor.getHtml().contains("title=\"Spent time: 2h 30m\"") && editor.getHtml().contains("cf-input-container"));
    String created = editor.event("PeriodEditor.contentInlineEditor:createeditor");
    assertTrue(created, created.contains("setEditor(") && created.contains("2h 30m"));
    // A valid period is accepted, and the reply submits the form; 1d 1h is 8 × 60 + 60 = 540
    // minutes, the value checked below.
    assertTrue(editor.event("PeriodEditor:methodCall_submit", "id_PeriodEditor-value", "1d 1h").contains(").submit();"));
    // A value that is not a period comes back highlighted with a message, and the stored value
    // stays 540.
    String refused = editor.event("PeriodEditor:methodCall_submit", "id_PeriodEditor-value", "soon");
    assertTrue(refused, refused.contains("highlight") && refused.contains("is not a period"));
    _Txn.run(() -> {
      assertEquals(540, get(data[1], "Spent time"));
      // The field's prototype is switched to an integer type while the editor page is still open,
      // so the next submit finds that the type has changed.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(data[0], "prototype"), "fieldType", "integer", String.class);
    });
    // The editor shows why a field whose type has changed meanwhile keeps its value.
    assertTrue(editor.event("PeriodEditor:methodCall_submit", "id_PeriodEditor-value", "2h").contains("Type of custom field <b>Spent time</b> has been changed."));
  }

  @Test
  public void subtaskLinksAndWorkItemsKeepSpentTimeAndEstimateInStepAndEnablingRebuildsSpentTime() throws Exception {
    // Slot 0 holds the settings, 1 the parent, 2 the subtask and 3 a work item of the parent.
    final Entity[] data = new Entity[4];
    _Txn.run(() -> {
      Entity project = project("Beta", "B");
      // The settings get both period fields but are left disabled.
      data[0] = settings(project, field(project, "Spent time", "periodFieldType"), field(project, "Estimate", "periodFieldType"));
      data[1] = issue(project, "parent");
      data[2] = issue(project, "subtask");
      // Spent time is off yet: the item changes nothing, the wrong value stays until it is enabled.
      IssueWorkItemImpl.constructor(data[2], UserImpl.findByLogin("root"), 1L, 45);
      set(data[2], "Spent time", 999);
    });
    // Enabling spent time starts jobs that rebuild the values, so the test waits for them before
    // it reads.
    _Txn.run(() -> PrimitiveAssociationSemantics.set(data[0], "enabled", true, Boolean.class));
    waitForJobs();
    _Txn.run(() -> {
      // The subtask's value is rebuilt from its single 45-minute work item, and the 999 set by
      // hand is replaced.
      assertEquals(45, get(data[2], "Spent time"));
      // The parent is not linked yet, so it counts nothing.
      assertEquals(0, get(data[1], "Spent time"));
      set(data[2], "Estimate", 120);
    });
    // The link is made in a transaction of its own, so the parent is updated when that transaction
    // commits.
    _Txn.run(() -> link(data[1], data[2], true));
    _Txn.run(() -> {
      // Once linked, the parent takes on the subtask's 45 minutes and its 120-minute estimate.
      assertEquals(45, get(data[1], "Spent time"));
      assertEquals(120, get(data[1], "Estimate"));
      data[3] = IssueWorkItemImpl.constructor(data[1], UserImpl.findByLogin("root"), 2L, 30);
    });
    // The parent's own 30-minute item adds to the subtask's time: 45 + 30 = 75.
    _Txn.run(() -> assertEquals(75, get(data[1], "Spent time")));
    // Removing the item takes its 30 minutes off again, and unlinking then takes off the subtask's
    // 45 and 120, which leaves 0 in both fields.
    _Txn.run(() -> EntityOperations.remove(data[3]));
    _Txn.run(() -> link(data[1], data[2], false));
    _Txn.run(() -> {
      assertEquals(0, get(data[1], "Spent time"));
      assertEquals(0, get(data[1], "Estimate"));
    });
  }

  /**
   * The test fails if it runs longer than 20 seconds; the parent loop built below is the case
   * under test.
   */
  @Test(timeout = 20000)
  public void aSubtaskOfAnIssueUnderAParentLoopIsCounted() throws Exception {
    final Entity[] data = new Entity[4];
    _Txn.run(() -> {
      Entity project = project("Epsilon", "E");
      // Only spent time is tracked here (no estimate field), and it is enabled as soon as the
      // settings are made.
      PrimitiveAssociationSemantics.set(settings(project, field(project, "Spent time", "periodFieldType"), null), "enabled", true, Boolean.class);
      for (int i = 0; i < data.length; i++) {
        data[i] = issue(project, "issue " + i);
      }
    });
    waitForJobs();
    // Issue 3 holds 20 minutes before it is linked anywhere.
    _Txn.run(() -> {
      set(data[3], "Spent time", 20);
      // issues 0 and 1 are each other's parent, issue 2 lies under them
      link(data[0], data[1], true);
      link(data[1], data[0], true);
      link(data[0], data[2], true);
    });
    // Issue 2, which has the looping issues 0 and 1 above it, gets issue 3 as a subtask in a
    // separate transaction.
    _Txn.run(() -> link(data[2], data[3], true));
    // Issue 2 counts its new subtask's 20 minutes.
    _Txn.run(() -> assertEquals(20, get(data[2], "Spent time")));
  }

  @Test
  public void createFieldOfTheSettingsPageAttachesANewPeriodFieldAsTheEstimate() throws Exception {
    // The project is returned from the transaction so that its id can build the page address.
    final Entity project = _Txn.eval(() -> {
      InitialData.createUser("jane", "secret", "Jane Doe", null);
      return project("Gamma", "G");
    });
    String path = "/TimeTrackingSettings?project=" + project.toIdString();
    // The user made just before is not root, and the settings page refuses them with 403.
    assertEquals(403, request(server, "GET", path, logIn(server, "jane", "secret")).getResponseCode());
    PageWindow page = new PageWindow(server, path, logIn(server, "root", "root"));
    // Clicking to create an estimate opens the dialog for a new period field.
    assertTrue(page.event(PAGE + ".createEstimate:click").contains("Create period field"));
    // A name that a field already has is refused, as is an empty one; only "Effort" goes through.
    assertTrue(page.event(PAGE + ".cfd.ok:click", DIALOG_NAME, "State").contains("already exists"));
    assertTrue(page.event(PAGE + ".cfd.ok:click", DIALOG_NAME, "").contains("is required"));
    page.event(PAGE + ".cfd.ok:click", DIALOG_NAME, "Effort");
    _Txn.run(() -> {
      // The new field is reached through the project's settings, where it has become the estimate.
      Entity estimate = AssociationSemantics.getToOne(AssociationSemantics.getToOne(project, "timeTrackingSettings"), "estimate");
      Entity prototype = AssociationSemantics.getToOne(estimate, "prototype");
      assertEquals("Effort", PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
      assertEquals(type("periodFieldType"), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype));
      assertEquals(project, AssociationSemantics.getToOne(estimate, "project"));
    });
  }

  @Test
  public void enablingWithAnIntegerEstimateConvertsItAsTheProblemsDialogOffers() throws Exception {
    // Slot 0 holds the settings, 1 the integer estimate field and 2 an issue with an estimate of
    // 90.
    final Entity[] data = new Entity[3];
    _Txn.run(() -> {
      Entity project = project("Delta", "D");
      data[1] = field(project, "Estimate", "integerFieldType");
      // The settings have no spent time field, and the estimate they get is an integer field.
      data[0] = settings(project, null, data[1]);
      data[2] = issue(project, "estimated");
      set(data[2], "Estimate", 90);
    });
    PageWindow page = new PageWindow(server, "/TimeTrackingSettings?project=" + AssociationSemantics.getToOne(data[0], "project").toIdString(), logIn(server, "root", "root"));
    // Enabling with an integer estimate does not take effect at once; the reply lists the problem,
    // and converting the field to a period field is offered as a way to solve it.
    assertTrue(page.event(PAGE + ".enabled:change", "id_" + PAGE + "-enabled", "true").contains("Convert Estimate to a period field"));
    // The first solution of the first problem is picked and confirmed; the conversion runs as
    // jobs, which the test waits for.
    page.event(PAGE + ".fdpd.ok:click", PAGE + ".fdpd.problem_0-solution", "0");
    waitForJobs();
    _Txn.run(() -> {
      Entity estimate = AssociationSemantics.getToOne(data[0], "estimate");
      assertTrue(PrimitiveAssociationSemantics.get(data[0], "enabled", Boolean.class, null));
      // The prototype named "Estimate" now has the period type and is still the one the estimate
      // field uses, so the field was converted rather than replaced.
      assertEquals(type("periodFieldType"), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(CustomFieldPrototypeImpl.findPrototype("Estimate"), "CustomFieldPrototype")).getType(CustomFieldPrototypeImpl.findPrototype("Estimate")));
      assertEquals(CustomFieldPrototypeImpl.findPrototype("Estimate"), AssociationSemantics.getToOne(estimate, "prototype"));
      // The stored 90 now reads as minutes: 60 + 30 gives "1h 30m".
      assertEquals("1h 30m", type("periodFieldType").getFieldWrapper(data[2], estimate).getPresentation());
    });
  }

  @Test
  public void periodsAreReadAndWrittenByTheWorkTimeSettings() {
    final PeriodFieldType period = (PeriodFieldType) type("periodFieldType");
    _Txn.run(() -> {
      try {
        // With an 8-hour day and a 5-day week: 1w = 2400, 2d = 960, 3h = 180, and with 30 more
        // that makes 3570 minutes. Case and spacing don't matter, and blank input gives null.
        assertEquals(3570, (int) period.parse("1w 2d 3h 30m"));
        assertEquals(3570, (int) period.parse(" 1W2d 3H 30m "));
        assertEquals(600, (int) period.parse("10h"));
        assertNull(period.parse("  "));
      } catch (PeriodParseException e) {
        throw new AssertionError(e);
      }
      // Each of these inputs must be refused with a tip that quotes it: a bare number, units out
      // of order, an unknown unit, a repeated unit, and 123456m.
      for (String wrong : new String[]{"5", "2d 1w", "3x", "1h 1h", "123456m"}) {
        try {
          period.parse(wrong);
          throw new AssertionError(wrong);
        } catch (PeriodParseException e) {
          assertTrue(e.getTip(), e.getTip().contains("\"" + wrong + "\" is not a period"));
        }
      }
      // Formatting goes the other way, folding minutes into the largest units: 600 minutes = 10h =
      // 1d 2h, and zero still prints as 0m.
      assertEquals("1w 2d 3h 30m", period.format(3570));
      assertEquals("1d 2h", period.format(600));
      assertEquals("0m", period.format(0));
      // The work item text spells the units out; 2401 minutes are one 2400-minute week and 1
      // minute.
      assertEquals("1 week 1 minute", Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(2401)));
      // Another working day: a day is 6 hours, a week 6 days.
      Entity workTime = (Entity) ServiceLocator.getBean("workTimeSettings");
      PrimitiveAssociationSemantics.set(workTime, "hoursADay", 6, Integer.class);
      PrimitiveAssociationSemantics.set(workTime, "daysAWeek", 6, Integer.class);
      // With 6-hour days and 6-day weeks, a week is 36 hours, so 38 hours are 1w 2h.
      assertEquals("1w 2h", period.format(38 * 60));
      // These two lines restore the 8-hour day and 5-day week that the other numbers in these
      // tests assume.
      PrimitiveAssociationSemantics.set(workTime, "hoursADay", 8, Integer.class);
      PrimitiveAssociationSemantics.set(workTime, "daysAWeek", 5, Integer.class);
    });
  }

  /**
   * Creates time tracking settings owned by the project; either field may be null, and the
   * settings start disabled.
   */
  private static Entity settings(Entity project, Entity timeSpent, Entity estimate) {
    Entity settings = newEntity("TimeTrackingSettings");
    AggregationAssociationSemantics.setOneToOne(project, "timeTrackingSettings", "project", settings);
    DirectedAssociationSemantics.setToOne(settings, "timeSpent", timeSpent);
    DirectedAssociationSemantics.setToOne(settings, "estimate", estimate);
    return settings;
  }

  /**
   * Adds or removes the subtask link on both issues: the parent's outward link and the subtask's
   * inward link are both written, so that both ends agree.
   */
  private static void link(Entity parent, Entity subtask, boolean add) {
    Entity prototype = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
    String out = new DirectedLink(prototype, LinkDirection.OUTWARD).getLinkName();
    String in = new DirectedLink(prototype, LinkDirection.INWARD).getLinkName();
    if (add) {
      DirectedAssociationSemantics.createToMany(parent, out, subtask);
      DirectedAssociationSemantics.createToMany(subtask, in, parent);
    } else {
      DirectedAssociationSemantics.removeToMany(parent, out, subtask);
      DirectedAssociationSemantics.removeToMany(subtask, in, parent);
    }
  }
}
