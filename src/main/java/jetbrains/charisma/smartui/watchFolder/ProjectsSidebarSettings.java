package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The projects section of a user's sidebar: the projects whose issues the user may read.
 */
public class ProjectsSidebarSettings {
  private final Entity user;

  public ProjectsSidebarSettings(Entity user) {
    this.user = user;
  }

  /**
   * By name when sorted, else in store order.
   */
  public Iterable<Entity> getFolders(boolean sorted) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), project, user)) {
        result.add(project);
      }
    }
    if (sorted) {
      Collections.sort(result, new Comparator<Entity>() {
        public int compare(Entity a, Entity b) {
          return PrimitiveAssociationSemantics.get(a, "name", String.class, "<noname>").compareToIgnoreCase(PrimitiveAssociationSemantics.get(b, "name", String.class, "<noname>"));
        }
      });
    }
    return result;
  }
}
