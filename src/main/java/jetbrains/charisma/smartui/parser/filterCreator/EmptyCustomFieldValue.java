/*
 * Holds the "no value" keyword of a single project field. CustomFieldKeyWordInstaller files it,
 * and findKeyWord finds it again.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * "No value" of one project field, written as the field's null-value text (e.g. "Unassigned").
 */
public class EmptyCustomFieldValue extends BaseFieldValue<Entity> {
  private final BaseField field;

  public EmptyCustomFieldValue(Entity projectField, BaseField field) {
    // The presentation is the null-value text, and suggestions are described by the prototype's
    // name. matchStart is 0 because the installer files the value only under its whole text.
    super(projectField, PrimitiveAssociationSemantics.get(projectField, "nullValueText", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, null), 0);
    this.field = field;
  }

  public BaseField getAloneField() {
    // The installer passes the prototype's one shared field, so every project field of a prototype
    // answers with it.
    return field;
  }

  /**
   * The keyword the installer put into the prototype's tree for the project field; null while the
   * field's keywords are not installed.
   */
  public static IFieldValue findKeyWord(PrefixTrees prefixTrees, Entity projectField) {
    Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
    PrefixTree<IFieldValue> tree = prefixTrees.getTree(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
    if (tree != null) {
      for (IFieldValue value : tree.get(PrimitiveAssociationSemantics.get(projectField, "nullValueText", String.class, null))) {
        // A lookup by text can also return values of other project fields or values added by
        // addValues, so this filters by class and by project field.
        if (value instanceof EmptyCustomFieldValue && projectField.equals(((EmptyCustomFieldValue) value).getFieldValue())) {
          return value;
        }
      }
    }
    return null;
  }
}
