package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "Field", an element of a field bundle: properties name, description,
 * ordinal (its place in the bundle), colorIndex (0: no color); link bundle (back link of
 * FieldBundle.children).
 */
public class FieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Field";

  public FieldImpl() {
    requireProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The bundle's last element.
   */
  public static Entity constructor(String name, Entity bundle) {
    return DnqUtils.<FieldImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, bundle, __ENTITY_TYPE__);
  }

  protected Entity _constructor(String name, Entity bundle, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", QueryOperations.getSize(AssociationSemantics.getToMany(bundle, "children")), Integer.class);
    AggregationAssociationSemantics.createOneToMany(bundle, "children", "bundle", entity);
    return entity;
  }

  /**
   * A copy of the element, last in the bundle.
   */
  public Entity copyTo(Entity bundle, Entity entity) {
    Entity copy = _constructor(PrimitiveAssociationSemantics.get(entity, "name", String.class, null), bundle, entity.getType());
    PrimitiveAssociationSemantics.set(copy, "description", PrimitiveAssociationSemantics.get(entity, "description", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(copy, "colorIndex", PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, 0), Integer.class);
    return copy;
  }

  /**
   * The CSS class of the element's color, "" when it has none.
   */
  public String getMyColor(Entity entity) {
    int colorIndex = PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, 0);
    return (colorIndex == 0 ?
      "" :
      "color" + colorIndex
    );
  }
}
