package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "AgileUserProfileSprint", the sprint a user last visited in a project (link
 * folder) and the swimlanes the user hides on it (link hiddenSwimlanes); a child of the profile's
 * visitedSprints.
 */
public class AgileUserProfileSprintImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileUserProfileSprint";

  public AgileUserProfileSprintImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity sprint, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "folder", AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"));
    DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
    return entity;
  }

  public static Entity constructor(Entity sprint) {
    return ((AgileUserProfileSprintImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, __ENTITY_TYPE__);
  }
}
