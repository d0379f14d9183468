package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "SearchRequest", a user's search state: link owner (the user), link
 * detailLevel (how much of each issue the list shows), property showHierarchy (the list shows
 * subtasks under their parents) and the aggregation savedQueries (back link "searchRequest")
 * holding the user's saved queries.
 */
public class SearchRequestImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SearchRequest";

  public SearchRequestImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The user's search request; every user has one, so it is created on first use. A null user has
   * none.
   */
  public static Entity getSearchRequest(Entity user) {
    if (EntityOperations.equals(user, null)) {
      return null;
    }
    Entity searchRequest = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("owner", user)));
    if (EntityOperations.equals(searchRequest, null)) {
      searchRequest = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
      DirectedAssociationSemantics.setToOne(searchRequest, "owner", user);
      PrimitiveAssociationSemantics.set(searchRequest, "showHierarchy", false, Boolean.class);
    }
    return searchRequest;
  }

  /**
   * Runs the query as the request's owner within the folder (none: all issues).
   */
  public FilterData search(String query, Entity folder, Entity entity) {
    Context context = new Context();
    return new FilterData(AssociationSemantics.getToOne(entity, "owner"), folder, ((Parser) ServiceLocator.getBean("parser")).parse(null, query, context), context);
  }

  public Entity getDetailLevel(Entity entity) {
    Entity detailLevel = AssociationSemantics.getToOne(entity, "detailLevel");
    return (EntityOperations.equals(detailLevel, null) ?
      DetailLevelImpl.SUMMARY.get() :
      detailLevel
    );
  }
}
