/*
 * Drives the custom-field admin pages over HTTP through `PageWindow`. Each test builds entities in
 * a transaction, opens a page logged in as root and fires UI events with form parameters, then
 * checks the returned HTML and, in a new transaction, the stored entities. Two pages are also
 * checked to answer 403 to an ordinary user. Work a page hands to background jobs is awaited with
 * `waitForJobs` before checking. Entities made in setup are passed out through final arrays, since
 * lambdas capture only effectively final locals, and event names are built from the `MASTER`,
 * `LIST` and `TAB` component ids.
 */
package jetbrains.charisma.customfields;

import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Test;

/**
 * The custom-field admin pages as root uses them: the prototype editor, the state bundles, the
 * wizard's state-bundle step, the bundle editors with their dialogs, the custom fields list and a
 * project's fields tab.
 */
public class CustomFieldPagesTest extends ProgramTestBase {
  /**
   * The component ids of the prototype editor, the fields list and the project tab, used as
   * prefixes of event names and input ids.
   */
  private static final String MASTER = "SmartAdmin.CustomFieldPrototypeMaster";
  private static final String LIST = "SmartAdmin.CustomFieldsList";
  private static final String TAB = "SmartAdmin.ProjectCustomFieldList";

  @Test
  public void theEditorSavesTheFieldAndConvertsItsTypeWithTheEditsAndOnlyForThoseWhoMay() throws Exception {
    // Slot 0 holds the Estimate field's prototype and slot 1 an issue whose Estimate 2.6 is
    // checked after conversion.
    final Entity[] data = new Entity[2];
    _Txn.run(() -> {
      InitialData.createUser("jane", "secret", "Jane Doe", null);
      Entity project = project("Beta", "B");
      data[0] = AssociationSemantics.getToOne(field(project, "Estimate", "floatFieldType"), "prototype");
      data[1] = issue(project, "long");
      set(data[1], "Estimate", 2.6f);
    });
    String path = "/CustomFieldPrototypeMaster?prototype=" + data[0].toIdString();
    // A user who is not root is refused the editor page outright.
    assertEquals(403, request(server, "GET", path, logIn(server, "jane", "secret")).getResponseCode());
    PageWindow page = new PageWindow(server, path, logIn(server, "root", "root"));
    assertTrue(page.getHtml(), page.getHtml().contains("value=\"Estimate\"") && page.getHtml().contains("<option value=\"integer\">"));
    // Renaming to "State", a name already taken, is refused before any type change.
    assertTrue(save(page, "State", "float").contains("Field name should be unique"));
    // A valid save with a new type only announces the conversion; the convert click then starts it
    // as a job, which `waitForJobs` lets finish.
    assertTrue(save(page, "Effort", "integer").contains("The field type will be converted."));
    page.event(MASTER + ".convert:click");
    waitForJobs();
    _Txn.run(() -> {
      Entity converted = CustomFieldPrototypeImpl.findPrototype("Effort");
      CustomFieldPrototypeImpl prototypes = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(converted, "CustomFieldPrototype");
      // The conversion yields a new prototype and removes the old one, so it is looked up again by
      // its new name "Effort".
      assertTrue(EntityOperations.isRemoved(data[0]));
      assertEquals(type("integerFieldType"), prototypes.getType(converted));
      // These values are the ones `save` posts: aliases "eff", visible false, auto-attached true,
      // private true.
      assertEquals("eff", PrimitiveAssociationSemantics.get(converted, "aliases", String.class, null));
      assertFalse(PrimitiveAssociationSemantics.get(converted, "defaultVisibility", Boolean.class, null));
      assertTrue(PrimitiveAssociationSemantics.get(converted, "autoAttached", Boolean.class, null));
      assertTrue(prototypes.isPrivate(converted));
      // The issue's float 2.6 reads back as the integer 3, so the value is rounded during
      // conversion, not truncated.
      assertEquals(3, get(data[1], "Effort"));
    });
  }

