package jetbrains.charisma.customfields;

import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Test;

/**
 * The custom-field admin pages as root uses them: the prototype editor, the state bundles, the
 * wizard's state-bundle step and the bundle editors with their dialogs.
 */
public class CustomFieldPagesTest extends CustomFieldsTestBase {
  private static final String MASTER = "SmartAdmin.CustomFieldPrototypeMaster";

  @Test
  public void theEditorSavesTheFieldAndConvertsItsTypeWithTheEditsAndOnlyForThoseWhoMay() throws Exception {
    final Entity[] data = new Entity[2];
    _Txn.run(() -> {
      InitialData.createUser("jane", "secret", "Jane Doe", null);
      Entity project = project("Beta", "B");
      data[0] = AssociationSemantics.getToOne(field(project, "Estimate", "floatFieldType"), "prototype");
      data[1] = issue(project, "long");
      set(data[1], "Estimate", 2.6f);
    });
    String path = "/CustomFieldPrototypeMaster?prototype=" + data[0].toIdString();
    assertEquals(403, request(server, "GET", path, logIn(server, "jane", "secret"), null, null).getResponseCode());
    PageWindow page = new PageWindow(server, path, logIn(server, "root", "root"));
    assertTrue(page.getHtml(), page.getHtml().contains("value=\"Estimate\"") && page.getHtml().contains("<option value=\"integer\">"));
    assertTrue(save(page, "State", "float").contains("Field name should be unique"));
    assertTrue(save(page, "Effort", "integer").contains("The field type will be converted."));
    page.event(MASTER + ".convert:click");
    waitForJobs();
    _Txn.run(() -> {
      Entity converted = CustomFieldPrototypeImpl.findPrototype("Effort");
      CustomFieldPrototypeImpl prototypes = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(converted, "CustomFieldPrototype");
      assertTrue(EntityOperations.isRemoved(data[0]));
      assertEquals(type("integerFieldType"), prototypes.getType(converted));
      assertEquals("eff", PrimitiveAssociationSemantics.get(converted, "aliases", String.class, null));
      assertFalse(PrimitiveAssociationSemantics.get(converted, "defaultVisibility", Boolean.class, null));
      assertTrue(PrimitiveAssociationSemantics.get(converted, "autoAttached", Boolean.class, null));
      assertTrue(prototypes.isPrivate(converted));
      assertEquals(3, get(data[1], "Effort"));
    });
  }

  @Test
  public void theStateBundlesPageCreatesABundleAndTheWizardStepOffersTheBundles() throws Exception {
    PageWindow bundles = new PageWindow(server, "/StatesBundles", logIn(server, "root", "root"));
    assertTrue(bundles.getHtml(), bundles.getHtml().contains(">States</a></td><td>6</td>"));
    String answer = bundles.event("SmartAdmin.StatesBundles.BundlesTab.createNew:click");
    assertTrue(answer, answer.contains(">States</a></td><td>0</td>"));
    PageWindow step = new PageWindow(server, "/SelectStateBundleStepContainer", bundles.getCookie());
    assertTrue(step.getHtml(), step.getHtml().contains("/>States</label>"));
    answer = step.event("SelectStateBundleStepContainer.SelectBundleStep.createBundle:click", "id_SelectStateBundleStepContainer.SelectBundleStep-name", "Support states");
    assertTrue(answer, answer.contains("checked=\\\"checked\\\"/>Support states</label>"));
    assertEquals(Arrays.asList("States", "States", "Support states"), _Txn.eval(() -> names(QueryOperations.queryGetAll("StatesBundle"))));
  }

