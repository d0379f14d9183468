/*
 * Registers the persistent class for "UsersBundle" entities, which require a name and link users
 * through "individuals" and "groups". getElements flattens both links into one ordered set of
 * users. copyValuesFrom merges another bundle's links into this one and skips those already
 * present. Counterparts are the users themselves.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "UsersBundle", the users a user field offers: links individuals (users) and
 * groups (whose members all count; "All Users" holds every user but the guest).
 */
public class UsersBundleImpl extends BundleImpl {
  private static String __ENTITY_TYPE__ = "UsersBundle";

  public UsersBundleImpl() {
    // Every bundle must carry a "name"; the static constructor sets it right after creating the
    // entity.
    requireProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name) {
    // The entity is built from its type alone, and the required name is filled in on the next
    // line.
    Entity entity = DnqUtils.<UsersBundleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  /**
   * The individuals, then the members of the groups, each once.
   */
  public Iterable<Entity> getElements(Entity bundle) {
    // LinkedHashSet keeps first-seen order and drops repeats. A user listed individually and also
    // in a group appears once, at its individual position.
    Set<Entity> users = new LinkedHashSet<Entity>();
    for (Entity user : AssociationSemantics.getToMany(bundle, "individuals")) {
      users.add(user);
    }
    for (Entity group : AssociationSemantics.getToMany(bundle, "groups")) {
      // The group equal to the "allUsersGroup" bean expands to every User instead of a query on
      // the users' "groups" link.
      Iterable<Entity> members = (EntityOperations.equals(group, (Entity) ServiceLocator.getBean("allUsersGroup")) ?
        QueryOperations.queryGetAll("User") :
        QueryOperations.query(null, "User", new LinkEqual("groups", group))
      );
      for (Entity user : members) {
        // Guests are skipped only when they come through a group; a guest linked directly as an
        // individual stays in the set.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user))) {
          users.add(user);
        }
      }
    }
    return users;
  }

  public void copyValuesFrom(Entity source, Entity bundle) {
    // Both links are merged the same way, individuals first.
    for (String link : new String[]{"individuals", "groups"}) {
      for (Entity element : AssociationSemantics.getToMany(source, link)) {
        // The contains check stops a link from being added twice when the target already has it;
        // existing links are never removed.
        if (!(QueryOperations.contains(AssociationSemantics.getToMany(bundle, link), element))) {
          DirectedAssociationSemantics.createToMany(bundle, link, element);
        }
      }
    }
  }

  /**
   * A user stands for itself.
   */
  protected Entity getCounterpart(Entity element, Entity bundle) {
    // Returns the given element unchanged, whichever bundle is passed.
    return element;
  }
}
