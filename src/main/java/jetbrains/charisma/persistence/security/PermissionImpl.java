package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "Permission": properties "name" (the constant's name) and "title", link
 * "operation". Roles hold permissions; a user holds a permission in the projects of the UserRole
 * entries that grant one of its roles.
 */
public class PermissionImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Permission";
  public static EntityRef ADMIN_APP = permission("ADMIN_APP");
  public static EntityRef CREATE_COMMENT = permission("CREATE_COMMENT");
  public static EntityRef CREATE_ISSUE = permission("CREATE_ISSUE");
  public static EntityRef CREATE_PROJECT = permission("CREATE_PROJECT");
  public static EntityRef CREATE_WATCH_FOLDER = permission("CREATE_WATCH_FOLDER");
  public static EntityRef DELETE_ISSUE = permission("DELETE_ISSUE");
  public static EntityRef PRIVATE_UPDATE_ISSUE = permission("PRIVATE_UPDATE_ISSUE");
  public static EntityRef READ_ISSUE = permission("READ_ISSUE");
  public static EntityRef READ_PROJECT = permission("READ_PROJECT");
  public static EntityRef READ_USER = permission("READ_USER");
  public static EntityRef READ_USERGROUP = permission("READ_USERGROUP");
  public static EntityRef UPDATE_ISSUE = permission("UPDATE_ISSUE");
  public static EntityRef UPDATE_PROJECT = permission("UPDATE_PROJECT");

  public PermissionImpl() {
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  private static EntityRef permission(String name) {
    return new PredefinedEntityRef(__ENTITY_TYPE__, name);
  }
}
