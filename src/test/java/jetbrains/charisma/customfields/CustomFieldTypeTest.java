/*
 * Tests of CustomFieldType through the type beans that ProgramTestBase looks up by name, each test
 * running all of its work in a single _Txn.run. The first test checks that prototypes and project
 * fields are found before they are made, so repeated calls return the same entity. It also checks
 * that a project field made from the State prototype gets a bundle, a null-value text,
 * non-emptiness and a default value, while one from a freshly made prototype gets none of them.
 * The second test writes values through a CustomFieldWrapper until the prototype's field type is
 * changed underneath it.
 */
package jetbrains.charisma.customfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Test;

import webr.framework.controller.BaseApplication;

/**
 * The field-type plug-in base: prototypes and project fields found or made, values through the
 * wrapper.
 */
public class CustomFieldTypeTest extends ProgramTestBase {

  @Test
  public void typeFindsOrMakesPrototypesAndProjectFieldsWithTheDefaults() {
    CustomFieldType state = type("stateFieldType");
    _Txn.run(() -> {
      Entity prototype = state.getPrototype("State");
      assertEquals(CustomFieldPrototypeImpl.findPrototype("State"), prototype);
      // The second syncCreatePrototype with the same name returns the first entity, and the query
      // below counts exactly one prototype named Severity, so no duplicate is stored.
      Entity severity = state.syncCreatePrototype("Severity");
      assertEquals(severity, state.getPrototype("Severity"));
      assertEquals(severity, state.syncCreatePrototype("Severity"));
      assertEquals(1, QueryOperations.getSize(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", "Severity"))));
      Entity project = project("Alpha", "A");
      // Two calls with the same project and prototype give the same entity, so the lookup finds
      // the existing field rather than making a second one.
      Entity field = state.getProjectCustomField(project, prototype);
      assertEquals(field, state.getProjectCustomField(project, prototype));
      assertEquals("States", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null));
      assertEquals("No state", PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null));
      assertEquals(false, PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null));
      // The stored default is compared by equals with what createValueFromString yields for
      // "Submitted", so that call must produce an entity equal to the field's default.
      assertEquals(Arrays.asList(state.createValueFromString("Submitted")), list(AssociationSemantics.getToMany(field, "defaultValues")));
      // Without defaults the field keeps what it is made with.
      Entity plain = state.getProjectCustomField(project, severity);
      assertNull(AssociationSemantics.getToOne(plain, "bundle"));
      // The null-value text is "No " followed by the prototype name, so Severity gives "No
      // Severity".
      assertEquals("No Severity", PrimitiveAssociationSemantics.get(plain, "nullValueText", String.class, null));
    });
  }

  @Test
  public void wrapperWritesValuesUntilTheTypeChanges() {
    _Txn.run(() -> {
      Entity field = field(project("Beta", "B"), "Estimate", "floatFieldType");
      // The issue is made in the field's own project, read back through the "project" link, so the
      // field applies to it.
      Entity issue = issue(AssociationSemantics.getToOne(field, "project"), "estimated");
      CustomFieldWrapper wrapper = type("floatFieldType").getFieldWrapper(issue, field);
      TemplateComponent editor = new TemplateComponent(null, null, "Editor");
      // The editor is given to the wrapper before any write, and the refusal message at the end is
      // looked for on the composite command.
      wrapper.setFieldEditor(editor);
      wrapper.setValue(2.5f);
      assertEquals(2.5f, get(issue, "Estimate"));
      // A float of 2.5 round-trips through the issue and is presented as "2.5".
      assertEquals("2.5", wrapper.getPresentation());
      // Once the prototype names another type, the write is refused and the editor told why.
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      // Only the stored "fieldType" property is changed, with no conversion, so the wrapper still
      // belongs to the float type.
      PrimitiveAssociationSemantics.set(prototype, "fieldType", "integer", String.class);
      wrapper.setValue(4f);
      // The float type still reads 2.5, so the write of 4 was dropped.
      assertEquals(2.5f, type("floatFieldType").getValue(issue, prototype));
      assertTrue(BaseApplication.getCompositeCommand().toString().contains("Type of custom field <b>Estimate</b> has been changed."));
    });
  }
}
