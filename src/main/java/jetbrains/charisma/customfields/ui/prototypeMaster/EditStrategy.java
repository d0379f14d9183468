/*
 * Edit mode for an existing custom field prototype. It offers the field's current type together
 * with every type reachable through a registered converter, and a name counts as valid when no
 * other prototype already uses it. It also supplies the wizard's fixed settings and the conversion
 * warning, which is driven by the flag set through setTypeConversion. applyFor writes the
 * collected info back into the prototype inside one transaction, running a type conversion first
 * when the chosen type differs from the stored one.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EditStrategy implements ModificationStrategy {
  /**
   * The entity that every read and write in this strategy targets.
   */
  protected Entity prototype;
  /**
   * False when constructed and changed only by setTypeConversion; getLastWarning reads it.
   */
  protected boolean withTypeConversion;

  public EditStrategy(Entity prototype) {
    this.prototype = prototype;
    this.withTypeConversion = false;
  }

  @Override
  public Iterable<String> getTypesToShow() {
    // Keeps converters whose source type is the same object as the prototype's current type, then
    // maps each to its presentation string.
    List<String> types = ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
      public boolean accept(CustomFieldConverter it) {
        return it.getFrom() == ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(EditStrategy.this.prototype, "AbstractCustomFieldPrototype")).getType(EditStrategy.this.prototype);
      }
    }).select(new ISelector<CustomFieldConverter, String>() {
      public String select(CustomFieldConverter it) {
        return it.getPresentation();
      }
    }).toListSequence();
    // The current type's name is appended last. For example, two matching converters give three
    // entries, and the current type is the third.
    ListSequence.fromList(types).addElement(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName());
    return types;
  }

  @Override
  public String getAliases() {
    return PrimitiveAssociationSemantics.get(prototype, "aliases", String.class, null);
  }

  @Override
  public boolean isValidName(String name) {
    // Excludes this prototype from the name query, so keeping the field's own name stays valid
    // while a name held by any other prototype fails.
    return QueryOperations.isEmpty(QueryOperations.exclude(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)), QueryOperations.singleton(prototype)));
  }

  @Override
  public String getWrongNameErrorMessage() {
    return "Field name should be unique";
  }

  @Override
  public int getStartStep() {
    return 0;
  }

  public void setTypeConversion(boolean need) {
    withTypeConversion = need;
  }

  @Override
  public String getLastWarning() {
    // Empty string when no conversion is flagged; otherwise a confirmation text.
    return withTypeConversion ? "The field type will be converted. You will not be able to revert this operation. Do you want to continue?" : "";
  }

  @Override
  public boolean isFinishEnable(int step) {
    // Step 0 cannot finish; any step from 1 upward can.
    return step >= 1;
  }

  @Override
  public String getActionName() {
    return "Save";
  }

  @Override
  public String getActionTitle() {
    return "Edit custom field";
  }

  @Override
  public void applyFor(final ModifiablePrototypeInfo info) throws MasterException {
    // Runs before the transaction opens, so if it throws, this method has not yet modified the
    // prototype.
    info.getDefaultsInfo().checkAutoAttachedConstraints();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Read before any property is overwritten, and compared to the chosen type by reference.
        CustomFieldType originalType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(EditStrategy.this.prototype, "AbstractCustomFieldPrototype")).getType(EditStrategy.this.prototype);
        // Conversion happens only when the chosen type differs from the stored one. It is queued
        // before the other properties are set, inside the same transaction, and its job starts
        // once the transaction commits, so it copies the edited prototype. The converter is looked
        // up by the original type and the target type's name.
        if (originalType != info.getType()) {
          ((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).findConverter(originalType, info.getTypeName()).convert(EditStrategy.this.prototype);
        }
        // Plain properties are written only after a conversion has been queued.
        PrimitiveAssociationSemantics.set(EditStrategy.this.prototype, "name", info.getPrototypeName(), String.class);
        PrimitiveAssociationSemantics.set(EditStrategy.this.prototype, "aliases", info.getAliases(), String.class);
        PrimitiveAssociationSemantics.set(EditStrategy.this.prototype, "defaultVisibility", info.getVisibility(), Boolean.class);
        PrimitiveAssociationSemantics.set(EditStrategy.this.prototype, "autoAttached", info.getDefaultsInfo().getAutoAttached(), Boolean.class);
        // The info object writes the privacy settings onto the prototype itself.
        info.setPrivacy(EditStrategy.this.prototype);
        // Replaces the one-to-one "defaults" aggregate with the edited defaults, linked back
        // through "prototype".
        AggregationAssociationSemantics.setOneToOne(EditStrategy.this.prototype, "defaults", "prototype", info.getDefaultsInfo().getEditedDefaults());
      }
    });
  }
}