  @Test
  public void theStateBundlesPageCreatesABundleAndTheWizardStepOffersTheBundles() throws Exception {
    PageWindow bundles = new PageWindow(server, "/StatesBundles", logIn(server, "root", "root"));
    // The existing States bundle shows 6 values; `createNew` adds another bundle named "States"
    // with 0 values.
    assertTrue(bundles.getHtml(), bundles.getHtml().contains(">States</a></td><td>6</td>"));
    String answer = bundles.event("SmartAdmin.StatesBundles.BundlesTab.createNew:click");
    assertTrue(answer, answer.contains(">States</a></td><td>0</td>"));
    // The wizard step reuses the admin session's cookie, so it runs as root too.
    PageWindow step = new PageWindow(server, "/SelectStateBundleStepContainer", bundles.getCookie());
    assertTrue(step.getHtml(), step.getHtml().contains("/>States</label>"));
    // Creating a bundle from the step takes its name from the input and returns it already
    // checked; the answer is escaped, hence the backslashes.
    answer = step.event("SelectStateBundleStepContainer.SelectBundleStep.createBundle:click", "id_SelectStateBundleStepContainer.SelectBundleStep-name", "Support states");
    assertTrue(answer, answer.contains("checked=\\\"checked\\\"/>Support states</label>"));
    // Three bundles now exist: the two "States" bundles and "Support states".
    assertEquals(Arrays.asList("States", "States", "Support states"), _Txn.eval(() -> names(QueryOperations.queryGetAll("StatesBundle"))));
  }

