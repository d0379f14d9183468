/*
 * Creates two projects and a Developer role with read-project, read-issue and update-issue
 * permissions once for the class. The tests then grant that role to users and groups through
 * createRoleWithCheck and modifyRoleWithCheck, running each change as a given user through as().
 * Checks go through User.hasPermission, Issue.isAccessible and the reporter filters, each inside
 * its own transaction. Tests share the class data, so each creates its own users and keeps its
 * grants apart from the others.
 */
package jetbrains.charisma.persistence.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.Collections;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roles granted to users and groups for projects, in the program as the start sets it up; changes
 * are made as root unless said otherwise.
 */
public class UserRoleTest extends ProgramTestBase {
  /**
   * Set once in createData and shared by all tests; only users and groups are created per test.
   */
  private static Entity root;
  private static Entity alpha;
  private static Entity beta;
  private static Entity developer;

  @BeforeClass
  public static void createData() {
    _Txn.run(() -> {
      root = root();
      alpha = project("Alpha", "A");
      beta = project("Beta", "B");
      // The role starts empty and the loop gives it exactly three permissions, so anything beyond
      // them, such as what Administrator holds, is missing from it.
      developer = InitialData.createRole("Developer");
      for (Entity permission : new Entity[]{PermissionImpl.READ_PROJECT.get(), PermissionImpl.READ_ISSUE.get(), PermissionImpl.UPDATE_ISSUE.get()}) {
        DirectedAssociationSemantics.createToMany(developer, "permissions", permission);
      }
    });
  }

