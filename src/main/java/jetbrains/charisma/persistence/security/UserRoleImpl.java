/*
 * Persistent entity for one role assignment, linking a role to either a user or a user group and
 * optionally limiting it to a set of projects; no linked projects means all projects. The static
 * factories reach the instance that run registers with DnqUtils, so run must happen before any
 * create call. Creation and deletion are written to SecurityLog. createRoleWithCheck and
 * modifyRoleWithCheck merge a grant with the principal's existing assignments of the same role.
 * Before access is granted or removed, each of the role's permissions goes through
 * UserImpl.tryDelegatePermissions with the current resident user's permission map.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserRoleImpl extends BasePersistentClassImpl {
  /**
   * Entity type name: run registers the singleton under it, the static constructors look it up by
   * it, and it is passed to the base constructor.
   */
  private static String __ENTITY_TYPE__ = "UserRole";

  private static Entity constructor(Entity user, Entity role) {
    return DnqUtils.<UserRoleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(user, role, __ENTITY_TYPE__);
  }

  /**
   * The third argument only separates this group overload from the two-entity user overload; both
   * create the same entity type.
   */
  private static Entity constructor(Entity userGroup, Entity role, boolean fake) {
    return DnqUtils.<UserRoleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(userGroup, role, fake, __ENTITY_TYPE__);
  }

  /**
   * Registers this instance under the type name, which the static constructors and createRole*
   * methods need to find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Attaches the new entity to the user through the aggregation userRoles/user, so the user owns
   * it, then sets the role. The log uses "<no role>" when the role has no name.
   */
  protected Entity _constructor(final Entity user, final Entity role, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", entity);
    DirectedAssociationSemantics.setToOne(entity, "role", role);
    SecurityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user " + DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").getVisibleNameWithLogin(user));
    return entity;
  }

  /**
   * Group variant: the aggregation is groupRoles/userGroup, and the log falls back to "All Users"
   * for an unnamed group.
   */
  protected Entity _constructor(final Entity userGroup, final Entity role, final boolean fake, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(userGroup, "groupRoles", "userGroup", entity);
    DirectedAssociationSemantics.setToOne(entity, "role", role);
    SecurityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user group " + PrimitiveAssociationSemantics.get(userGroup, "name", String.class, "All Users"));
    return entity;
  }

  public static Entity createRoleForUser(Entity user, Entity role) {
    return constructor(user, role);
  }

  public static Entity createRoleForGroup(Entity userGroup, Entity role) {
    return constructor(userGroup, role, false);
  }

  /**
   * A "role" link gets a per-instance description built by ConstraintsErrorMessageUtil for each
   * linked entity; any other link name gets the default violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    if ("role".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(final Iterable<Entity> linkedEntities, final Entity entity, final boolean hasMore) {
              return ConstraintsErrorMessageUtil.createReportAboutUserRole(entity);
            }

          });

        }

      };

    }

    return new IncomingLinkViolation(linkName);
  }

  /**
   * When a resident user exists and the role is set, each role permission is checked with
   * tryDelegatePermissions against the assignment's projects before deletion. super.destructor
   * runs last, so the links are still readable for the log lines.
   */
  public void destructor(final Entity entity) {
    Entity u = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(u, null))) {
      Entity role = AssociationSemantics.<Entity>getToOne(entity, "role");
      if (!(EntityOperations.equals(role, null))) {
        for (Entity permission : Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(role, "permissions"))) {
          UserImpl.tryDelegatePermissions(DnqUtils.<UserImpl>getPersistentClassInstance(u, "User").getPermissionsMap(u), permission, entity, AssociationSemantics.<Entity>getToMany(entity, "projects"));
        }
      }
    }
    // An assignment has a user or a group, and this branch picks the log wording. A null role logs
    // as "<no role>".
    if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "user"), null))) {
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user " + DnqUtils.<UserImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(entity, "user"), "User").getVisibleNameWithLogin(AssociationSemantics.<Entity>getToOne(entity, "user")));
    } else {
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user group " + PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "userGroup"), "name", String.class, "All Users"));
    }
    super.destructor(entity);
  }

  /**
   * Example: role Developer with projects A and B gives "Developer: A; B; ". With no projects it
   * gives "Developer: All Projects".
   */
  public String getVisibleName(final Entity entity) {
    final StringBuilder res = new StringBuilder();
    res.append(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(entity, "role"), "name", String.class, "<no role>")).append(": ");
    if (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "projects"))) {
      res.append("All Projects");
    } else {
      Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(entity, "projects")).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity it) {
          res.append(PrimitiveAssociationSemantics.get(it, "name", String.class, "<noname>")).append("; ");
        }

      });

    }

    return res.toString();
  }

  /**
   * Every Project entity that is not already linked to this assignment.
   */
  public Iterable<Entity> getPossibleProjectsToAdd(final Entity entity) {
    return QueryOperations.<Entity>exclude(QueryOperations.<Entity>queryGetAll("Project"), AssociationSemantics.<Entity>getToMany(entity, "projects"));
  }

  /**
   * Removing every linked project would leave an empty list, which means all projects, so the
   * whole assignment is deleted instead. Example: linked {A,B}, removing {A} keeps B, while
   * removing {A,B} deletes the entity.
   */
  public void removeProjects(final Iterable<Entity> projects, final Entity entity) {
    // exclude gives linked minus given, so empty means nothing would remain.
    boolean shouldDeleteRole = QueryOperations.isEmpty(QueryOperations.<Entity>exclude(AssociationSemantics.<Entity>getToMany(entity, "projects"), projects));
    if (shouldDeleteRole) {
      EntityOperations.remove(entity);
    } else {
      // Only the projects being removed are passed for the delegation check.
      for (Entity permission : Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(AssociationSemantics.<Entity>getToOne(entity, "role"), "permissions"))) {
        UserImpl.tryDelegatePermissions(DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").getPermissionsMap(CurrentUserResidence.getResident()), permission, entity, projects);
      }
      Sequence.<Entity>fromIterable(projects).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity __removeit__) {
          DirectedAssociationSemantics.removeToMany(entity, "projects", __removeit__);
        }

      });

    }
  }

  /**
   * roles holds the principal's existing assignments, and isUser picks the user or group factory.
   * Returns null when an all-projects assignment of r already exists, since that covers every
   * request.
   */
  public static Entity createRoleWithCheck(final Entity r, final Iterable<Entity> forProjects, Iterable<Entity> roles, final Entity forPrincipal, final boolean isUser) {
    // LinkEqual on projects with null matches assignments that have no projects, meaning all
    // projects.
    if (QueryOperations.isEmpty(QueryOperations.<Entity>query(roles, "UserRole", new And(new LinkEqual("role", r), new LinkEqual("projects", null))))) {
      // Existing, not yet removed assignments of the same role, whichever projects they cover.
      final Iterable<Entity> roleRoles = Sequence.<Entity>fromIterable(roles).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity it) {
          return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "role"), r) && !(EntityOperations.isRemoved(it));
        }

      });

      // An empty request grants r for all projects. Partial assignments of r are replaced by one
      // unrestricted assignment.
      if (QueryOperations.isEmpty(forProjects)) {
        for (Entity permission : Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(r, "permissions"))) {
          // Only projects not yet covered are checked. Example: existing covers {A} and all
          // projects are {A,B,C}, so B and C are checked.
          UserImpl.tryDelegatePermissions(DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").getPermissionsMap(CurrentUserResidence.getResident()), permission, forPrincipal, QueryOperations.<Entity>exclude(QueryOperations.<Entity>queryGetAll("Project"), QueryOperations.<Entity>selectManyDistinct(roleRoles, "projects")));
        }

        if (!(QueryOperations.isEmpty(roleRoles))) {
          Sequence.<Entity>fromIterable(roleRoles).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
              EntityOperations.remove(it);
            }

          });

        }

        if (isUser) {
          return createRoleForUser(forPrincipal, r);
        } else {
          return createRoleForGroup(forPrincipal, r);
        }
      } else {
        // For specific projects, the first existing assignment of r is reused if there is one.
        // Each requested project is then added to it.
        for (Entity permission : Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(r, "permissions"))) {
          UserImpl.tryDelegatePermissions(DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").getPermissionsMap(CurrentUserResidence.getResident()), permission, forPrincipal, forProjects);
        }

        final Entity userRole = (QueryOperations.isEmpty(roleRoles) ?
          ((isUser) ?
            createRoleForUser(forPrincipal, r) :
            createRoleForGroup(forPrincipal, r)
          ) :
          QueryOperations.<Entity>getFirst(roleRoles)
        );

        Sequence.<Entity>fromIterable(forProjects).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity __addallit__) {
            DirectedAssociationSemantics.createToMany(userRole, "projects", __addallit__);
          }

        });

        return userRole;
      }
    }

    return null;
  }

  /**
   * Replaces assignment ur with role r for forProjects. Returns true when an assignment was
   * created or reused.
   */
  public static boolean modifyRoleWithCheck(final Entity ur, final Entity r, Iterable<Entity> oldProjects, Iterable<Entity> forProjects, _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> roles, final Entity forPrincipal, final boolean isUser) {

    // Projects on which the resident user holds READ_PROJECT.
    List<Entity> userProjects = DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User").getProjects(PermissionImpl.READ_PROJECT.get(), CurrentUserResidence.getResident());
    // Old projects the resident cannot read, kept so this edit does not drop them. An empty old
    // list stands for all projects. Example: old {A,B,C}, readable {A,B}, result {C}.
    oldProjects = Sequence.<Entity>fromIterable(QueryOperations.<Entity>exclude((QueryOperations.isEmpty(oldProjects)) ? QueryOperations.<Entity>queryGetAll("Project") : oldProjects, userProjects)).toListSequence();
    // Unrestricted only when nothing was requested and the resident can read every project.
    final boolean isAllProjects = QueryOperations.isEmpty(forProjects) && userProjects.size() == QueryOperations.getSize(QueryOperations.<Entity>queryGetAll("Project"));
    // Otherwise an empty request means every project the resident can read.
    forProjects = (QueryOperations.isEmpty(forProjects)) ? userProjects : forProjects;

    if (!(EntityOperations.equals(ur, null))) {
      // With the role cleared, the destructor skips the permission delegation loop and logs the
      // role as "<no role>".
      DirectedAssociationSemantics.setToOne(ur, "role", null);
      EntityOperations.remove(ur);
    }

    // The roles function is invoked only after ur is removed.
    final Entity role = createRoleWithCheck(r, ((isAllProjects) ? null : forProjects), roles.invoke(), forPrincipal, isUser);

    if (!(EntityOperations.equals(role, null))) {
      if (isAllProjects) {
        // Clearing the projects leaves the assignment applying to all projects.
        DirectedAssociationSemantics.clearToMany(role, "projects");
      } else {
        // Restores the retained unreadable projects onto the new or reused assignment.
        Sequence.<Entity>fromIterable(oldProjects).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity __addallit__) {
            DirectedAssociationSemantics.createToMany(role, "projects", __addallit__);
          }

        });

      }

      return true;
    }

    return false;
  }

}
