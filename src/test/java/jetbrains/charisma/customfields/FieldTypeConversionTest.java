/*
 * Tests of EditStrategy applied to an existing prototype, each step in its own _Txn.run so that
 * earlier data is committed first. Changing a float field to the integer type replaces the
 * prototype and its project field with new entities and converts the issues' values in a
 * background job. The tests wait for that job with waitForJobs, and a handler registered on the
 * replace-handlers bean records the old and new field. A second test checks that the conversion
 * depends on the edit's transaction committing, and a third checks name uniqueness.
 */
package jetbrains.charisma.customfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.customfields.ui.prototypeMaster.EditStrategy;
import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiablePrototypeInfo;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Test;

/**
 * Editing a prototype through the wizard's edit strategy: a new type converts the field in a
 * background job; names stay unique.
 */
public class FieldTypeConversionTest extends ProgramTestBase {

  @Test
  public void anotherTypeConvertsTheFieldAndItsValuesInTheBackground() throws Exception {
    // Each run of the replace handlers appends the old field and then the new one, for the check
    // after the conversion.
    final List<Entity> replaced = new ArrayList<Entity>();
    ((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers().add((oldField, newField) -> replaced.addAll(Arrays.asList(oldField, newField)));
    // The array carries entities across separate transactions, since lambdas can only capture
    // effectively final locals: index 0 is the field, 1 its prototype, 2 to 4 the issues.
    final Entity[] data = new Entity[5];
    _Txn.run(() -> {
      Entity project = project("Alpha", "A");
      data[0] = field(project, "Estimate", "floatFieldType");
      data[1] = AssociationSemantics.getToOne(data[0], "prototype");
      data[2] = issue(project, "long");
      // This issue gets no value, to show that an empty value stays empty after conversion.
      data[3] = issue(project, "unknown");
      data[4] = issue(project, "short");
      set(data[2], "Estimate", 2.6f);
      set(data[4], "Estimate", 1.2f);
    });
    _Txn.run(() -> {
      EditStrategy strategy = new EditStrategy(data[1]);
      // For a float field the strategy offers integer and float, in that order.
      assertEquals(Arrays.asList("integer", "float"), list(strategy.getTypesToShow()));
      try {
        // The name is kept as Estimate, so only the type changes, and a MasterException fails the
        // test.
        strategy.applyFor(new ModifiablePrototypeInfo(type("integerFieldType"), "Estimate", null, true, false, new NoDefaults()));
      } catch (MasterException e) {
        throw new AssertionError(e);
      }
    });
    // Conversion runs outside the edit's transaction, so the checks below only hold once
    // waitForJobs has let the job finish, bounded at about ten seconds of polling.
    waitForJobs();
    _Txn.run(() -> {
      Entity converted = CustomFieldPrototypeImpl.findPrototype("Estimate");
      // The prototype found by the same name is a new entity and the old one is removed.
      assertNotEquals(data[1], converted);
      assertTrue(EntityOperations.isRemoved(data[1]));
      assertEquals(type("integerFieldType"), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(converted, "CustomFieldPrototype")).getType(converted));
      // "instances" is read as a to-one link, giving the single project field of the new
      // prototype.
      Entity newField = AssociationSemantics.getToOne(converted, "instances");
      // The handler ran once, with the old field first and the new field second.
      assertEquals(Arrays.asList(data[0], newField), replaced);
      assertTrue(EntityOperations.isRemoved(data[0]));
      assertEquals("No Estimate", PrimitiveAssociationSemantics.get(newField, "nullValueText", String.class, null));
      // Values are rounded to the nearest integer, not truncated: 2.6 gives 3, and 1.2 gives 1.
      assertEquals(3, get(data[2], "Estimate"));
      assertNull(get(data[3], "Estimate"));
      assertEquals(1, get(data[4], "Estimate"));
    });
  }

  /**
   * The conversion queued by an edit starts once the edit commits, so it copies the edited name,
   * and never when the edit aborts.
   */
  @Test
  public void theConversionStartsOnlyOnceTheEditCommits() throws Exception {
    // Index 0 is the Cost prototype, 1 an issue with a value in it.
    final Entity[] data = new Entity[2];
    _Txn.run(() -> {
      Entity project = project("Omega", "O");
      data[0] = AssociationSemantics.getToOne(field(project, "Cost", "floatFieldType"), "prototype");
      data[1] = issue(project, "expensive");
      set(data[1], "Cost", 7.4f);
    });
    try {
      _Txn.run(() -> {
        edit(data[0], "Price");
        // Throwing inside the transaction aborts it, so the edit is rolled back.
        throw new IllegalStateException("aborted");
      });
    } catch (IllegalStateException e) {
      // Waiting here lets any conversion that did start finish before the name is checked.
      waitForJobs();
    }
    // The name is still Cost, so neither the edit nor a conversion took effect.
    _Txn.run(() -> assertEquals("Cost", PrimitiveAssociationSemantics.get(data[0], "name", String.class, null)));
    _Txn.run(() -> {
      edit(data[0], "Price");
      try {
        // This wait happens before the edit's transaction commits, so it must not depend on the
        // conversion; the wait after the commit is the one that lets it run.
        waitForJobs();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    waitForJobs();
    _Txn.run(() -> {
      assertTrue(EntityOperations.isRemoved(data[0]));
      // The value 7.4 becomes 7 and is now read under the new name Price.
      assertEquals(7, get(data[1], "Price"));
    });
  }

  @Test
  public void aFieldMayNotTakeTheNameOfAnother() {
    _Txn.run(() -> {
      // Assignee and State are found without being made here, so the fresh store already holds
      // them.
      EditStrategy strategy = new EditStrategy(CustomFieldPrototypeImpl.findPrototype("Assignee"));
      // Another field's name is refused, the prototype's own name is accepted, and an unused name
      // is accepted.
      assertFalse(strategy.isValidName("State"));
      assertTrue(strategy.isValidName("Assignee"));
      assertTrue(strategy.isValidName("Reviewer"));
      assertEquals("Field name should be unique", strategy.getWrongNameErrorMessage());
    });
  }

  /**
   * Converts the prototype to the integer type under the given name; a MasterException becomes an
   * AssertionError so that lambdas can call this.
   */
  private static void edit(Entity prototype, String name) {
    try {
      new EditStrategy(prototype).applyFor(new ModifiablePrototypeInfo(type("integerFieldType"), name, null, true, false, new NoDefaults()));
    } catch (MasterException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * No auto-attach, no edited defaults and no constraint check, so the edit touches only name and
   * type.
   */
  private static class NoDefaults implements ModifiablePrototypeInfo.DefaultsInfo {
    public void checkAutoAttachedConstraints() {
    }

    public Boolean getAutoAttached() {
      return false;
    }

    public Entity getEditedDefaults() {
      return null;
    }
  }
}
