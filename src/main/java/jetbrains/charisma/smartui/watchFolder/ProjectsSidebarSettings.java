package jetbrains.charisma.smartui.watchFolder;

import java.util.List;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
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
   * By name when sorted (ignoring case).
   */
  public Iterable<Entity> getFolders(boolean sorted) {
    List<Entity> projects = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects(PermissionImpl.READ_ISSUE.get(), user);
    return (sorted ?
      WatchFolderImpl.byName(projects) :
      projects
    );
  }
}
