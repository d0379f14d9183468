/*
 * Float field type whose values are parsed from trimmed text. install registers a prefix tree
 * under "FLOAT" that parses each lookup key on demand and returns one field value or none. The
 * custom installer creates a ParserFloatField for each prototype, and range filtering queries
 * issues by property range.
 */
package jetbrains.charisma.customfields.simple.floatType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * Bean "floatFieldType": a number with a fraction. Numbers in a query are found in the FLOAT tree,
 * which reads any number rather than holding keys.
 */
public class FloatFieldType extends SimpleCustomFieldType<Float> {
  public static final String FLOAT = "FLOAT";
  /**
   * A list holding only the "FLOAT" tree name.
   */
  public static Iterable<String> FLOATS_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), FLOAT);

  public FloatFieldType() {
  }

  public Class getValueClass() {
    return Float.class;
  }

  public Float createValueFromString(String value) {
    // Surrounding whitespace is trimmed, so " 2.5 " gives 2.5. Text that is not a number throws
    // NumberFormatException, which the tree lookup in install relies on.
    return Float.valueOf(value.trim());
  }

  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller(this) {
      protected BaseField createField(Entity prototype) {
        return new ParserFloatField(prototype);
      }
    };
  }

  public void install() {
    super.install();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(FLOAT, new PrefixTree<IFieldValue>() {
      public List<IFieldValue> get(String key) {
        try {
          // Any key that parses, such as "3" giving 3.0, yields one value tied to this type's
          // alone custom field.
          return Collections.<IFieldValue>singletonList(new FloatFieldValue(createValueFromString(key), getAloneCustomField()));
        } catch (NumberFormatException e) {
          // A key that does not parse yields no match instead of letting the exception escape the
          // lookup.
          return Collections.emptyList();
        }
      }
    }, PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
  }

  /**
   * The issues whose value lies between the bounds, both included; a null bound leaves its side
   * open.
   */
  public Iterable<Entity> rangeFilterIssues(Iterable<Entity> issues, Entity prototype, Float low, Float high) {
    // The property name is the prototype id, as in filterIssues, and the bounds are passed as
    // given to PropertyRange.
    return QueryOperations.query(issues, "Issue", new PropertyRange(getId(prototype), low, high));
  }
}
