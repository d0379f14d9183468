/*
 * create runs one transaction: it calls fill only when the store has no User, then publishes the
 * All Users group and the application metadata as beans on every start. fill builds the data in
 * dependency order: operations, then permissions linking to them, roles, the group with its role,
 * the users, metadata, the Subtask link type, and last the custom fields' initial data. newEntity,
 * and so every creator here, needs the current transient session of a running transaction.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityRef;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.TimeZone;

import jetbrains.charisma.authentication.DatabaseAuthenticationManager;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.PredefinedEntityRef;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

/**
 * What a fresh install has: the operations and permissions the code names, the roles
 * "Administrator" (every permission) and "Reporter", the group "All Users" (every user but the
 * guest; Reporter in all projects), the root user (Administrator; password from setting
 * root.password, default "root"), the guest, the application metadata and the "Subtask" link type.
 */
public class InitialData {
  /**
   * The one name used both to create the group and to look it up in create.
   */
  public static final String ALL_USERS = "All Users";
  /**
   * Each row: the predefined ref whose name becomes the Permission's name, its title, and the
   * operation ref it links to; every row is granted to Administrator.
   */
  private static final Object[][] PERMISSIONS = {
    {PermissionImpl.ADMIN_APP, "Administer Application", OperationImpl.UPDATE},
    {PermissionImpl.CREATE_COMMENT, "Create Comment", OperationImpl.UPDATE},
    {PermissionImpl.CREATE_ISSUE, "Create Issue", OperationImpl.UPDATE},
    {PermissionImpl.CREATE_PROJECT, "Create Project", OperationImpl.UPDATE},
    {PermissionImpl.CREATE_WATCH_FOLDER, "Create Saved Search and Tag", OperationImpl.UPDATE},
    {PermissionImpl.DELETE_ISSUE, "Delete Issue", OperationImpl.UPDATE},
    {PermissionImpl.PRIVATE_UPDATE_ISSUE, "Update Private Fields of Issue", OperationImpl.UPDATE},
    {PermissionImpl.READ_ISSUE, "Read Issue", OperationImpl.READ},
    {PermissionImpl.READ_PROJECT, "Read Project", OperationImpl.READ},
    {PermissionImpl.READ_USER, "Read User", OperationImpl.READ},
    {PermissionImpl.READ_USERGROUP, "Read Group", OperationImpl.READ},
    {PermissionImpl.UPDATE_ISSUE, "Update Issue", OperationImpl.UPDATE},
    {PermissionImpl.UPDATE_PROJECT, "Update Project", OperationImpl.UPDATE}
  };

  public InitialData() {
  }

  /**
   * Fills an empty store, then registers the beans that are entities of it.
   */
  public static void create() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // An empty User table marks a fresh store; once any user exists fill never runs again,
        // even if other initial data is absent.
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("User"))) {
          fill();
        }
        ServiceLocator.setBean("allUsersGroup", QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", ALL_USERS))));
        ServiceLocator.setBean("applicationMetaData", QueryOperations.getFirst(QueryOperations.queryGetAll("ApplicationMetaData")));
      }
    });
  }

  private static void fill() {
    // Operations come first: each permission below links to its operation through the same refs'
    // get().
    for (EntityRef operation : new EntityRef[]{OperationImpl.READ, OperationImpl.UPDATE}) {
      PrimitiveAssociationSemantics.set(newEntity("Operation"), "name", ((PredefinedEntityRef) operation).getName(), String.class);
    }
    Entity administrator = createRole("Administrator");
    for (Object[] permission : PERMISSIONS) {
      Entity entity = newEntity("Permission");
      PrimitiveAssociationSemantics.set(entity, "name", ((PredefinedEntityRef) permission[0]).getName(), String.class);
      PrimitiveAssociationSemantics.set(entity, "title", (String) permission[1], String.class);
      DirectedAssociationSemantics.setToOne(entity, "operation", ((EntityRef) permission[2]).get());
      DirectedAssociationSemantics.createToMany(administrator, "permissions", entity);
    }
    PrimitiveAssociationSemantics.setBlob(administrator, "description", "Administrator may do everything.");
    Entity reporter = createRole("Reporter");
    IsReporterUtil.addReportersPermissions(reporter);
    IsReporterUtil.setReportersDescription(reporter);
    Entity allUsers = createGroup(ALL_USERS);
    // Registered at once: users' permissions, computed while this is committed, include its roles.
    ServiceLocator.setBean("allUsersGroup", allUsers);
    UserRoleImpl.createRoleForGroup(allUsers, reporter);
    // Root's password comes from the root.password system property, "root" when unset, and is
    // hashed by createUser; root gets the Administrator role directly, not through a group.
    UserRoleImpl.createRoleForUser(createUser(UserImpl.ROOT_LOGIN, System.getProperty("root.password", "root"), "Root", null), administrator);
    // Created with a null password and no email.
    createUser(UserImpl.GUEST_LOGIN, null, "Guest", null);
    Entity amd = newEntity("ApplicationMetaData");
    // 500 export items; the default time zone is the JVM's at install time, stored by its ID.
    PrimitiveAssociationSemantics.set(amd, "maxExportItems", 500, Integer.class);
    PrimitiveAssociationSemantics.set(amd, "defaultTimeZone", TimeZone.getDefault().getID(), String.class);
    // The Subtask link, directed and aggregating, reads "parent for" from source to target and
    // "subtask of" back.
    Entity subtask = IssueLinkPrototypeImpl.constructor();
    PrimitiveAssociationSemantics.set(subtask, "name", IssueLinkTypeAux.SUBTASK, String.class);
    PrimitiveAssociationSemantics.set(subtask, "sourceToTarget", "parent for", String.class);
    PrimitiveAssociationSemantics.set(subtask, "targetToSource", "subtask of", String.class);
    PrimitiveAssociationSemantics.set(subtask, "directed", true, Boolean.class);
    PrimitiveAssociationSemantics.set(subtask, "aggregation", true, Boolean.class);
    // Same transaction: the custom fields' State and Assignee prototypes are created along with
    // the rest.
    CustomFieldsSetup.createInitialData();
  }

  /**
   * A user who may log in with the password (none: may not log in).
   */
  public static Entity createUser(String login, String password, String fullName, String email) {
    Entity user = newEntity("User");
    PrimitiveAssociationSemantics.set(user, "login", login, String.class);
    // Only the hash of the password is stored; null stays null.
    PrimitiveAssociationSemantics.set(user, "password", (password == null ? null : DatabaseAuthenticationManager.hash(password)), String.class);
    PrimitiveAssociationSemantics.set(user, "fullName", fullName, String.class);
    PrimitiveAssociationSemantics.set(user, "email", email, String.class);
    return user;
  }

  public static Entity createGroup(String name) {
    Entity group = newEntity("UserGroup");
    PrimitiveAssociationSemantics.set(group, "name", name, String.class);
    return group;
  }

  public static Entity createRole(String name) {
    Entity role = newEntity("Role");
    PrimitiveAssociationSemantics.set(role, "name", name, String.class);
    return role;
  }

  /**
   * Creates the entity in the current transient session; callers run inside _Txn.run, which
   * supplies that session.
   */
  private static Entity newEntity(String type) {
    return ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity(type);
  }
}