  @Test
  public void theEnumEditorAddsEditsCopiesAndMergesValues() throws Exception {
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
    String value = _Txn.eval(() -> QueryOperations.getFirst(elements(data[0])).toIdString());
    page.event("EnumContent.ev.editValue:click", "p0", value);
    page.event("EnumContent.editDialog.ok:click", "id_EnumContent.editDialog-name", "Small", "id_EnumContent.editDialog-description", "");
    page.event("EnumContent.ev.copyValuesFromBundle2:click");
    assertTrue(page.event("EnumContent.selectBundle.ok:click", "id_EnumContent.selectBundle-bundle", data[1].toIdString()).contains(">XL</span></a>"));
    assertEquals(Arrays.asList("Small", "M", "XL"), _Txn.eval(() -> names(elements(data[0]))));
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
    String delete = "EnumContent:methodCall_delete";
    assertFalse(page.event(delete, "__param__v", data[1].toIdString()).contains(">Low<"));
    assertTrue(page.event(delete, "__param__v", data[2].toIdString()).contains("1 issue(s) have the value High"));
    page.event("EnumContent.fdpd.cancel:click");
    _Txn.run(() -> assertFalse(EntityOperations.isRemoved(data[2])));
    page.event(delete, "__param__v", data[2].toIdString());
    assertTrue(page.event("EnumContent.fdpd.ok:click").contains("Choose a solution"));
    String answer = page.event("EnumContent.fdpd.ok:click", "EnumContent.fdpd.problem_0-solution", "0");
    assertTrue(answer, answer.contains("\"id\":\"id_EnumContent.ev-values\""));
    waitForJobs();
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[1]) && EntityOperations.isRemoved(data[2]));
      assertEquals(null, get(data[3], "Priority"));
    });
  }

  @Test
  public void theUserBundleEditorAddsAndRemovesUsersAndGroupsAndOwnedValuesShowTheirOwners() throws Exception {
    final Entity[] data = new Entity[4];
    _Txn.run(() -> {
      data[0] = UsersBundleImpl.constructor("Developers");
      data[1] = InitialData.createUser("joe", "secret", "Joe Smith", null);
      data[2] = InitialData.createGroup("Testers");
      data[3] = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("OwnedFieldBundle");
      PrimitiveAssociationSemantics.set(data[3], "name", "Subsystems", String.class);
      DirectedAssociationSemantics.setToOne(FieldImpl.constructor("Core", data[3]), "owner", data[1]);
    });
    PageWindow page = new PageWindow(server, "/UserBundleContent?bundle=" + data[0].toIdString(), logIn(server, "root", "root"));
    String bundle = data[0].toIdString();
    assertTrue(page.event("UserBundleContent.ubv.addIndividualWhenEmptyLink:click", "p0", bundle).contains(">Joe Smith (joe)</option>"));
    page.event("UserBundleContent.autbd.ok:click", "id_UserBundleContent.autbd-user", data[1].toIdString());
    page.event("UserBundleContent.ubv.addGroupWhenEmptyLink:click", "p0", bundle);
    page.event("UserBundleContent.agtbd.ok:click", "id_UserBundleContent.agtbd-group", data[2].toIdString());
    _Txn.run(() -> {
      assertEquals(Arrays.asList(data[1]), list(AssociationSemantics.getToMany(data[0], "individuals")));
      assertEquals(Arrays.asList(data[2]), list(AssociationSemantics.getToMany(data[0], "groups")));
    });
    page.event("UserBundleContent.ubv.removeIndividualLink:click", "p0", bundle, "p1", data[1].toIdString());
    page.event("UserBundleContent.ubv.removeGroupLink:click", "p0", bundle, "p1", data[2].toIdString());
    _Txn.run(() -> assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(data[0], "individuals")) && QueryOperations.isEmpty(AssociationSemantics.getToMany(data[0], "groups"))));
    String owned = new PageWindow(server, "/OwnedFieldBundleValues?bundle=" + data[3].toIdString(), page.getCookie()).getHtml();
    assertTrue(owned, owned.contains(">Core</a>") && owned.contains("Joe Smith"));
  }

  private static String save(PageWindow page, String name, String type) throws Exception {
    String input = "id_" + MASTER + "-";
    return page.event(MASTER + ".save:click", input + "name", name, input + "aliases", "eff", input + "type", type, input + "visible", "false", input + "autoAttached", "true", input + "private", "true");
  }

  private static Iterable<Entity> elements(Entity bundle) {
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle);
  }

  private static List<String> names(Iterable<Entity> entities) {
    List<String> names = new ArrayList<String>();
    for (Entity entity : entities) {
      names.add(PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
    }
    return names;
  }
}
