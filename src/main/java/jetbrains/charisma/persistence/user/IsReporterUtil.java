/*
 * Decides whether users, roles, groups or permission sets are at reporter level. A set qualifies
 * when none of its permissions falls outside the set of the reporterPermissions bean, so an empty
 * set also qualifies. Group checks go from groups to groupRoles, then to role, then to
 * permissions. Some user filters read the stored reporter property, and others recompute it from
 * the user's permissions. The last helpers give an entity the reporter permissions and
 * description.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsReporterUtil {
  /**
   * Recomputes the value: a user with no permissions at all counts as a reporter.
   */
  static boolean calculateIsReporter(final Entity _this) {
    return QueryOperations.isEmpty(QueryOperations.<Entity>exclude(getPermissionsSafe(_this), ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()));
  }

  public static Iterable<Entity> filterReportersWithoutBanned(final Iterable<Entity> _this, final boolean isReporter) {
    // Removes banned users with filterBanned(…, false), then matches the stored reporter property.
    return QueryOperations.<Entity>query(UserImpl.filterBanned(_this, false), "User", new PropertyEqual("reporter", isReporter));
  }

  public static Iterable<Entity> filterReporters(final Iterable<Entity> _this, final boolean isReporter) {
    return QueryOperations.<Entity>query(_this, "User", new PropertyEqual("reporter", isReporter));
  }

  /**
   * Recomputes reporter status in memory per user, without reading the stored property, and skips
   * removed and banned users.
   */
  public static Iterable<Entity> filterReportersSafe(final Iterable<Entity> _this, final boolean isReporter) {
    return Sequence.<Entity>fromIterable(_this).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return !(EntityOperations.isRemoved(it)) && !(DnqUtils.<UserImpl>getPersistentClassInstance(it, "User").isBanned(it)) && QueryOperations.isEmpty(QueryOperations.<Entity>exclude(getPermissionsSafe(it), ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions())) == isReporter;
      }

    });

  }

  /**
   * Permissions are the keys of the map from getPermissionToProjectSafe(false, user); the projects
   * are ignored.
   */
  public static Set<Entity> getPermissionsSafe(final Entity _this) {
    return DnqUtils.<UserImpl>getPersistentClassInstance(_this, "User").getPermissionToProjectSafe(false, _this).keySet();
  }

  public static boolean isReportersGroup(final Entity _this) {
    return isReportersUserRoles(AssociationSemantics.<Entity>getToMany(_this, "groupRoles"));
  }

  public static boolean isReportersRoles(final Iterable<Entity> _this) {
    // Pools the distinct permissions of all the given roles before the subset test.
    return QueryOperations.isEmpty(QueryOperations.<Entity>exclude(QueryOperations.<Entity>selectManyDistinct(_this, "permissions"), ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()));
  }

  public static boolean isReportersUserRoles(final Iterable<Entity> _this) {
    return isReportersRoles(QueryOperations.<Entity>selectDistinct(_this, "role"));
  }

  public static boolean isReportersGroups(final Iterable<Entity> _this) {
    return isReportersUserRoles(QueryOperations.<Entity>selectManyDistinct(_this, "groupRoles"));
  }

  public static boolean isReportersPermissions(final Iterable<Entity> _this) {
    return QueryOperations.isEmpty(QueryOperations.<Entity>exclude(_this, ((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions()));
  }

  /**
   * Adds each reporter permission; permissions already linked are left in place.
   */
  public static void addReportersPermissions(final Entity _this) {
    for (Entity permission : Sequence.<Entity>fromIterable(((ReporterPermissions) ServiceLocator.getBean("reporterPermissions")).getPermissions())) {
      DirectedAssociationSemantics.createToMany(_this, "permissions", permission);
    }
  }

  public static void setReportersDescription(final Entity _this) {
    PrimitiveAssociationSemantics.setBlob(_this, "description", "Reporter may create new issues and comments, view existing issues and comments. Manage own profile.");
  }

}
