/*
 * Lists the predefined permissions a reporter gets: reading projects and issues, and creating
 * issues, comments and watch folders.
 */
package jetbrains.charisma.persistence.user;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.Entity;

/**
 * Bean "reporterPermissions": what the predefined Reporter role grants.
 */
public class ReporterPermissions {
  public ReporterPermissions() {
  }

  public Iterable<Entity> getPermissions() {
    List<Entity> result = new ArrayList<Entity>();
    // Each ref queries the store by name again; a lookup that yields null is skipped rather than
    // added, so the list can hold fewer than five entries.
    for (Entity permission : new Entity[]{PermissionImpl.READ_PROJECT.get(), PermissionImpl.READ_ISSUE.get(), PermissionImpl.CREATE_ISSUE.get(), PermissionImpl.CREATE_COMMENT.get(), PermissionImpl.CREATE_WATCH_FOLDER.get()}) {
      if (permission != null) {
        result.add(permission);
      }
    }
    return result;
  }
}
