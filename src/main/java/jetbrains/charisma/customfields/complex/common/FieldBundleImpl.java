/*
 * Gives field bundles a required name and treats their elements as the children link, ordered by
 * ordinal. copyValuesFrom merges another bundle into this one by name: elements whose name is
 * already present are left alone, and the others are copied through their own persistent class,
 * which appends them at the end.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "FieldBundle", a bundle owning its elements (link children, aggregation,
 * back link "bundle"); elements are matched by name.
 */
public class FieldBundleImpl extends BundleImpl {
  private static String __ENTITY_TYPE__ = "FieldBundle";

  public FieldBundleImpl() {
    requireProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Subclasses such as the build bundle pass their own entity type, so this one constructor serves
   * them all.
   */
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * The elements in their order.
   */
  public Iterable<Entity> getElements(Entity bundle) {
    // Sorted by ordinal, the position FieldImpl assigns to an element when it is appended.
    return QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new SortByProperty(null, "ordinal", true));
  }

  public void copyValuesFrom(Entity source, Entity bundle) {
    // Example: the source holds A, B and C, and this bundle holds only B with ordinal 0; A and C
    // are copied with ordinals 1 and 2, and B is kept unchanged.
    for (Entity element : ((BundleImpl) DnqUtils.getPersistentClassInstance(source, "Bundle")).getElements(source)) {
      if (EntityOperations.equals(getCounterpart(element, bundle), null)) {
        ((FieldImpl) DnqUtils.getPersistentClassInstance(element, "Field")).copyTo(bundle, element);
      }
    }
  }

  protected Entity getCounterpart(Entity element, Entity bundle) {
    // Returns the first child of this bundle with the element's name, or null.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", PrimitiveAssociationSemantics.get(element, "name", String.class, null))));
  }
}
