package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "TeamcityBuildConfMapping": the changes of a build configuration
 * (teamcityBuildTypeId) of a CI server (link server) go to the issues of a project (link project);
 * property enabled.
 */
public class TeamcityBuildConfMappingImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TeamcityBuildConfMapping";

  public TeamcityBuildConfMappingImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The current user may read the mapped project.
   */
  public boolean isAccessible(Entity entity) {
    Entity project = AssociationSemantics.getToOne(entity, "project");
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.READ.get(), project);
  }

  /**
   * The current user may read the mapped project and the issue whose changes are looked for.
   */
  public boolean isAccessible(Entity issue, Entity entity) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), issue) && isAccessible(entity);
  }
}
