/*
 * Picks a default project for a user's agile views. It tries the first project of the profile's
 * filter folder, then the project of the profile's lastCreated entity. If the candidate is null or
 * the user lacks READ_ISSUE on it, it falls back to the first project the user can read issues in.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserExt {

  public static Entity getDefaultAgileProject(final Entity __this) {
    final Entity userProfile = AssociationSemantics.getToOne(__this, "profile");
    // Without a filter folder the candidate is null; otherwise it is the first project from that
    // folder's project query.
    Entity filterProject = (EntityOperations.equals(AssociationSemantics.getToOne(userProfile, "filterFolder"), null)) ? null : QueryOperations.getFirst(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userProfile, "filterFolder"), "IssueFolder")).getQueryProjects(AssociationSemantics.getToOne(userProfile, "filterFolder")));
    Entity p = (EntityOperations.equals(filterProject, null)) ? AssociationSemantics.getToOne(AssociationSemantics.getToOne(userProfile, "lastCreated"), "project") : filterProject;
    // This also covers a remembered project the user can no longer read, such as one whose
    // permissions were withdrawn.
    if ((EntityOperations.equals(p, null)) || (!((UserImpl) DnqUtils.getPersistentClassInstance(__this, "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), p, __this))) {
      p = QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(__this, "User")).getProjects(PermissionImpl.READ_ISSUE.get(), __this));
    }
    return p;

  }
}