  @Test
  public void theEnumEditorAddsEditsCopiesAndMergesValues() throws Exception {
    // Slot 0 is the edited bundle "Sizes", slot 1 "Shirt sizes" (the copy and merge source and
    // target), and slot 2 a field bound to Sizes.
    final Entity[] data = new Entity[3];
    _Txn.run(() -> {
      data[0] = EnumFieldsBundleImpl.constructor("Sizes");
      FieldImpl.constructor("S", data[0]);
      data[1] = EnumFieldsBundleImpl.constructor("Shirt sizes");
      FieldImpl.constructor("XL", data[1]);
      data[2] = field(project("Gamma", "G"), "Size", "enumFieldType");
      DirectedAssociationSemantics.setToOne(data[2], "bundle", data[0]);
    });
    PageWindow page = new PageWindow(server, "/EnumContent?bundle=" + data[0].toIdString(), logIn(server, "root", "root"));
    assertTrue(page.getHtml(), page.getHtml().contains(">S</span></a>") && page.getHtml().contains("Copy values from another bundle"));
    assertTrue(page.event("EnumContent.ev.addValue2:click").contains("New value"));
    assertTrue(page.event("EnumContent.editDialog.ok:click", "id_EnumContent.editDialog-name", "M", "id_EnumContent.editDialog-description", "medium").contains(">M</span></a>"));
    page.event("EnumContent.ev.addValue2:click");
    // A second new value with an empty name is refused by the name check.
    String refused = page.event("EnumContent.editDialog.ok:click", "id_EnumContent.editDialog-name", "", "id_EnumContent.editDialog-description", "");
    assertTrue(refused, refused.contains("of Field is required"));
    // The first element is "S", which the next events open in the edit dialog and rename to
    // "Small".
    String value = _Txn.eval(() -> QueryOperations.getFirst(elements(data[0])).toIdString());
    page.event("EnumContent.ev.editValue:click", "p0", value);
    page.event("EnumContent.editDialog.ok:click", "id_EnumContent.editDialog-name", "Small", "id_EnumContent.editDialog-description", "");
    page.event("EnumContent.ev.copyValuesFromBundle2:click");
    // Copying from "Shirt sizes" appends its XL to this bundle, leaving the list as Small, M, XL.
    assertTrue(page.event("EnumContent.selectBundle.ok:click", "id_EnumContent.selectBundle-bundle", data[1].toIdString()).contains(">XL</span></a>"));
    assertEquals(Arrays.asList("Small", "M", "XL"), _Txn.eval(() -> names(elements(data[0]))));
    // Merging into "Shirt sizes" removes this bundle. The target lists its own XL first, then the
    // merged values, and the field bound to Sizes moves to the target.
    page.event("EnumContent.ev.merge2:click");
    page.event("EnumContent.selectBundle.ok:click", "id_EnumContent.selectBundle-bundle", data[1].toIdString());
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[0]));
      assertEquals(Arrays.asList("XL", "Small", "M"), names(elements(data[1])));
      assertEquals(data[1], AssociationSemantics.getToOne(data[2], "bundle"));
    });
  }

  /**
   * An unused value goes at once; a used one only through the problems dialog, where Ok wants a
   * choice, runs it and shows the values again, and Cancel changes nothing.
   */
  @Test
  public void aValueIssuesUseIsDeletedOnlyAsTheProblemsDialogSays() throws Exception {
    // Slot 0 is the bundle, slot 1 unused Low, slot 2 High (held by issue slot 3).
    final Entity[] data = new Entity[4];
    _Txn.run(() -> {
      data[0] = EnumFieldsBundleImpl.constructor("Priorities");
      Entity project = project("Delta", "D");
      DirectedAssociationSemantics.setToOne(field(project, "Priority", "enumFieldType"), "bundle", data[0]);
      data[1] = FieldImpl.constructor("Low", data[0]);
      data[2] = FieldImpl.constructor("High", data[0]);
      data[3] = issue(project, "urgent");
      set(data[3], "Priority", data[2]);
    });
    PageWindow page = new PageWindow(server, "/EnumContent?bundle=" + data[0].toIdString(), logIn(server, "root", "root"));
    // The delete is a direct method call with the value's id as `__param__v`.
    String delete = "EnumContent:methodCall_delete";
    // Deleting Low, which no issue holds, removes it from the answer at once.
    assertFalse(page.event(delete, "__param__v", data[1].toIdString()).contains(">Low<"));
    assertTrue(page.event(delete, "__param__v", data[2].toIdString()).contains("1 issue(s) have the value High"));
    page.event("EnumContent.fdpd.cancel:click");
    _Txn.run(() -> assertFalse(EntityOperations.isRemoved(data[2])));
    page.event(delete, "__param__v", data[2].toIdString());
    // Pressing Ok with no solution chosen is refused; solution "0" then runs the deletion and
    // clears the issue's Priority.
    assertTrue(page.event("EnumContent.fdpd.ok:click").contains("Choose a solution"));
    String answer = page.event("EnumContent.fdpd.ok:click", "EnumContent.fdpd.problem_0-solution", "0");
    // After Ok the answer re-renders the values component, identified by its id in the JSON
    // answer.
    assertTrue(answer, answer.contains("\"id\":\"id_EnumContent.ev-values\""));
    waitForJobs();
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[1]) && EntityOperations.isRemoved(data[2]));
      assertEquals(null, get(data[3], "Priority"));
    });
  }

  /**
   * The value leaves the prototype's defaults and the project fields' defaults it was in, as well
   * as the issues holding it.
   */
  @Test
  public void aDeletedValueLeavesTheDefaultsItWasIn() throws Exception {
    // Slots 0-3 are the bundle and its values Slim, Loose and Wide. Slot 4 holds the prototype
    // defaults with Slim, slots 5-6 the project fields, and slots 7-8 two issues holding Slim.
    final Entity[] data = new Entity[9];
    _Txn.run(() -> {
      data[0] = EnumFieldsBundleImpl.constructor("Fits");
      data[1] = FieldImpl.constructor("Slim", data[0]);
      data[2] = FieldImpl.constructor("Loose", data[0]);
      data[3] = FieldImpl.constructor("Wide", data[0]);
      data[4] = defaults("Fit", data[0], data[1]);
      Entity project = project("Kappa", "K");
      data[5] = field(project, "Fit", "enumFieldType");
      data[6] = field(project("Lambda", "L"), "Fit", "enumFieldType");
      // Lambda's field swaps its defaults for Wide alone, so the unused Wide is checked to leave a
      // project field's defaults too.
      DirectedAssociationSemantics.clearToMany(data[6], "defaultValues");
      DirectedAssociationSemantics.createToMany(data[6], "defaultValues", data[3]);
      data[7] = issue(project, "slim");
      data[8] = issue(project, "slimmer");
      set(data[7], "Fit", data[1]);
      set(data[8], "Fit", data[1]);
    });
    PageWindow page = new PageWindow(server, "/EnumContent?bundle=" + data[0].toIdString(), logIn(server, "root", "root"));
    String delete = "EnumContent:methodCall_delete";
    // Wide has no issue, so it goes at once.
    assertFalse(page.event(delete, "__param__v", data[3].toIdString()).contains(">Wide<"));
    assertTrue(page.event(delete, "__param__v", data[1].toIdString()).contains("2 issue(s) have the value Slim"));
    // Solution "1" moves both issues to Loose instead of clearing them, as the assertion on
    // `get(..., "Fit")` shows.
    page.event("EnumContent.fdpd.ok:click", "EnumContent.fdpd.problem_0-solution", "1");
    waitForJobs();
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[1]) && EntityOperations.isRemoved(data[3]));
      assertEquals(Arrays.asList(data[2], data[2]), Arrays.asList(get(data[7], "Fit"), get(data[8], "Fit")));
      // Slots 4, 5 and 6 are the prototype defaults and the two project fields, and all must end
      // with no default values.
      for (int i = 4; i <= 6; i++) {
        assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(data[i], "defaultValues")));
      }
    });
  }

  @Test
  public void aMergedBundlesDefaultsTurnToTheTarget() throws Exception {
    // Slot 2 is the Height prototype's defaults with Tall; slot 3 is a project field made after
    // those defaults existed.
    final Entity[] data = new Entity[4];
    _Txn.run(() -> {
      data[0] = EnumFieldsBundleImpl.constructor("Heights");
      data[1] = EnumFieldsBundleImpl.constructor("Body heights");
      data[2] = defaults("Height", data[0], FieldImpl.constructor("Tall", data[0]));
      data[3] = field(project("Mu", "M"), "Height", "enumFieldType");
    });
    PageWindow page = new PageWindow(server, "/EnumContent?bundle=" + data[0].toIdString(), logIn(server, "root", "root"));
    page.event("EnumContent.ev.merge2:click");
    page.event("EnumContent.selectBundle.ok:click", "id_EnumContent.selectBundle-bundle", data[1].toIdString());
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[0]));
      assertEquals(Arrays.asList("Tall"), names(elements(data[1])));
      // The prototype defaults and the project field both point to the target, and their defaults
      // equal the target's elements, which now include Tall.
      for (Entity defaults : new Entity[]{data[2], data[3]}) {
        assertEquals(data[1], AssociationSemantics.getToOne(defaults, "bundle"));
        assertEquals(list(elements(data[1])), list(AssociationSemantics.getToMany(defaults, "defaultValues")));
      }
    });
  }

  @Test
  public void theUserBundleEditorAddsAndRemovesUsersAndGroupsAndOwnedValuesShowTheirOwners() throws Exception {
    final Entity[] data = new Entity[4];
    _Txn.run(() -> {
      data[0] = UsersBundleImpl.constructor("Developers");
      data[1] = InitialData.createUser("joe", "secret", "Joe Smith", null);
      data[2] = InitialData.createGroup("Testers");
      // The owned-values bundle is made directly in the transient session and named, and its value
      // "Core" is owned by Joe.
      data[3] = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("OwnedFieldBundle");
      PrimitiveAssociationSemantics.set(data[3], "name", "Subsystems", String.class);
      DirectedAssociationSemantics.setToOne(FieldImpl.constructor("Core", data[3]), "owner", data[1]);
    });
    PageWindow page = new PageWindow(server, "/UserBundleContent?bundle=" + data[0].toIdString(), logIn(server, "root", "root"));
    String bundle = data[0].toIdString();
    // The add link takes the bundle id as `p0` and opens a dialog listing Joe by full name and
    // login.
    assertTrue(page.event("UserBundleContent.ubv.addIndividualWhenEmptyLink:click", "p0", bundle).contains(">Joe Smith (joe)</option>"));
    page.event("UserBundleContent.autbd.ok:click", "id_UserBundleContent.autbd-user", data[1].toIdString());
    page.event("UserBundleContent.ubv.addGroupWhenEmptyLink:click", "p0", bundle);
    page.event("UserBundleContent.agtbd.ok:click", "id_UserBundleContent.agtbd-group", data[2].toIdString());
    _Txn.run(() -> {
      assertEquals(Arrays.asList(data[1]), list(AssociationSemantics.getToMany(data[0], "individuals")));
      assertEquals(Arrays.asList(data[2]), list(AssociationSemantics.getToMany(data[0], "groups")));
    });
    // Remove links take the bundle as `p0` and the member as `p1`.
    page.event("UserBundleContent.ubv.removeIndividualLink:click", "p0", bundle, "p1", data[1].toIdString());
    page.event("UserBundleContent.ubv.removeGroupLink:click", "p0", bundle, "p1", data[2].toIdString());
    _Txn.run(() -> assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(data[0], "individuals")) && QueryOperations.isEmpty(AssociationSemantics.getToMany(data[0], "groups"))));
    // The owned-values page reuses root's cookie and must show each value with its owner's name.
    String owned = new PageWindow(server, "/OwnedFieldBundleValues?bundle=" + data[3].toIdString(), page.getCookie()).getHtml();
    assertTrue(owned, owned.contains(">Core</a>") && owned.contains("Joe Smith"));
  }

  @Test
  public void theFieldsListShowsEachFieldAndDeletesAnUnusedOneAtOnceAndAUsedOneInTheBackground() throws Exception {
    // Slot 0 is the prototype of a float field with an issue value, and slot 1 an integer
    // prototype "Height" with no project field.
    final Entity[] data = new Entity[2];
    _Txn.run(() -> {
      Entity project = project("Zeta", "Z");
      data[0] = AssociationSemantics.getToOne(field(project, "Width", "floatFieldType"), "prototype");
      set(issue(project, "wide"), "Width", 2.5f);
      data[1] = type("integerFieldType").getPrototype("Height");
    });
    PageWindow page = new PageWindow(server, "/CustomFieldsList", logIn(server, "root", "root"));
    String html = page.getHtml();
    // One row shows name, type, project, the default States bundle and visibility.
    assertTrue(html, html.contains(">Width</a>") && html.contains("<td>float</td>") && html.contains(">Zeta</a>") && html.contains("bundle: <b>States</b>") && html.contains("<td class=\"\">visible</td>"));
    // Height has no usages, so confirming deletes it in the same request and the answer lists only
    // Width.
    assertTrue(page.event(LIST + ".field_" + data[1].toIdString() + ".deleteField:click").contains("Delete custom field 'Height'?"));
    String answer = page.event(LIST + ".cd:methodCall_confirm");
    assertTrue(answer, answer.contains(">Width<") && !(answer.contains(">Height<")));
    _Txn.run(() -> assertTrue(EntityOperations.isRemoved(data[1])));
    // the job deleting the used field waits until the answer shows its row greyed
    final CountDownLatch answered = new CountDownLatch(1);
    // Blocks removal of a prototype, before constraints are checked, until the latch is counted
    // down or 10 seconds pass. The confirm answer can thus be read while the job is still running.
    EntityAdapter<Entity> hold = new EntityAdapter<Entity>() {
      public void removedSyncBeforeConstraints(Entity removed) {
        try {
          answered.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
    };
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", hold);
    try {
      // Deleting the used field asks a different question, mentioning its usages.
      assertTrue(page.event(LIST + ".field_" + data[0].toIdString() + ".deleteField:click").contains("that has usages"));
      answer = page.event(LIST + ".cd:methodCall_confirm");
      // The answer shows Width greyed with the "Applying field changes" title, while the blocked
      // job has not yet removed it.
      assertTrue(answer, answer.contains("title=\\\"Applying field changes\\\" class=\\\"lightText\\\">Width</span>"));
      _Txn.run(() -> assertFalse(EntityOperations.isRemoved(data[0])));
    } finally {
      // Releasing the latch and removing the listener in `finally` keeps a failed assertion from
      // stalling the job or holding later removals.
      answered.countDown();
      EventsMultiplexer.getInstance().removeListener("CustomFieldPrototype", hold);
    }
    waitForJobs();
    _Txn.run(() -> assertTrue(EntityOperations.isRemoved(data[0])));
  }

  @Test
  public void theProjectTabReordersTheFieldsAndEditsTheirSettings() throws Exception {
    // Slot 0 is the project, slot 1 Size (default S), slot 2 value M and slot 3 Weight; slot 4
    // stays unused.
    final Entity[] data = new Entity[5];
    _Txn.run(() -> {
      InitialData.createUser("joan", "secret", "Joan Doe", null);
      data[0] = project("Eta", "H");
      Entity sizes = EnumFieldsBundleImpl.constructor("Sizes");
      data[1] = field(data[0], "Size", "enumFieldType");
      DirectedAssociationSemantics.setToOne(data[1], "bundle", sizes);
      DirectedAssociationSemantics.createToMany(data[1], "defaultValues", FieldImpl.constructor("S", sizes));
      data[2] = FieldImpl.constructor("M", sizes);
      data[3] = field(data[0], "Weight", "floatFieldType");
    });
    String path = "/ProjectCustomFieldList?project=" + data[0].toIdString();
    // An ordinary user gets 403 on the project tab.
    assertEquals(403, request(server, "GET", path, logIn(server, "joan", "secret")).getResponseCode());
    PageWindow page = new PageWindow(server, path, logIn(server, "root", "root"));
    assertTrue(page.getHtml(), page.getHtml().indexOf(">Size</a>") < page.getHtml().indexOf(">Weight</a>"));
    // The new order lists Weight's id first, so Weight gets ordinal 0 and Size ordinal 1.
    page.event(TAB + ".customFieldsOrder:neworder", "id_" + TAB + "-customFieldsOrder", data[3].toIdString() + "," + data[1].toIdString());
    _Txn.run(() -> assertEquals(Arrays.asList(1, 0), Arrays.asList(ordinal(data[1]), ordinal(data[3]))));
    // Resetting the order puts Size before Weight again in the answer.
    String answer = page.event(TAB + ":methodCall_resetToDefaultOrder");
    assertTrue(answer, answer.indexOf(">Size</a>") > 0 && answer.indexOf(">Size</a>") < answer.indexOf(">Weight</a>"));
    page.event(TAB + ".canBeEmpty:change", "p0", data[1].toIdString(), TAB + "-canBeEmpty_" + data[1].toIdString(), "false");
    page.event(TAB + ".nve_" + data[3].toIdString() + ".text:change", "id_" + TAB + ".nve_" + data[3].toIdString() + "-text", "Not weighed");
    // Choosing M as the default replaces S, leaving M the only default value.
    page.event(TAB + ".def_Size.value:change", "id_" + TAB + ".def_Size-value", data[2].toIdString());
    _Txn.run(() -> {
      assertFalse(PrimitiveAssociationSemantics.get(data[1], "canBeEmpty", Boolean.class, null));
      assertEquals("Not weighed", PrimitiveAssociationSemantics.get(data[3], "nullValueText", String.class, null));
      assertEquals(Arrays.asList(data[2]), list(AssociationSemantics.getToMany(data[1], "defaultValues")));
    });
  }

  /**
   * A field issues hold no value of goes at once; one they do only once the dialog is confirmed.
   */
  @Test
  public void aFieldIsReplacedByAnotherOfItsTypeAndDetachedAfterAConfirmationWhenIssuesHoldValues() throws Exception {
    // Slot 0 is the project, slot 1 Level and slot 2 its value L1. Slot 3 is the Grade prototype,
    // slots 4 and 5 Mass and Volume, and slot 6 an issue holding Level and Mass.
    final Entity[] data = new Entity[7];
    _Txn.run(() -> {
      data[0] = project("Theta", "T");
      Entity levels = EnumFieldsBundleImpl.constructor("Levels");
      data[1] = field(data[0], "Level", "enumFieldType");
      DirectedAssociationSemantics.setToOne(data[1], "bundle", levels);
      data[2] = FieldImpl.constructor("L1", levels);
      data[3] = type("enumFieldType").getPrototype("Grade");
      data[4] = field(data[0], "Mass", "floatFieldType");
      data[5] = field(data[0], "Volume", "floatFieldType");
      data[6] = issue(data[0], "heavy");
      set(data[6], "Level", data[2]);
      set(data[6], "Mass", 1.5f);
    });
    PageWindow page = new PageWindow(server, "/ProjectCustomFieldList?project=" + data[0].toIdString(), logIn(server, "root", "root"));
    // The replace dialog offers only prototypes of the same type, here the enum prototype Grade.
    assertTrue(page.event(TAB + ".replace:click", "p0", data[1].toIdString()).contains(">Grade</option>"));
    page.event(TAB + ".rpfd.ok:click", "id_" + TAB + ".rpfd-prototype", data[3].toIdString());
    _Txn.run(() -> {
      // Replacing takes over the old field's bundle and moves the issue's value from Level to
      // Grade, then removes Level.
      Entity grade = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(data[3], "CustomFieldPrototype")).getProjectCustomField(data[0], data[3]);
      assertTrue(EntityOperations.isRemoved(data[1]));
      assertEquals("Levels", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(grade, "bundle"), "name", String.class, null));
      assertEquals(data[2], get(data[6], "Grade"));
      assertEquals(null, get(data[6], "Level"));
    });
    // Volume holds no issue value, so detaching it asks nothing; Mass does, so the answer asks for
    // confirmation.
    assertFalse(page.event(TAB + ":methodCall_detach", "__param__cf", data[5].toIdString()).contains("Do you want to continue?"));
    assertTrue(page.event(TAB + ":methodCall_detach", "__param__cf", data[4].toIdString()).contains("This field is not empty in"));
    waitForJobs();
    // Before confirming, only Volume has been removed.
    _Txn.run(() -> assertTrue(EntityOperations.isRemoved(data[5]) && !(EntityOperations.isRemoved(data[4]))));
    page.event(TAB + ".cd:methodCall_confirm");
    waitForJobs();
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[4]));
      assertEquals(null, get(data[6], "Mass"));
    });
  }

  /**
   * "Can be empty" is fixed for a field without defaults, for one that may be empty while some
   * issue has no value, and while a job holds the field; turned on, it gives an empty text.
   */
  @Test
  public void canBeEmptyIsFixedWithoutDefaultsWhileIssuesLackAValueOrAJobHoldsTheField() throws Exception {
    // Slots 1-3 are Color1 to Color3 with default Red, and slot 4 Depth, which has no defaults.
    // Color2 cannot be empty and has an empty text.
    final Entity[] data = new Entity[5];
    _Txn.run(() -> {
      data[0] = project("Iota", "I");
      Entity colors = EnumFieldsBundleImpl.constructor("Colors");
      Entity red = FieldImpl.constructor("Red", colors);
      for (int i = 1; i <= 3; i++) {
        data[i] = field(data[0], "Color" + i, "enumFieldType");
        DirectedAssociationSemantics.setToOne(data[i], "bundle", colors);
        DirectedAssociationSemantics.createToMany(data[i], "defaultValues", red);
      }
      PrimitiveAssociationSemantics.set(data[2], "canBeEmpty", false, Boolean.class);
      PrimitiveAssociationSemantics.set(data[2], "nullValueText", "", String.class);
      set(issue(data[0], "red"), "Color3", red);
      data[4] = field(data[0], "Depth", "floatFieldType");
    });
    // The job holds Color3 while the page renders; the latch is counted down in `finally` so the
    // job ends even if the request fails.
    final CountDownLatch release = new CountDownLatch(1);
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(() -> {
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }, "hold", data[3]);
    String html;
    PageWindow page;
    try {
      page = new PageWindow(server, "/ProjectCustomFieldList?project=" + data[0].toIdString(), logIn(server, "root", "root"));
      html = page.getHtml();
    } finally {
      release.countDown();
    }
    // Color1 may be empty while an issue lacks it, so it is disabled. Color2 cannot be empty, so
    // it is enabled. Color3 is disabled because the job holds it, and Depth because it has no
    // defaults.
    assertEquals(Arrays.asList(true, false, true, true), Arrays.asList(canBeEmptyDisabled(html, data[1]), canBeEmptyDisabled(html, data[2]), canBeEmptyDisabled(html, data[3]), canBeEmptyDisabled(html, data[4])));
    // The held job must finish before Color2 is changed.
    waitForJobs();
    page.event(TAB + ".canBeEmpty:change", "p0", data[2].toIdString(), TAB + "-canBeEmpty_" + data[2].toIdString(), "true");
    // Turning "can be empty" on over an empty text fills in "Undefined".
    _Txn.run(() -> assertEquals("Undefined", PrimitiveAssociationSemantics.get(data[2], "nullValueText", String.class, null)));
  }

  private static String save(PageWindow page, String name, String type) throws Exception {
    String input = "id_" + MASTER + "-";
    // Only name and type vary; the other inputs are posted with the fixed values the editor test
    // checks.
    return page.event(MASTER + ".save:click", input + "name", name, input + "aliases", "eff", input + "type", type, input + "visible", "false", input + "autoAttached", "true", input + "private", "true");
  }

  /**
   * Defaults of the enum prototype so named, which its new project fields take: the bundle and
   * the value.
   */
  private static Entity defaults(String prototypeName, Entity bundle, Entity value) {
    Entity defaults = CustomFieldDefaultsImpl.constructor();
    // Links the defaults to the prototype one-to-one, with "prototype" as the back link.
    AggregationAssociationSemantics.setOneToOne(type("enumFieldType").getPrototype(prototypeName), "defaults", "prototype", defaults);
    DirectedAssociationSemantics.setToOne(defaults, "bundle", bundle);
    DirectedAssociationSemantics.createToMany(defaults, "defaultValues", value);
    return defaults;
  }

  private static int ordinal(Entity field) {
    return PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null);
  }

  private static boolean canBeEmptyDisabled(String html, Entity field) {
    // The name is quoted so the dots and underscores in the component id match literally; the
    // assertion fails the test if the checkbox is missing.
    Matcher input = Pattern.compile("<input name=\"" + Pattern.quote(TAB + "-canBeEmpty_" + field.toIdString()) + "\"[^>]*>").matcher(html);
    assertTrue(html, input.find());
    return input.group().contains(" disabled=\"true\"");
  }

  private static Iterable<Entity> elements(Entity bundle) {
    // Reads a bundle's elements through the "Bundle" persistent class, which serves enum, state
    // and merged bundles alike here.
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle);
  }

  private static List<String> names(Iterable<Entity> entities) {
    // Keeps the iteration order and adds null for an entity without a name.
    List<String> names = new ArrayList<String>();
    for (Entity entity : entities) {
      names.add(PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
    }
    return names;
  }
}