  @Test
  public void aRoleForSomeProjectsGrantsItsPermissionsThereOnly() {
    Entity dev = user("dev1");
    // Passes the user's own role entries and true; the group test passes the group's entries and
    // false instead.
    Entity ur = as(root, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(alpha), roles(dev), dev, true));
    _Txn.run(() -> {
      assertTrue(can(dev, PermissionImpl.UPDATE_ISSUE, alpha));
      assertFalse(can(dev, PermissionImpl.UPDATE_ISSUE, beta));
      assertTrue(users().hasPermission(PermissionImpl.UPDATE_ISSUE.get(), dev));
      assertEquals(Arrays.asList(alpha), users().getProjects(PermissionImpl.UPDATE_ISSUE.get(), dev));
      // The visible name is the role, a colon, then each project followed by '; ', giving
      // 'Developer: Alpha; ' for one project.
      assertEquals("Developer: Alpha; ", roleImpl().getVisibleName(ur));
      IssueImpl issues = (IssueImpl) DnqUtils.getPersistentClassInstance(null, "Issue");
      // A new issue in Alpha is updatable by dev while one in Beta is not, so issue access follows
      // the project-scoped grant.
      assertTrue(issues.isAccessible(OperationImpl.UPDATE.get(), dev, IssueImpl.constructor(root, alpha)));
      assertFalse(issues.isAccessible(OperationImpl.UPDATE.get(), dev, IssueImpl.constructor(root, beta)));
    });
    // Granting it for Beta too extends the same entry; removing projects narrows it, and removing
    // the last ones deletes it.
    assertTrue(EntityOperations.equals(ur, as(root, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(beta), roles(dev), dev, true))));
    // as() expects a result, so the lambda returns null.
    as(root, () -> {
      roleImpl().removeProjects(Arrays.asList(alpha), ur);
      return null;
    });
    _Txn.run(() -> assertTrue(can(dev, PermissionImpl.UPDATE_ISSUE, beta) && !(can(dev, PermissionImpl.UPDATE_ISSUE, alpha))));
    as(root, () -> {
      roleImpl().removeProjects(Arrays.asList(beta), ur);
      return null;
    });
    _Txn.run(() -> assertTrue(EntityOperations.isRemoved(ur) && !(users().hasPermission(PermissionImpl.UPDATE_ISSUE.get(), dev))));
  }

  @Test
  public void aRoleForAllProjectsCoversNewProjectsUntilNarrowed() {
    Entity dev = user("dev2");
    // An empty project list means all projects: the name reads 'Developer: All Projects', and
    // Gamma is covered although it is created after the grant.
    Entity ur = as(root, () -> UserRoleImpl.createRoleWithCheck(developer, Collections.<Entity>emptyList(), roles(dev), dev, true));
    Entity gamma = _Txn.eval(() -> project("Gamma", "G"));
    _Txn.run(() -> {
      assertEquals("Developer: All Projects", roleImpl().getVisibleName(ur));
      assertTrue(can(dev, PermissionImpl.UPDATE_ISSUE, alpha) && can(dev, PermissionImpl.UPDATE_ISSUE, beta) && can(dev, PermissionImpl.UPDATE_ISSUE, gamma));
    });
    // Modifying the all-projects entry with Alpha among its arguments narrows it to Alpha alone,
    // excluding Gamma as well as Beta; here the roles are passed as a supplier rather than a
    // collection.
    assertTrue(as(root, () -> UserRoleImpl.modifyRoleWithCheck(ur, developer, Collections.<Entity>emptyList(), Arrays.asList(alpha), () -> roles(dev), dev, true)));
    _Txn.run(() -> assertTrue(can(dev, PermissionImpl.UPDATE_ISSUE, alpha) && !(can(dev, PermissionImpl.UPDATE_ISSUE, beta)) && !(can(dev, PermissionImpl.UPDATE_ISSUE, gamma))));
  }

  @Test
  public void aGroupRoleGrantsItsMembersOnly() {
    Entity member = user("member");
    Entity outsider = user("outsider");
    Entity group = _Txn.eval(() -> {
      Entity qa = InitialData.createGroup("QA");
      // Membership is a groups link on the user; the outsider gets none, so only the member gains
      // the group's grant.
      DirectedAssociationSemantics.createToMany(member, "groups", qa);
      return qa;
    });
    // Passes the group's own role entries and false, so the grant belongs to the group rather than
    // to a user.
    as(root, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(beta), AssociationSemantics.getToMany(group, "groupRoles"), group, false));
    _Txn.run(() -> {
      assertTrue(can(member, PermissionImpl.UPDATE_ISSUE, beta));
      assertFalse(can(member, PermissionImpl.UPDATE_ISSUE, alpha));
      assertFalse(can(outsider, PermissionImpl.UPDATE_ISSUE, beta));
    });
  }

  @Test
  public void delegatingAPermissionOneLacksIsRefused() {
    Entity dev = user("dev3");
    Entity other = user("other");
    as(root, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(alpha), roles(dev), dev, true));
    // Administrator is not created by this class; it is looked up by name from what the start set
    // up.
    Entity administrator = _Txn.eval(() -> QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", "Administrator"))));
    // dev holds Developer only for Alpha, so granting it for Beta is refused with a
    // LogicException, as is granting Administrator even for Alpha.
    assertThrows(LogicException.class, () -> as(dev, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(beta), roles(other), other, true)));
    assertThrows(LogicException.class, () -> as(dev, () -> UserRoleImpl.createRoleWithCheck(administrator, Arrays.asList(alpha), roles(other), other, true)));
    // The refused calls leave other without any update-issue grant.
    _Txn.run(() -> assertFalse(users().hasPermission(PermissionImpl.UPDATE_ISSUE.get(), other)));
    // Delegating the same role for the same project dev holds succeeds and returns the new entry.
    assertNotNull(as(dev, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(alpha), roles(other), other, true)));
    _Txn.run(() -> assertTrue(can(other, PermissionImpl.UPDATE_ISSUE, alpha)));
  }

  @Test
  public void aUserIsAReporterWhileHoldingOnlyReporterPermissions() {
    // Every user is in "All Users", which holds the Reporter role.
    Entity reporter = user("reporter");
    _Txn.run(() -> {
      // A fresh user can create issues in Beta with no grant of its own, through the group every
      // user belongs to.
      assertTrue(users().hasPermission(PermissionImpl.CREATE_ISSUE.get(), beta, reporter));
      assertTrue(IsReporterUtil.isReportersGroup((Entity) ServiceLocator.getBean("allUsersGroup")));
      assertFalse(QueryOperations.isEmpty(IsReporterUtil.filterReportersSafe(QueryOperations.singleton(reporter), true)));
      assertFalse(QueryOperations.isEmpty(IsReporterUtil.filterReporters(QueryOperations.singleton(reporter), true)));
    });
    // After the Developer grant the filters are called with false instead of true, and they still
    // keep the user.
    as(root, () -> UserRoleImpl.createRoleWithCheck(developer, Arrays.asList(alpha), roles(reporter), reporter, true));
    _Txn.run(() -> {
      assertFalse(QueryOperations.isEmpty(IsReporterUtil.filterReportersSafe(QueryOperations.singleton(reporter), false)));
      assertFalse(QueryOperations.isEmpty(IsReporterUtil.filterReportersWithoutBanned(QueryOperations.singleton(reporter), false)));
    });
  }

  /**
   * Resolves the permission reference with get() on each call, inside the caller's transaction.
   */
  private static boolean can(Entity user, com.jetbrains.teamsys.dnq.database.EntityRef permission, Entity project) {
    return users().hasPermission(permission.get(), project, user);
  }

  private static Iterable<Entity> roles(Entity user) {
    return AssociationSemantics.getToMany(user, "userRoles");
  }

  private static UserImpl users() {
    // Fetched without an entity, since only class-level methods are called on it.
    return (UserImpl) DnqUtils.getPersistentClassInstance(null, "User");
  }

  private static UserRoleImpl roleImpl() {
    return (UserRoleImpl) DnqUtils.getPersistentClassInstance(null, "UserRole");
  }

  private static Entity user(String login) {
    // Creates the user in its own transaction, so later transactions of the same test can use the
    // committed entity.
    return _Txn.eval(() -> InitialData.createUser(login, "secret", null, null));
  }
}
