package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

/**
 * The query-language field of a bundle prototype: its values are the bundle elements filed in the
 * tree of its key, and a range runs over the elements' order.
 */
public class ParserBundleField extends CategorizedCustomField {
  private final BundleCustomFieldType customFieldType;

  public ParserBundleField(Entity customFieldPrototype, BundleCustomFieldType customFieldType) {
    super(customFieldPrototype);
    this.customFieldType = customFieldType;
  }

  public BundleCustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  /**
   * The key of the tree the field's values are filed in.
   */
  public String getKey() {
    return Sequence.fromIterable(getTreeKeys()).first();
  }

  /**
   * The issues whose value lies in the range (see getRange); null when neither bound is an element.
   */
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    final Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);
    if (range == null) {
      return null;
    }
    return QueryOperations.query(QueryOperations.queryGetAll("Issue"), "Issue", new NodeBase() {
      public boolean matches(Entity issue) {
        Entity value = getCustomFieldType().getValue(issue, getCustomFieldPrototype());
        return !(EntityOperations.equals(value, null)) && (EntityOperations.equals(range._0(), null) || EntityOperations.equals(AssociationSemantics.getToOne(value, "bundle"), range._0())) && (range._1() == null || range._1() <= ordinal(value)) && (range._2() == null || ordinal(value) <= range._2());
      }

      public String toString() {
        return getPresentation() + " in " + range._1() + " .. " + range._2();
      }
    });
  }

  /**
   * The bundle and the ordinals of the bounds, the lower first. A bound that is not an element of
   * the field leaves its side open; the bundle is the bounds' common one, else null (any bundle).
   * Null when neither bound is an element.
   */
  public Tuples._3<Entity, Integer, Integer> getRange(IFieldValue leftBound, IFieldValue rightBound) {
    Entity left = element(leftBound);
    Entity right = element(rightBound);
    if (left == null && right == null) {
      return null;
    }
    Integer low = (left == null ?
      null :
      ordinal(left)
    );
    Integer high = (right == null ?
      null :
      ordinal(right)
    );
    if (low != null && high != null && low > high) {
      Integer buff = high;
      high = low;
      low = buff;
    }
    Entity bundle = (left == null || right == null || !(EntityOperations.equals(AssociationSemantics.getToOne(left, "bundle"), AssociationSemantics.getToOne(right, "bundle"))) ?
      null :
      AssociationSemantics.getToOne(left, "bundle")
    );
    return MultiTuple.<Entity, Integer, Integer>from(bundle, low, high);
  }

  /**
   * The keywords of the values the issues hold, by name, and their number.
   */
  public Tuples._2<Iterable<IFieldValue>, Integer> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity folder, Entity meUser) {
    List<IFieldValue> result = new ArrayList<IFieldValue>();
    for (Entity value : QueryOperations.query(getCustomFieldType().selectValues(issues, getCustomFieldPrototype()), "Field", new SortByProperty(null, "name", true))) {
      IFieldValue keyword = BundleCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), value, getKey());
      if (keyword != null) {
        result.add(keyword);
      }
    }
    return MultiTuple.<Iterable<IFieldValue>, Integer>from(result, result.size());
  }

  private Entity element(IFieldValue bound) {
    return (bound instanceof BundleCustomFieldValue && acceptsFieldValue(Context.Activity.FILTER, new ArrayList<Entity>(), bound) ?
      ((BundleCustomFieldValue) bound).getFieldValue() :
      null
    );
  }

  private static int ordinal(Entity element) {
    return PrimitiveAssociationSemantics.get(element, "ordinal", Integer.class, null);
  }
}
