/*
 * Computes, for a user's role assignments and groups, which projects each permission applies in
 * and which project custom fields may be read or written. The constructor merges the user's own
 * role assignments with the precomputed role sets of the user's groups. It then passes the merged
 * own assignments to getPermissionToProject, which fills the six custom-field collections given to
 * it and returns the permission-to-project map. After construction the getters only return these
 * stored collections. The handle string built by createHandle names the role/group combination and
 * is the only input to hashCode.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.core.util.StringInterner;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PermissionData {
  private final Set<Entity> roles;
  private final Set<Entity> userRoles;
  private final Set<Entity> groups;
  private final Map<Entity, List<Entity>> permissionToProject;
  /**
   * Keyed by custom field prototype; each list holds the project custom fields of that prototype
   * whose read permission covers their project.
   */
  private final Map<Entity, List<Entity>> readPermittedCustomFields = new HashMap<Entity, List<Entity>>();
  private final Map<Entity, List<Entity>> writePermittedCustomFields = new HashMap<Entity, List<Entity>>();
  /**
   * Same grouping as the prototype maps, but keyed by the field's bundle; fields without a bundle
   * never appear here.
   */
  private Map<Entity, List<Entity>> bundleReadPermittedCustomFields = new HashMap<Entity, List<Entity>>();
  private Map<Entity, List<Entity>> bundleWritePermittedCustomFields = new HashMap<Entity, List<Entity>>();
  private final Set<Entity> allReadPermittedCustomFields = new LinkedHashSet<Entity>(10);
  private final Set<Entity> allWritePermittedCustomFields = new LinkedHashSet<Entity>(10);
  private final String handle;

  /**
   * allGroupsData maps a group's local id to a pair of (own role assignments, roles), and both
   * sets are merged in here. Only the merged ownRoles feed the permission calculation.
   */
  public PermissionData(Set<Entity> ownRoles, Set<Entity> roles, Set<Entity> groups, LongHashMap<Pair<Set<Entity>, Set<Entity>>> allGroupsData, List<Entity> allProjectCustomFields, List<Entity> sortedProjects, String handle) {
    // With no own roles and exactly one group, the group's cached sets are used as they are rather
    // than copied. This instance then holds the very sets stored in allGroupsData, so any change
    // to them shows in every PermissionData built from that group.
    if (ownRoles.isEmpty() && groups.size() == 1) {
      Entity group = groups.iterator().next();
      Pair<Set<Entity>, Set<Entity>> pair = allGroupsData.get(group.getId().getLocalId());
      if (pair != null) {
        ownRoles = pair.getFirst();
        roles = pair.getSecond();
      }
    } else {
      // Fresh sets are made only when ownRoles is empty. Otherwise the caller's ownRoles and roles
      // sets receive the group roles in place.
      if (ownRoles.isEmpty()) {
        ownRoles = new HashSet<Entity>();
        roles = new HashSet<Entity>();
      }
      for (Entity group : groups) {
        final Pair<Set<Entity>, Set<Entity>> pair = allGroupsData.get(group.getId().getLocalId());
        if (pair != null) {
          ownRoles.addAll(pair.getFirst());
          roles.addAll(pair.getSecond());
        }
      }
    }
    this.userRoles = ownRoles;
    this.roles = roles;
    this.groups = groups;
    // The field maps and sets are initialised at their declarations, so they already exist when
    // this call fills them. handle is assigned afterwards and is not read by the calculation.
    permissionToProject = getPermissionToProject(userRoles, readPermittedCustomFields, writePermittedCustomFields, bundleReadPermittedCustomFields, bundleWritePermittedCustomFields, allReadPermittedCustomFields, allWritePermittedCustomFields, sortedProjects, allProjectCustomFields);
    this.handle = handle;
  }

  @Override
  public int hashCode() {
    return handle.hashCode();
  }

  public Map<Entity, List<Entity>> getPermissionToProject() {
    return permissionToProject;
  }

  public Set<Entity> getUserRoles() {
    return userRoles;
  }

  public Set<Entity> getRoles() {
    return roles;
  }

  public Set<Entity> getGroups() {
    return groups;
  }

  public Set<Entity> getReadPermittedCustomFields() {
    return allReadPermittedCustomFields;
  }

  public Set<Entity> getWritePermittedCustomFields() {
    return allWritePermittedCustomFields;
  }

  /**
   * Returns null, not an empty list, when no field of this prototype is readable; the other
   * per-key getters behave the same way.
   */
  public List<Entity> getReadPermittedCustomFields(Entity prototype) {
    return readPermittedCustomFields.get(prototype);
  }

  public List<Entity> getWritePermittedCustomFields(Entity prototype) {
    return writePermittedCustomFields.get(prototype);
  }

  public List<Entity> getBundleReadPermittedCustomFields(Entity bundle) {
    return bundleReadPermittedCustomFields.get(bundle);
  }

  public List<Entity> getBundleWritePermittedCustomFields(Entity bundle) {
    return bundleWritePermittedCustomFields.get(bundle);
  }

  /**
   * Concatenates 'r' plus the local id of each role, then 'g' plus the local id of each group.
   * Roles with ids 5 and 7 and group 3 give "r5r7g3". The result depends on iteration order, and
   * groups may be null. Interning makes equal handles share one String instance.
   */
  static String createHandle(Iterable<Entity> roles, Iterable<Entity> groups) {
    StringBuilder builder = new StringBuilder(20);
    for (Entity role : roles) {
      builder.append('r').append(role.getId().getLocalId());
    }
    if (groups != null) {
      for (Entity group : groups) {
        builder.append('g').append(group.getId().getLocalId());
      }
    }
    return StringInterner.intern(builder.toString());
  }

  /**
   * Works in three passes: it collects a set of projects per permission from the role assignments,
   * then tests every project custom field against the read and write permission sets of its
   * prototype, and finally turns each set into a list ordered as sortedProjects.
   */
  private static Map<Entity, List<Entity>> getPermissionToProject(Iterable<Entity> roles, Map<Entity, List<Entity>> readPermittedCustomFields, Map<Entity, List<Entity>> writePermittedCustomFields, Map<Entity, List<Entity>> bundleReadPermittedCustomFields, Map<Entity, List<Entity>> bundleWritePermittedCustomFields, Set<Entity> allReadPermittedCustomFields, Set<Entity> allWritePermittedCustomFields, List<Entity> sortedProjects, List<Entity> allProjectCustomFields) {
    Map<Entity, Set<Entity>> permissionToProjects = new HashMap<Entity, Set<Entity>>();
    for (Entity ur : roles) {
      // The assignment's role supplies the permissions, while the assignment itself supplies the
      // project scope. The same permission reached through several assignments accumulates the
      // union of their projects.
      for (Entity perm : (Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(ur, "role"), "permissions")))) {
        Set<Entity> projects = permissionToProjects.get(perm);
        // An empty set, which arises only when sortedProjects was empty when it was filled, is
        // treated as matching every project. Later assignments add nothing to it, and the
        // custom-field checks below pass for any project.
        if (projects != null && projects.isEmpty()) {
          continue;
        }
        if (projects == null) {
          projects = new HashSet<Entity>();
          permissionToProjects.put(perm, projects);
        }
        final Iterable<Entity> ur_projects = AssociationSemantics.getToMany(ur, "projects");
        Iterator<Entity> itr = ur_projects.iterator();
        // a role without explicit projects applies to all projects
        if (itr.hasNext()) do {
          projects.add(itr.next());
        } while (itr.hasNext());
        else projects.addAll(sortedProjects);
      }
    }
    for (Entity pcf : allProjectCustomFields) {
      final Entity prototype = AssociationSemantics.<Entity>getToOne(pcf, "prototype");
      // The bundle may be null; hasBundle then keeps the field out of the bundle maps while it
      // still enters the prototype maps and the all-fields sets.
      final Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getBundle(pcf);
      Set<Entity> projects = permissionToProjects.get(AssociationSemantics.<Entity>getToOne(prototype, "readPermission"));
      final boolean hasBundle = !(EntityOperations.equals(bundle, null));
      // A field is readable when its prototype's read permission was granted somewhere and the
      // grant covers the field's own project. Write access is checked separately below, so a field
      // can be writable without being readable.
      if (projects != null && (projects.isEmpty() || projects.contains(AssociationSemantics.<Entity>getToOne(pcf, "project")))) {
        List<Entity> fields = readPermittedCustomFields.get(prototype);
        if (fields == null) {
          fields = new ArrayList<Entity>(10);
          readPermittedCustomFields.put(prototype, fields);
        }
        fields.add(pcf);
        if (hasBundle) {
          fields = bundleReadPermittedCustomFields.get(bundle);
          if (fields == null) {
            fields = new ArrayList<Entity>(10);
            bundleReadPermittedCustomFields.put(bundle, fields);
          }
          fields.add(pcf);
        }
        allReadPermittedCustomFields.add(pcf);
      }
      projects = (permissionToProjects.get(AssociationSemantics.<Entity>getToOne(prototype, "writePermission")));
      if (projects != null && (projects.isEmpty() || projects.contains(AssociationSemantics.<Entity>getToOne(pcf, "project")))) {
        List<Entity> fields = writePermittedCustomFields.get(prototype);
        if (fields == null) {
          fields = new ArrayList<Entity>(10);
          writePermittedCustomFields.put(prototype, fields);
        }
        fields.add(pcf);
        if (hasBundle) {
          fields = bundleWritePermittedCustomFields.get(bundle);
          if (fields == null) {
            fields = new ArrayList<Entity>(10);
            bundleWritePermittedCustomFields.put(bundle, fields);
          }
          fields.add(pcf);
        }
        allWritePermittedCustomFields.add(pcf);
      }
    }
    // Each project set becomes a list in sortedProjects order, and projects missing from
    // sortedProjects are dropped. With sortedProjects [A, B, C] and the set {C, A}, the list is
    // [A, C].
    final Map<Entity, List<Entity>> result = new HashMap<Entity, List<Entity>>();
    for (Map.Entry<Entity, Set<Entity>> perm : permissionToProjects.entrySet()) {
      final Set<Entity> filter = perm.getValue();
      ArrayList<Entity> value = new ArrayList<Entity>(filter.size());
      for (Entity p : sortedProjects) {
        if (filter.contains(p)) {
          value.add(p);
        }
      }
      result.put(perm.getKey(), value);
    }
    return result;
  }
}
