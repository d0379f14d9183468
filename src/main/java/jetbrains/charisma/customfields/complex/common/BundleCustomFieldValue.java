package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;

/**
 * A bundle element named in a query, as a value of the field it was filed for.
 */
public class BundleCustomFieldValue extends BaseFieldValue<Entity> {
  private final BaseField field;

  public BundleCustomFieldValue(Entity element, BaseField field) {
    super(element, keyword(element), field.getPresentation(), 0);
    this.field = field;
  }

  public BaseField getAloneField() {
    return field;
  }

  /**
   * The keyword filed for the element in the tree of the key, or null when it is not installed.
   */
  public static IFieldValue findKeyWord(PrefixTrees prefixTrees, Entity element, String key) {
    PrefixTree<IFieldValue> tree = prefixTrees.getTree(key);
    if (tree != null) {
      for (IFieldValue value : tree.get(keyword(element))) {
        if (value instanceof BundleCustomFieldValue && EntityOperations.equals(element, ((BundleCustomFieldValue) value).getFieldValue())) {
          return value;
        }
      }
    }
    return null;
  }

  /**
   * An element is written by its name, a user by login.
   */
  public static String keyword(Entity element) {
    return PrimitiveAssociationSemantics.get(element, "name", String.class, PrimitiveAssociationSemantics.get(element, "login", String.class, null));
  }
}
