/*
 * Defines the persistent behaviour of "SavedQuery" entities, which are watch folders whose content
 * comes from a stored search query string. Instance methods receive the entity as their last
 * argument and read or write its "query", "date", "hidden", "builtIn" and "name" properties. run
 * registers this object as the class instance, and static helpers and other callers reach it
 * through DnqUtils.getPersistentClassInstance. The static helpers create saved queries and look
 * them up either in a search request's "savedQueries" link or across all SavedQuery entities.
 * getIssues parses the stored query with the "parser" bean and runs it through a RequestBuilder.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.Entity;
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

public class SavedQueryImpl extends WatchFolderImpl {
  /**
   * Entity type name used both to register the class instance and to create new entities.
   */
  private static String __ENTITY_TYPE__ = "SavedQuery";
  public static final String ID_PREFIX = "$s$";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The superclass builds the entity with its name, then the query is stored together with the
   * current time in milliseconds as "date".
   */
  protected Entity _constructor(String name, String query, String _entityType_) {
    Entity entity = super._constructor(name, _entityType_);
    setQuery(query, System.currentTimeMillis(), entity);
    return entity;
  }

  @Override
  public boolean isPropertyRequired(String name, Entity entity) {
    // The query is required only on a saved query that is neither hidden nor built-in. For any
    // other property nothing is required.
    if (name.equals("query")) {
      return !(PrimitiveAssociationSemantics.get(entity, "hidden", Boolean.class, null) || PrimitiveAssociationSemantics.get(entity, "builtIn", Boolean.class, null));
    }
    return false;
  }

  @Override
  public String getDisplayName(Entity entity) {
    // The superclass result is not used. The label is always "saved search".
    super.getDisplayName(entity);
    return "saved search";
  }

  public void setQuery(String query, Long date, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", date);
  }

  public Entity getOwner(Entity entity) {
    // The owner is reached in two hops, from the entity's "searchRequest" link to that request's
    // "owner".
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "searchRequest"), "owner");
  }

  public String getTitle(Entity entity) {
    // Starts from the query text, or "" when it is null. If the owner is not the current resident,
    // " owned by " and the owner's fullName are appended. For example, query "#bug" owned by
    // someone with fullName "X" gives "#bug owned by X".
    StringBuilder result = new StringBuilder(getQuery(entity) == null ? "" : getQuery(entity));
    if (!(EntityOperations.equals(getOwner(entity), CurrentUserResidence.getResident()))) {
      result.append(" owned by ").append(PrimitiveAssociationSemantics.get(getOwner(entity), "fullName", String.class, null));
    }
    return result.toString();
  }

  public String getNotificationTitle(Entity user, Entity entity) {
    // A saved query named "Mine" yields "\"Mine\" saved search". "<noname>" is passed to the
    // getter as the fallback name.
    return new StringBuilder("\"").append(PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>")).append("\" saved search").toString();
  }

  @Override
  public Iterable<Entity> getIssues(Entity user, Context context, boolean sort, Entity entity) {
    // A null context is replaced by a fresh one, so the parser and the builder still share a
    // single Context.
    if (context == null) {
      context = new Context();
    }
    RequestBuilder builder = new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), context), context).me(user);
    // Security filtering is applied only when a user is given. With a null user the issues come
    // back unsecured, and sorting happens only on request.
    if (!(EntityOperations.equals(user, null))) {
      builder.secure();
    }
    if (sort) {
      builder.sort();
    }
    return builder.issues();
  }

  @Override
  public String getQuery(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "query", String.class, null);
  }

  public String getProjectShortName(Entity entity) {
    // Only built-in saved queries map to a project. The first Project whose name equals this
    // query's name supplies the shortName, and every other saved query gives null.
    return PrimitiveAssociationSemantics.get(entity, "builtIn", Boolean.class, null) ? PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("name", PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>")))), "shortName", String.class, null) : null;
  }

  @Override
  public boolean isExplicit(Entity entity) {
    // A saved query is explicit only when it is neither built-in nor hidden.
    return !(PrimitiveAssociationSemantics.get(entity, "builtIn", Boolean.class, null) || PrimitiveAssociationSemantics.get(entity, "hidden", Boolean.class, null));
  }

  @Override
  public String getUrlUnsafe(String query, Integer pageNum, Entity entity) {
    // A visible saved query links to the "Search" template with its folder id, page and query. A
    // hidden one links to "Issues" with page and query only.
    return !(PrimitiveAssociationSemantics.get(entity, "hidden", Boolean.class, null)) ? UrlUtil.getHtmlTemplateUri("Search", "id", new QueryParameter("id", SpecialFolders.getFolderId(entity), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))) : UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  public static Entity constructor(String name, String query) {
    // This depends on run having registered the instance under "SavedQuery" beforehand.
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, query, __ENTITY_TYPE__);
  }

  public static Entity findSavedQueryForUser(Entity searchRequest, Entity user, String query) {
    // The user's own non-hidden saved query with this exact query text is preferred. Otherwise the
    // first SavedQuery with that text that whereSharedIsVisible keeps for the user is returned,
    // and that fallback does not filter on "hidden".
    Entity ownQuery = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(searchRequest, "savedQueries"), "SavedQuery", new And(new PropertyEqual("query", query), new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)))));
    if (!(EntityOperations.equals(ownQuery, null))) {
      return ownQuery;
    }
    return QueryOperations.getFirst((WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.query(null, "SavedQuery", new PropertyEqual("query", query)))));
  }

  public static Entity findSavedQuery(Entity searchRequest, String name, String query) {
    // Matches on both name and query within the search request, excluding hidden entries.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(searchRequest, "savedQueries"), "SavedQuery", new And(new And(new PropertyEqual("name", name), new PropertyEqual("query", query)), new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)))));
  }

  public static Iterable<Entity> getSavedQueries(Entity user) {
    // Own and shared saved queries are listed separately, then combined and ordered by
    // WatchFolderImpl.getOrdered.
    return WatchFolderImpl.getOrdered(user, SavedQueryImpl.getOwn(user), SavedQueryImpl.getNotOwn(user));
  }

  public static Iterable<Entity> getOwn(Entity user) {
    // Own saved queries are those on the user's search request that are neither hidden nor
    // built-in.
    return QueryOperations.query(AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(user), "savedQueries"), "SavedQuery", new And(new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)), new UnaryNot(new PropertyEqual("builtIn", Boolean.TRUE))));
  }

  private static Iterable<Entity> getNotOwn(Entity user) {
    // Every SavedQuery minus the user's own, filtered the same way, so the two lists never
    // overlap.
    return QueryOperations.query(QueryOperations.exclude(QueryOperations.queryGetAll("SavedQuery"), SavedQueryImpl.getOwn(user)), "SavedQuery", new And(new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)), new UnaryNot(new PropertyEqual("builtIn", Boolean.TRUE))));
  }

  public static Iterable<Entity> whereQueryIs(Iterable<Entity> savedQueries, String query) {
    return QueryOperations.query(savedQueries, "SavedQuery", new PropertyEqual("query", query));
  }

  public static Entity findHidden(String query, boolean create) {
    // A null query becomes "", and any other query is trimmed. For example, "  #bug " becomes
    // "#bug", so lookups match regardless of surrounding spaces.
    query = query == null ? "" : query == null ? null : query.trim();
    Entity searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    // Looks for a hidden saved query with this text attached to the current resident's search
    // request.
    Entity savedQuery = QueryOperations.getFirst(QueryOperations.query(null, "SavedQuery", new And(new And(new PropertyEqual("query", query), new LinkEqual("searchRequest", searchRequest)), new PropertyEqual("hidden", Boolean.TRUE))));
    // A new one is created only when none exists, creation was requested and the resident holds
    // CREATE_WATCH_FOLDER. In every other case the result may be null.
    if (EntityOperations.equals(savedQuery, null) && create && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), CurrentUserResidence.getResident())) {
      // The generated name is "q_" plus the current milliseconds. The entity is then marked hidden
      // and attached to the search request through the "savedQueries" link.
      savedQuery = constructor("q_" + System.currentTimeMillis(), query);
      PrimitiveAssociationSemantics.set(savedQuery, "hidden", true, Boolean.class);
      AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", savedQuery);
    }
    return savedQuery;
  }

  public static Entity findProjectQuery(String name) {
    return SpecialFolders.getProjectQuery(ProjectImpl.findProject(name));
  }

  public static Entity findById(String id) {
    // The id is resolved as a "SavedQuery" and then narrowed to that type with DnqUtils.as.
    return DnqUtils.as(WatchFolderImpl.fromId("SavedQuery", id), "SavedQuery");
  }
}
