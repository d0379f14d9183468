/*
 * Connects a float-valued custom field to the search query parser. When a parsed value is a
 * FloatFieldValue, filtering, single-issue matching and range queries go to the "floatFieldType"
 * bean looked up through ServiceLocator; other value kinds go to the superclass. The two range
 * methods share getRange, which needs both bounds to be float values and puts them in ascending
 * order. Sorting orders issues by the persistent property named by the field prototype's id.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserFloatField extends CategorizedCustomField {
  public ParserFloatField(Entity field) {
    super(field);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return FloatFieldType.FLOATS_TREES;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Float values are accepted whatever the activity or projects; any other value kind is left to
    // the superclass check.
    return value instanceof FloatFieldValue ? true : super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof FloatFieldValue) {
      Float floatValue = ((FloatFieldValue) filterField).getFieldValue();
      // The filter runs over every Issue entity, not over a narrowed set passed in by the caller.
      return ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).filterIssues(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), floatValue);
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof FloatFieldValue) {
      Float floatValue = ((FloatFieldValue) filterField).getFieldValue();
      // Matching is exact equality through Float.equals, so a null filter value matches only an
      // issue whose stored value is also null.
      return equalsNullSafe(((FloatFieldType) ServiceLocator.getBean("floatFieldType")).getValue(issue, this.getCustomFieldPrototype()), floatValue);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    Tuples._2<Float, Float> range = getRange(leftBound, rightBound);
    if (range != null) {
      return ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).rangeFilterIssues(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), range._0(), range._1());
    }
    // Null means a bound was not a float value, so this field cannot answer the range query.
    return null;
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    Tuples._2<Float, Float> range = getRange(leftBound, rightBound);
    if (range != null) {
      Float value = ((FloatFieldType) ServiceLocator.getBean("floatFieldType")).getValue(issue, this.getCustomFieldPrototype());
      if (value != null) {
        // A null bound leaves that side open: with bounds (null, 5.0), the values 3.0 and 5.0
        // match but 6.0 does not.
        boolean matchesLeft = (range._0() == null || range._0() <= value);
        boolean matchesRight = (range._1() == null || value <= range._1());
        return matchesLeft && matchesRight;
      }
    }

    // This null is returned both when the bounds are not floats and when the issue has no value,
    // so the caller gets null rather than false.
    return null;
  }

  private Tuples._2<Float, Float> getRange(IFieldValue leftBound, IFieldValue rightBound) {
    if (leftBound instanceof FloatFieldValue && rightBound instanceof FloatFieldValue) {
      FloatFieldValue l = (FloatFieldValue) leftBound;
      FloatFieldValue r = (FloatFieldValue) rightBound;
      Float left = l.getFieldValue();
      Float right = r.getFieldValue();
      // order the bounds so that left is the lower one
      if (left != null && right != null && left > right) {
        Float buff = right;
        right = left;
        left = buff;
      }
      return MultiTuple.<Float, Float>from(left, right);
    }

    return null;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction defaults to ascending.
    ascDirection = ascDirection != null ? ascDirection : true;
    // The custom field's id is used as the name of the Issue property to sort on.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(
            this.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(this.getCustomFieldPrototype());

    return QueryOperations.query(issues, "Issue", new SortByProperty(null, propertyName, ascDirection));
  }


  private static boolean equalsNullSafe(Object first, Object second) {
    // Two nulls count as equal; a null and a non-null value do not.
    return first != null ? first.equals(second) : first == second;
  }
}
