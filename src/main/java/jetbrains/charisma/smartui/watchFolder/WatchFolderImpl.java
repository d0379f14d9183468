package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.persistence.user.PermissionData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "WatchFolder" (an IssueFolder), the super type of saved queries and tags:
 * property name; links shareGroup, the group whose members see the folder of another user,
 * updateShareGroup, the group whose members may change it, unpinnedBy, the users who took it off
 * their toolbars, and watchRules.
 */
public class WatchFolderImpl extends IssueFolderImpl {
  private static String __ENTITY_TYPE__ = "WatchFolder";

  public WatchFolderImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public String getDisplayName(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>");
  }

  /**
   * How a notification names the folder, e.g. "\"Star\"".
   */
  public String getNotificationTitle(Entity user, Entity entity) {
    return "\"" + PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>") + "\"";
  }

  /**
   * The issues of the folder's query, those the user may read when a user is given.
   */
  public Iterable<Entity> getIssues(Entity user, Context context, boolean sort, Entity entity) {
    if (context == null) {
      context = new Context();
    }
    RequestBuilder builder = new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, getQuery(entity), context), context).me(user);
    if (!(EntityOperations.equals(user, null))) {
      builder.secure();
    }
    if (sort) {
      builder.sort();
    }
    return builder.issues();
  }

  /**
   * Whether the folder is one a user made and named.
   */
  public boolean isExplicit(Entity entity) {
    return true;
  }

  public Entity getShareGroup(Entity entity) {
    return AssociationSemantics.getToOne(entity, "shareGroup");
  }

  /**
   * The group whose members may change the folder of another user (e.g. tag issues with it).
   */
  public Entity getUpdateShareGroup(Entity entity) {
    return AssociationSemantics.getToOne(entity, "updateShareGroup");
  }

  /**
   * Whether the folder stays pinned for the user: the user is not among its "unpinnedBy".
   */
  public boolean isNotUnpinned(Entity user, Entity entity) {
    return !(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "unpinnedBy")).contains(user));
  }

  /**
   * Whether the owner has a watch rule of the folder with the rule type set.
   */
  public boolean isWatched(final Entity owner, final RuleType ruleType, Entity entity) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(entity, "watchRules")).any(new IWhereFilter<Entity>() {
      public boolean accept(Entity rule) {
        return EntityOperations.equals(AssociationSemantics.getToOne(rule, "owner"), owner) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(ruleType, rule);
      }
    });
  }

  /**
   * The folder of the type whose SpecialFolders.getFolderId is the id.
   */
  public static Entity fromId(String type, String id) {
    for (Entity folder : Sequence.fromIterable(QueryOperations.queryGetAll(type))) {
      if (SpecialFolders.getFolderId(folder).equals(id)) {
        return folder;
      }
    }
    return null;
  }

  /**
   * The folders shared with a group the user belongs to.
   */
  public static Iterable<Entity> whereSharedIsVisible(final Entity user, Iterable<Entity> folders) {
    return Sequence.fromIterable(folders).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        Entity group = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, __ENTITY_TYPE__)).getShareGroup(it);
        return !(EntityOperations.equals(group, null)) && isMember(user, group);
      }
    });
  }

  /**
   * The user's own folders by name, then by name the others' folders shared with the user.
   */
  public static Iterable<Entity> getOrdered(Entity user, Iterable<Entity> own, Iterable<Entity> notOwn) {
    List<Entity> result = byName(own);
    result.addAll(byName(whereSharedIsVisible(user, notOwn)));
    return result;
  }

  /**
   * Folder names are compared without surrounding and repeated spaces.
   */
  public static String toValidName(String name) {
    return (name == null ?
      null :
      name.trim().replaceAll("\\s+", " ")
    );
  }

  private static boolean isMember(Entity user, Entity group) {
    return !(EntityOperations.equals(user, null)) && ((PermissionData) ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermissionsMap(user)).getGroups().contains(group);
  }

  static List<Entity> byName(Iterable<Entity> folders) {
    List<Entity> result = new ArrayList<Entity>(Sequence.fromIterable(folders).toListSequence());
    Collections.sort(result, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        return PrimitiveAssociationSemantics.get(a, "name", String.class, "<noname>").compareToIgnoreCase(PrimitiveAssociationSemantics.get(b, "name", String.class, "<noname>"));
      }
    });
    return result;
  }
}
