package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

/**
 * Persistent class of "IssueTag", a WatchFolder: property name; link owner (the user). Issues hold
 * their tags in their link "tags"; the tag's query "tag: name" finds them.
 */
public class IssueTagImpl extends WatchFolderImpl {
  private static String __ENTITY_TYPE__ = "IssueTag";

  public IssueTagImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, Entity owner) {
    Entity tag = ((IssueTagImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(WatchFolderImpl.toValidName(name), __ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(tag, "owner", owner);
    return tag;
  }

  public String getDisplayName(Entity entity) {
    return "tag";
  }

  public String getQuery(Entity entity) {
    return "tag: " + Parser.braced(PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>"));
  }

  public String getUrlUnsafe(String query, Integer pageNum, Entity entity) {
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    return UrlUtil.getHtmlTemplateUri("Search", "id", new QueryParameter("id", SpecialFolders.getFolderId(entity), converter), new QueryParameter("p", pageNum, converter), new QueryParameter("q", query, converter));
  }

  /**
   * The tags the user owns or that are shared with a group of the user.
   */
  public static Iterable<Entity> applyPermissions(final Entity user, Iterable<Entity> tags) {
    return QueryOperations.union(QueryOperations.query(tags, __ENTITY_TYPE__, new LinkEqual("owner", user)), WatchFolderImpl.whereSharedIsVisible(user, tags));
  }

  /**
   * The tags of the name (ignoring case and extra spaces) the user may see, or of anyone for no
   * user.
   */
  public static Iterable<Entity> findTags(Entity user, String name) {
    final String validName = WatchFolderImpl.toValidName(name);
    Iterable<Entity> named = Sequence.fromIterable(QueryOperations.queryGetAll(__ENTITY_TYPE__)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity tag) {
        return PrimitiveAssociationSemantics.get(tag, "name", String.class, "").equalsIgnoreCase(validName);
      }
    }).toListSequence();
    return (EntityOperations.equals(user, null) ?
      named :
      applyPermissions(user, named)
    );
  }

  /**
   * Tags the issue with the user's tag of the name, made when the user has none.
   */
  public static void addTag(Entity issue, Entity user, String tagName) {
    Entity tag = QueryOperations.getFirst(QueryOperations.query(findTags(user, tagName), __ENTITY_TYPE__, new LinkEqual("owner", user)));
    if (EntityOperations.equals(tag, null)) {
      tag = constructor(tagName, user);
    }
    if (!(Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags")).contains(tag))) {
      DirectedAssociationSemantics.createToMany(issue, "tags", tag);
    }
  }

  /**
   * Removes from the issue the tags of the name the user may see.
   */
  public static void removeTag(Entity issue, Entity user, String tagName) {
    for (Entity tag : Sequence.fromIterable(findTags(user, tagName)).toListSequence()) {
      DirectedAssociationSemantics.removeToMany(issue, "tags", tag);
    }
  }
}
