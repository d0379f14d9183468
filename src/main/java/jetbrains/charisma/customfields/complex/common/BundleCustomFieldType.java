/*
 * Holds the behaviour of custom fields whose single value is an entity from a bundle. Subclasses
 * name the bundle and value entity types, and everything else rests on the issue link named by the
 * prototype's id: reading, writing, filtering and collecting values all go through getId. The
 * keyword installer gives the query parser one entry for each element of each project field's
 * bundle, keyed by the element's name or, for users, login. compare orders values by ordinal and
 * then by keyword.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A field type whose value is one element of the project field's bundle, held by the issue in the
 * link named by the prototype id. Its keywords are the field's name and the elements' names.
 */
public abstract class BundleCustomFieldType extends CustomFieldType<Entity, Entity> {
  protected BundleCustomFieldType() {
  }

  /**
   * The entity type of the bundles the project fields take their values from.
   */
  public abstract String getBundleType();

  /**
   * Returns the first bundle of the subclass's type with that name, or null when none matches;
   * nothing here requires names to be unique.
   */
  public Entity findBundle(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, getBundleType(), new PropertyEqual("name", name)));
  }

  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller(this) {
      protected Iterable<String> getSources() {
        return Arrays.asList("CustomFieldPrototype", "ProjectCustomField", "Bundle", "Field");
      }

      protected BaseField createField(Entity prototype) {
        return new ParserSingleBundleField<Entity>(prototype, BundleCustomFieldType.this);
      }

      // Each element of the project field's bundle is put under its keyword; a project field with
      // no bundle adds nothing.
      protected void addValues(PrefixTree<IFieldValue> values, BaseField field, Entity projectField) {
        Entity bundle = AssociationSemantics.getToOne(projectField, "bundle");
        if (!(EntityOperations.equals(bundle, null))) {
          for (Entity element : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)) {
            values.put(BundleCustomFieldValue.keyword(element), new BundleCustomFieldValue(element, field));
          }
        }
      }
    };
  }

  protected AloneCustomField createAloneCustomField() {
    return new AloneCustomField(this);
  }

  /**
   * Without a bundle: the prototype's defaults, applied next, usually give one.
   */
  protected Entity createProjectCustomField(Entity project, Entity prototype) {
    return ProjectCustomFieldImpl.constructor(project, prototype);
  }

  /**
   * The first element so named among all bundles.
   */
  public Entity createValueFromString(String value) {
    // Searches elements of the value type in every bundle, not only one project's, so when two
    // bundles both hold "1.0" the result may come from either.
    return QueryOperations.getFirst(QueryOperations.query(null, getValueType(), new PropertyEqual("name", value)));
  }

  public CustomFieldWrapper<Entity, Entity> getFieldWrapper(Entity issue, Entity projectCustomField) {
    return new CustomFieldWrapper<Entity, Entity>(issue, projectCustomField) {};
  }

  public void setValue(Entity issue, Entity prototype, Entity value) {
    // The value is held in a to-one link named by the prototype's id, so setting it replaces any
    // earlier value.
    DirectedAssociationSemantics.setToOne(issue, getId(prototype), value);
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first value is used, since the field holds one value.
    setValue(issue, prototype, (Entity) Sequence.fromIterable(values).first());
  }

  public Entity getValue(Entity issue, Entity prototype) {
    return AssociationSemantics.getToOne(issue, getId(prototype));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    Entity value = getValue(issue, prototype);
    // Returns an empty list when there is no value and a one-element list otherwise.
    return (value == null ?
      Collections.emptyList() :
      Collections.<Object>singletonList(value)
    );
  }

  /**
   * Elements in their bundle's order, then by name.
   */
  public int compare(Object o1, Object o2) {
    // Example: ordinals 2 and 5 give a negative result; with equal ordinals, "1.0" sorts before
    // "1.1" by keyword.
    int c = Integer.compare(PrimitiveAssociationSemantics.get((Entity) o1, "ordinal", Integer.class, null), PrimitiveAssociationSemantics.get((Entity) o2, "ordinal", Integer.class, null));
    return (c != 0 ?
      c :
      BundleCustomFieldValue.keyword((Entity) o1).compareTo(BundleCustomFieldValue.keyword((Entity) o2))
    );
  }

  public boolean isMultiValue() {
    return false;
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    // Keeps the issues whose link for this prototype points at the value.
    return QueryOperations.query(issues, "Issue", new LinkEqual(getId(prototype), value));
  }

  /**
   * The distinct values the issues hold.
   */
  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    // Follows the link from each issue and returns the distinct targets.
    return QueryOperations.selectDistinct(issues, getId(prototype));
  }

  protected static String getId(Entity prototype) {
    // The prototype's persistent class gives the id that is used as the link name.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
  }
}
