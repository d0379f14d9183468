/*
 * Base for field types that keep one plain value directly as an issue property named by the
 * prototype's id. setValue and getValue write and read that property, typed by getValueClass.
 * setValues and getValues adapt it to the multi-value interface by taking the first value or
 * returning zero or one values. Filtering queries issues by property equality, and the comparator
 * puts a missing value first.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A field type whose value is one plain value, held by the issue in the property named by the
 * prototype id, of the class getValueClass gives.
 */
public abstract class SimpleCustomFieldType<V> extends CustomFieldType<Entity, V> {
  protected SimpleCustomFieldType() {
  }

  public abstract Class getValueClass();

  /**
   * For example, Float.class gives "Float"; getValue passes the same simple name to
   * DnqUtils.convert.
   */
  public String getValueType() {
    return getValueClass().getSimpleName();
  }

  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller(this);
  }

  protected AloneCustomField createAloneCustomField() {
    return new AloneCustomField(this);
  }

  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return ProjectCustomFieldImpl.constructor(project, prototype);
  }

  public CustomFieldWrapper<Entity, V> getFieldWrapper(Entity issue, Entity projectCustomField) {
    return new SimpleCustomFieldType.SimpleFieldWrapper<V>(issue, projectCustomField);
  }

  @SuppressWarnings("unchecked")
  public void setValue(Entity issue, Entity prototype, V value) {
    // The property name is the prototype id from getId, the same name that getValue and
    // filterIssues use.
    PrimitiveAssociationSemantics.set(issue, getId(prototype), value, (Class<V>) getValueClass());
  }

  @SuppressWarnings("unchecked")
  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first of the given values is stored; any further values are ignored.
    setValue(issue, prototype, (V) Sequence.fromIterable(values).first());
  }

  @SuppressWarnings("unchecked")
  public V getValue(Entity issue, Entity prototype) {
    // The raw property is read with a null default and converted through DnqUtils.convert, using
    // the value class's simple name.
    return (V) DnqUtils.convert(PrimitiveAssociationSemantics.get(issue, getId(prototype), null), getValueClass().getSimpleName());
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    V value = getValue(issue, prototype);
    // A missing value gives an empty list rather than a list holding null, so callers always see
    // zero or one values.
    return (value == null ?
      Collections.emptyList() :
      Collections.<Object>singletonList(value)
    );
  }

  /**
   * No value first.
   */
  @SuppressWarnings("unchecked")
  public int compare(Object o1, Object o2) {
    if (o1 == null || o2 == null) {
      // A missing value sorts before everything, and two missing values are equal: (null, 5) gives
      // -1 and (5, null) gives 1.
      return (o1 == null ? (o2 == null ? 0 : -1) : 1);
    }
    // Non-null values are compared through their own compareTo, so both must be Comparable with
    // each other.
    return ((Comparable<Object>) o1).compareTo(o2);
  }

  public boolean isMultiValue() {
    return false;
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, V value) {
    // Matches, within the given issues, those whose property equals the value.
    return QueryOperations.query(issues, "Issue", new PropertyEqual(getId(prototype), value));
  }

  protected static String getId(Entity prototype) {
    // The id comes from the prototype's persistent class, and it doubles as the property name on
    // every issue.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
  }

  public static class SimpleFieldWrapper<V> extends CustomFieldWrapper<Entity, V> implements SimpleCustomFieldWrapper {
    public SimpleFieldWrapper(Entity issue, Entity field) {
      super(issue, field);
    }
  }
}
