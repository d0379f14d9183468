package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The query-language field of one custom-field prototype. Here it knows the values of its own
 * trees and "no value" of a project field; the field kinds add their own values, ranges and order.
 * Fields of one class and prototype are equal.
 */
public class CategorizedCustomField extends BaseField {
  private final Entity prototype;

  public CategorizedCustomField(Entity prototype) {
    this.prototype = prototype;
  }

  public Entity getCustomFieldPrototype() {
    return prototype;
  }

  public String getPresentation() {
    return PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  /**
   * The keys of the trees the field's values are looked up in.
   */
  public Iterable<String> getTreeKeys() {
    return Collections.singletonList(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  /**
   * The first value written so in the field's trees that the field accepts, or null.
   */
  public IFieldValue findFieldValue(String text) {
    PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
    for (String key : Sequence.fromIterable(getTreeKeys())) {
      PrefixTree<IFieldValue> tree = prefixTrees.getTree(key);
      for (IFieldValue value : (tree == null ?
        Collections.<IFieldValue>emptyList() :
        tree.get(text)
      )) {
        if (acceptsFieldValue(Context.Activity.FILTER, Collections.<Entity>emptyList(), value)) {
          return value;
        }
      }
    }
    return null;
  }

  /**
   * A value of this field; "no value" only of a project field in the given projects (any project
   * when none are given).
   */
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    if (!(value instanceof BaseFieldValue) || !(equals(((BaseFieldValue) value).getAloneField()))) {
      return false;
    }
    return !(value instanceof EmptyCustomFieldValue) || Sequence.fromIterable(projects).isEmpty() || Sequence.fromIterable(projects).contains(AssociationSemantics.getToOne(((EmptyCustomFieldValue) value).getFieldValue(), "project"));
  }

  /**
   * "No value" of a project field gives that project's issues without a value; other values give
   * nothing here.
   */
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldValue) {
      Entity projectField = ((EmptyCustomFieldValue) filterField).getFieldValue();
      return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).filterIssues(null, projectField);
    }
    return QueryOperations.empty("Issue");
  }

  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof EmptyCustomFieldValue) {
      Entity projectField = ((EmptyCustomFieldValue) filterField).getFieldValue();
      return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(projectField, "project")) && Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)).isEmpty();
    }
    return false;
  }

  /**
   * Sets the value a command names: none for "no value"; false for a value of another field.
   */
  public Boolean setIssueValue(Entity issue, IFieldValue filterValue, Context context, Entity me) {
    if (!(acceptsFieldValue(Context.Activity.COMMAND, Collections.<Entity>emptyList(), filterValue))) {
      return false;
    }
    Object value = (filterValue instanceof EmptyCustomFieldValue ?
      null :
      ((BaseFieldValue) filterValue).getFieldValue()
    );
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
    return true;
  }

  /**
   * Null: the field takes no ranges.
   */
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    return null;
  }

  /**
   * Null: the field takes no ranges.
   */
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    return null;
  }

  /**
   * The issues as given: the field has no order of its own.
   */
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    return issues;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && EntityOperations.equals(prototype, ((CategorizedCustomField) o).prototype);
  }

  @Override
  public int hashCode() {
    return prototype.hashCode();
  }
}
