/*
 * Static, stateless helpers for the issue folders a user works with: projects, tags and saved
 * queries. They gather a viewer's sidebar folders, find saved queries that match a search, resolve
 * a project's built-in saved query, and derive ids, URLs, display names and page titles from a
 * folder entity. Several methods read the current user from CurrentUserResidence, so a resident
 * user must be set when they run.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class SpecialFolders {

  public SpecialFolders() {
  }

  /**
   * Merges the folders from the project, tag and saved-query sidebar settings for the viewer, in
   * that order, through two nested query unions.
   */
  public static Iterable<Entity> getIssueFolders(final Entity viewer) {
    return QueryOperations.<Entity>union(QueryOperations.<Entity>union(new ProjectsSidebarSettings(viewer).getFolders(true), new TagsSidebarSettings(viewer).getFolders(true)), new SavedQuerySidebarSettings(viewer, true).getFolders(true));
  }

  public static Iterable<Entity> getSimilarSavedSearches(ParseResult parseResult) {
    // Trimming makes a query typed with stray spaces match the stored text; a null input stays
    // null.
    String queryText = trimNullable(parseResult.getInputQuery());
    // Takes the first SearchRequest owned by the current user, then keeps only its saved queries
    // whose query text equals the trimmed input and that are not hidden.
    return QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(QueryOperations.getFirst(QueryOperations.<Entity>query(null, "SearchRequest", new LinkEqual("owner", CurrentUserResidence.getResident()))), "savedQueries"), "SavedQuery", new And(new PropertyEqual("query", queryText), new UnaryNot(new PropertyEqual("hidden", true))));
  }

  public static Entity getProjectQuery(Entity project) {
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    // Returns null when the current user lacks READ_ISSUE on the project, so callers cannot reach
    // its saved query this way without that permission.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), project, CurrentUserResidence.getResident())) {
      return null;
    }
    return getProjectQueryNonSecure(project);
  }

  public static Entity getProjectQueryNonSecure(Entity project) {
    if (EntityOperations.equals(project, null)) {
      return null;
    }
    // The project name is passed through toValidName before the lookup. A project without a name
    // is looked up as "<noname>".
    String name = WatchFolderImpl.toValidName(PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>"));
    // Only built-in saved queries are searched, and only the first one with that name is returned.
    return QueryOperations.getFirst(QueryOperations.<Entity>query(null, "SavedQuery", new And(new PropertyEqual("builtIn", true), new PropertyEqual("name", name))));
  }

  public static String getReferringQuery(Entity watchFolder) {
    if (EntityOperations.equals(watchFolder, null)) {
      return "";
    }
    QueryBuilder queryBuilder = new QueryBuilder();
    // The trailing space lets a caller append its own search text straight after the folder's
    // context query.
    return queryBuilder.appendContext(watchFolder).toQuery() + " ";
  }

  /**
   * Projects give their short name. Saved queries and tags give a prefix plus name and local id: a
   * saved query "Bugs" with local id 42 gives "$s$-Bugs-42", and a tag gives "$t$-Bugs-42". Any
   * other entity gives null.
   */
  public static String getFqFolderId(Entity watchFolder) {
    if (EntityOperations.equals(watchFolder, null)) {
      return null;
    }
    if (DnqUtils._instanceOf(watchFolder, "Project")) {
      return PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "Project"), "shortName", String.class, null);
    }
    Entity folder = DnqUtils.<Entity>as(watchFolder, "WatchFolder");
    if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
      return "$s$-" + getFolderId(folder);
    }
    if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
      return "$t$-" + getFolderId(folder);
    }
    return null;
  }

  public static boolean hasCustomOrder(Entity watchFolder) {
    // The removed check runs before the blob is read, so a deleted folder reports no custom order.
    return !EntityOperations.equals(watchFolder, null) && !EntityOperations.isRemoved(watchFolder) && PrimitiveAssociationSemantics.getBlob(watchFolder, "customOrder") != null;
  }

  public static String getFolderId(Entity watchFolder) {
    // Joins the name and the entity's local id, so folders that share a name still get distinct
    // ids.
    return PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, "<noname>") + "-" + watchFolder.getId().getLocalId();
  }

  public static String getUrl(Entity watchFolder, String query) {
    return getUrl(watchFolder, query, null);
  }

  public static String getUrl(Entity watchFolder, String query, Integer pageNum) {
    if (EntityOperations.equals(watchFolder, null)) {
      // With no folder, the URL points to the plain Issues page and carries only the query and
      // page parameters.
      return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
    }
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).getUrlUnsafe(query, pageNum, watchFolder);
  }

  /**
   * A project shows as "name (shortName)", for example "Core (CR)". A hidden saved query, or a
   * null folder that is not a project, gives emptyValue. Any other folder gives its bare name.
   */
  public static String getDisplayName(Entity watchFolder, String emptyValue) {
    if (DnqUtils._instanceOf(watchFolder, "Project")) {
      return PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, "<noname>") + " (" + PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(watchFolder, "Project"), "shortName", String.class, null) + ")";
    }
    Entity wF = DnqUtils.<Entity>as(watchFolder, "WatchFolder");
    if (EntityOperations.equals(watchFolder, null) || isHidden(wF)) {
      return emptyValue;
    }
    return PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, "<noname>");
  }

  public static String getPageTitle(Entity currentFolder, String queryText, String applicationName) {
    // Drops null and empty parts before joining with " | ". For example, "#open", "Bugs" and
    // "Tracker" give "#open | Bugs | Tracker", and an empty query gives "Bugs | Tracker".
    return IterableUtils.join(ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{queryText, getDisplayName(currentFolder, ""), applicationName}))
    .where(new IWhereFilter<String>() {
      @Override
      public boolean accept(String it) {
        return it != null && it.length() > 0;
      }
    }), " | ");
  }

  public static boolean isHidden(Entity folder) {
    // True only for a non-null saved query whose hidden flag is set. Projects and tags are never
    // treated as hidden.
    return !EntityOperations.equals(folder, null) && DnqUtils._instanceOf(folder, "SavedQuery") && PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(folder, "SavedQuery"), "hidden", Boolean.class, null);
  }

  public static String trimNullable(String string) {
    return string == null ? null : string.trim();
  }
}
