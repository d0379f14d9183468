/*
 * Holds the behaviour of link-type entities. run() registers this instance under
 * "IssueLinkPrototype", and constructor() creates new entities through that registered instance.
 * The instance holds no entity of its own, so each method takes the entity it works on. addLink
 * writes a mirrored pair of to-many links named by DirectedLink, and getRoleName reads the label
 * for either side.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "IssueLinkPrototype", a link type: properties name, sourceToTarget (outward
 * role, e.g. "parent for"), targetToSource (inward role, e.g. "subtask of"), directed, aggregation.
 */
public class IssueLinkPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueLinkPrototype";

  public IssueLinkPrototypeImpl() {
    // Both calls name "name"; find() looks a type up by this same property and takes the first
    // match.
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
  }

  public static Entity find(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /**
   * Built from the entity argument rather than from this instance; the direction chooses the
   * ".out" or ".in" suffix.
   */
  public DirectedLink getDirectedLink(LinkDirection direction, Entity entity) {
    return new DirectedLink(entity, direction);
  }

  /**
   * Links the source to the target by this type, both ways; a link already there is kept as is.
   */
  public void addLink(Entity source, Entity target, Entity entity) {
    String outward = getDirectedLink(LinkDirection.OUTWARD, entity).getLinkName();
    // Only the source's outward side is checked, so if it already holds the target nothing is
    // written, not even the inward side. For a prototype with local id 7, the source gets
    // link7.out pointing to the target and the target gets link7.in pointing to the source.
    if (!(QueryOperations.contains(AssociationSemantics.getToMany(source, outward), target))) {
      DirectedAssociationSemantics.createToMany(source, outward, target);
      DirectedAssociationSemantics.createToMany(target, getDirectedLink(LinkDirection.INWARD, entity).getLinkName(), source);
    }
  }

  public String getRoleName(boolean outward, Entity entity) {
    // Either property may be unset, in which case the default passed here, null, applies.
    return (outward ?
      PrimitiveAssociationSemantics.get(entity, "sourceToTarget", String.class, null) :
      PrimitiveAssociationSemantics.get(entity, "targetToSource", String.class, null)
    );
  }
}
