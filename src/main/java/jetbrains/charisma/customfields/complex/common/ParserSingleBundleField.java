/*
 * Adapts a single-valued bundle custom field to issue search: it filters issues by a chosen value,
 * tests one issue against a value or an ordinal range, writes a value, sorts issues by the linked
 * value's ordinal, and lists the values in use. Each method handles a BundleCustomFieldValue and
 * passes any other value kind to the superclass. Reads and writes go through getCustomFieldType()
 * with getCustomFieldPrototype(), so the field type decides how the value is stored on the issue.
 * getUsedValues returns empty-value keywords for each readable project first, then the distinct
 * real values, together with their total count.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * T only types the value that filter reads from the field value; that value is passed on to the
 * field type unchanged.
 */
public class ParserSingleBundleField<T extends Entity> extends ParserBundleField {
  public ParserSingleBundleField(Entity customFieldPrototype, final BundleCustomFieldType customFieldType) {
    super(customFieldPrototype, customFieldType);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      T field = ((T) ((BundleCustomFieldValue) filterField).getFieldValue());
      // The search starts from every Issue, and the field type narrows it to issues whose value
      // for this prototype equals field.
      return this.getCustomFieldType().filterIssues(QueryOperations.<Entity>queryGetAll("Issue"), this.getCustomFieldPrototype(), field);
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      Entity field = ((BundleCustomFieldValue) filterField).getFieldValue();
      // The value is read through the field type for this prototype and cast to the Field entity
      // type, so it can be compared entity to entity with the filter value.
      Entity value = DnqUtils.cast(this.getCustomFieldType().getValue(issue, this.getCustomFieldPrototype()), "Field");
      return EntityOperations.equals(value, field);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Boolean setIssueValue(Entity issue, IFieldValue filterValue, Context context, Entity me) {
    if (filterValue instanceof BundleCustomFieldValue) {
      Entity value = ((BundleCustomFieldValue) filterValue).getFieldValue();
      this.getCustomFieldType().setValue(issue, this.getCustomFieldPrototype(), value);
      // Returning true reports that this class handled the write; other value kinds leave the
      // decision to the superclass.
      return true;
    }
    return super.setIssueValue(issue, filterValue, context, me);
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    // The range tuple holds a bundle, a lower ordinal and an upper ordinal; a null in any slot
    // leaves that side open, and a null tuple means the bounds give no usable range.
    Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);
    if (range != null) {
      final Entity value = DnqUtils.cast(this.getCustomFieldType().getValue(issue, this.getCustomFieldPrototype()), "Field");
      // An issue with no value for this field never matches a range; it falls through to the null
      // result.
      if (!(EntityOperations.equals(value, null))) {
        boolean matchesBundle = EntityOperations.equals(range._0(), null) || EntityOperations.equals(AssociationSemantics.<Entity>getToOne(value, "bundle"), range._0());
        // Both ends are inclusive: with bounds 2 and 5, ordinals 2, 3 and 5 match while 1 and 6
        // fail.
        boolean matchesLeft = range._1() == null || range._1().intValue() <= PrimitiveAssociationSemantics.get(value, "ordinal", Integer.class, null).intValue();
        boolean matchesRight = range._2() == null || PrimitiveAssociationSemantics.get(value, "ordinal", Integer.class, null).intValue() <= range._2().intValue();
        return matchesBundle && matchesLeft && matchesRight;
      }
    }
    // Null, not false, is returned when there is no range or the issue has no value.
    return null;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    super.sort(issues, ascDirection);
    // A null direction sorts ascending.
    ascDirection = ascDirection != null ? ascDirection : true;
    // The prototype's id is also the name of the link from Issue to its value, so it serves as the
    // property to sort through.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(this.getCustomFieldPrototype());
    String issueClass = "Issue";
    // The model metadata gives the entity type at the other end of that link, which the sort needs
    // to read ordinal from the linked value.
    String enumClass = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(propertyName).getOppositeEntityMetaData().getType();
    return QueryOperations.<Entity>query(issues, "Issue", new SortByLinkProperty(null, enumClass, "ordinal", propertyName, ascDirection));
  }

  @Override
  public Tuples._2<Iterable<IFieldValue>, Integer> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity folder, final Entity meUser) {
    // Filtering with a null value selects the issues that have no value for this field.
    Iterable<Entity> emptyValueIssues = this.getCustomFieldType().filterIssues(issues, this.getCustomFieldPrototype(), null);
    // One empty-value keyword is offered per distinct project that has such issues, not per issue.
    Iterable<Entity> emptyValueProjects = QueryOperations.<Entity>selectDistinct(emptyValueIssues, "project");
    List<IFieldValue> emptyFields = ListSequence.<IFieldValue>fromList(new ArrayList<IFieldValue>());
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, this.getCustomFieldPrototype());
      // Projects where the field is not attached, or where it cannot be read, add no keyword.
      if (!(EntityOperations.equals(projectCustomField, null)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isReadAccessible(projectCustomField)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), projectCustomField));
      }
    }
    // Issues without a value are removed so that selectValues sees only issues with a real value.
    issues = QueryOperations.<Entity>exclude(issues, emptyValueIssues);
    Iterable<Entity> values = this.getCustomFieldType().selectValues(issues, this.getCustomFieldPrototype());
    // With one project the values are ordered by their ordinal; otherwise they are ordered by
    // name.
    if (!(EntityOperations.equals(singleProject, null))) {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "ordinal", true));
    } else {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "name", true));
    }
    Iterable<IFieldValue> nonEmptyFields = Sequence.fromIterable(values).<IFieldValue>select(new ISelector<Entity, IFieldValue>() {
      @Override
      public IFieldValue select(Entity it) {
        return BundleCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it, getKey());
      }
    });
    // The count adds the empty keywords to the number of values: two readable projects with empty
    // issues and three used values give 5.
    return MultiTuple.<Iterable<IFieldValue>,Integer>from(ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(nonEmptyFields)), ListSequence.fromList(emptyFields).count() + QueryOperations.getSize(values));
  }
}
