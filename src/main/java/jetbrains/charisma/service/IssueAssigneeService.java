package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Who issues are assigned to, through the projects' assignee fields.
 */
public class IssueAssigneeService {
  public IssueAssigneeService() {
  }

  /**
   * The issue's assignee; null when it has none or its project no assignee field.
   */
  public static Entity getAssignee(Entity issue) {
    Entity field = getField(AssociationSemantics.getToOne(issue, "project"));
    if (EntityOperations.equals(field, null)) {
      return null;
    }
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    return (Entity) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValue(issue, prototype);
  }

  /**
   * The groups whose members may be assigned issues of the project.
   */
  public static Iterable<Entity> getAssigneeGroups(Entity project) {
    return getFromBundle(project, "groups");
  }

  /**
   * The users who may be assigned issues of the project by name, not through a group.
   */
  public static Iterable<Entity> getIndividualAssignees(Entity project) {
    return getFromBundle(project, "individuals");
  }

  private static Iterable<Entity> getFromBundle(Entity project, String link) {
    Entity field = getField(project);
    return (EntityOperations.equals(field, null) ?
      QueryOperations.empty("User") :
      AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), link)
    );
  }

  private static Entity getField(Entity project) {
    return ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, false);
  }
}
