package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;

/**
 * Persistent class of "Sprint", a child of its board's sprints (link agile): the issues whose
 * version field holds its version (link version), every issue of the project when it has none;
 * properties start and finish (dates).
 */
public class SprintImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Sprint";
  public static String NO_VERSION = "Unscheduled";

  public SprintImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity agile, Entity version, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "version", version);
    AggregationAssociationSemantics.createOneToMany(agile, "sprints", "agile", entity);
    return entity;
  }

  public static Entity constructor(Entity agile, Entity version) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(agile, version, __ENTITY_TYPE__);
  }

  /**
   * The board's sprint of the version so named (the null-value text of the version field names
   * the sprint without a version), made at first use; null when the version field has no such
   * version.
   */
  public static Entity findOrCreate(Entity agile, String versionName) {
    for (Tuples._2<Entity, Entity> versionAndSprint : ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getVersionsAndSprints(agile)) {
      if (versionName.equals(getVersionName(versionAndSprint._0(), agile))) {
        return (EntityOperations.equals(versionAndSprint._1(), null) ?
          constructor(agile, versionAndSprint._0()) :
          versionAndSprint._1()
        );
      }
    }
    return (versionName.equals(getVersionName(null, agile)) ?
      constructor(agile, null) :
      null
    );
  }

  /**
   * The sprint the user last visited on the board, else the one running now, else the last one to
   * finish.
   */
  public static Entity getCurrent(Entity agile, Entity user) {
    Entity visited = ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(null, "AgileUserProfile")).getLastVisitedSprint(AssociationSemantics.getToOne(agile, "project"), AgileUserProfileImpl.getAgileUserProfile(user));
    if (!(EntityOperations.equals(visited, null)) && EntityOperations.equals(AssociationSemantics.getToOne(visited, "agile"), agile)) {
      return visited;
    }
    long now = System.currentTimeMillis();
    Tuples._2<Entity, Entity> last = null;
    for (Tuples._2<Entity, Entity> versionAndSprint : ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getVersionsAndSprints(agile)) {
      Entity sprint = versionAndSprint._1();
      Long start = (EntityOperations.equals(sprint, null) ?
        null :
        PrimitiveAssociationSemantics.get(sprint, "start", Long.class, null)
      );
      Long finish = (EntityOperations.equals(sprint, null) ?
        null :
        PrimitiveAssociationSemantics.get(sprint, "finish", Long.class, null)
      );
      if (start != null && finish != null && start <= now && now <= finish) {
        return sprint;
      }
      if (last == null || finish != null && finish <= now) {
        last = versionAndSprint;
      }
    }
    if (last == null) {
      return null;
    }
    return (EntityOperations.equals(last._1(), null) ?
      constructor(agile, last._0()) :
      last._1()
    );
  }

  public String getVersionName(Entity entity) {
    return getVersionName(AssociationSemantics.getToOne(entity, "version"), AssociationSemantics.getToOne(entity, "agile"));
  }

  /**
   * The version's name; for no version, the null-value text of the board's version field.
   */
  private static String getVersionName(Entity version, Entity agile) {
    return (EntityOperations.equals(version, null) ?
      PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agile, "versionField"), "nullValueText", String.class, NO_VERSION) :
      PrimitiveAssociationSemantics.get(version, "name", String.class, null)
    );
  }

  /**
   * The sprint's reported issues; with secured only those the current user may read; with a
   * query only those it finds.
   */
  public Iterable<Entity> getUnsortedIssues(boolean secured, String query, Entity entity) {
    Entity agile = AssociationSemantics.getToOne(entity, "agile");
    Entity version = AssociationSemantics.getToOne(entity, "version");
    Entity versionField = AssociationSemantics.getToOne(agile, "versionField");
    Iterable<Entity> issues = IssueImpl.removeDrafts((EntityOperations.equals(version, null) ?
      AssociationSemantics.getToMany(AssociationSemantics.getToOne(agile, "project"), "issues") :
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionField, "ProjectCustomField")).filterIssues(version, versionField)
    ));
    if (!(secured) && (query == null || query.trim().length() == 0)) {
      return issues;
    }
    Context context = new Context();
    RequestBuilder request = new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, query, context), context).me(CurrentUserResidence.getResident());
    if (secured) {
      request.secure();
    }
    return QueryOperations.intersect(issues, request.issues());
  }

  public Iterable<Entity> getSecuredUnsortedIssues(String query, Entity entity) {
    return getUnsortedIssues(true, query, entity);
  }

  /**
   * The issues the board's backlog search finds for the user that are not in the sprint.
   */
  public Iterable<Entity> getBacklogIssues(Entity user, Entity entity) {
    Entity backlog = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getBacklog(AssociationSemantics.getToOne(entity, "agile"));
    return QueryOperations.exclude(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(backlog, "SavedQuery")).getIssues(user, null, true, backlog), getUnsortedIssues(false, null, entity));
  }

  /**
   * The issues that are not swimlanes of the board (all when it shows no swimlanes).
   */
  public Iterable<Entity> excludeSwimlanes(Iterable<Entity> issues, Entity entity) {
    final Entity agile = AssociationSemantics.getToOne(entity, "agile");
    final AgileImpl agiles = (AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile");
    if (!(agiles.isShowSwimlanes(agile))) {
      return issues;
    }
    final Set<Entity> swimlaneTypeValues = new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(agile, "swimlaneTypeValue")).toListSequence());
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity issue) {
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue) == null && agiles.isSwimlane(issue, swimlaneTypeValues, agile));
      }
    }).toListSequence();
  }

  /**
   * The local ids of the swimlanes the user hides on the board.
   */
  public Set<Long> getHiddenSwimlanes(Entity user, Entity entity) {
    Set<Long> result = new HashSet<Long>();
    Entity visited = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AgileUserProfileImpl.getAgileUserProfile(user), "visitedSprints"), "AgileUserProfileSprint", new LinkEqual("folder", AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "project"))));
    if (!(EntityOperations.equals(visited, null))) {
      for (Entity swimlane : AssociationSemantics.getToMany(visited, "hiddenSwimlanes")) {
        result.add(IssueExt.getLocalId(swimlane));
      }
    }
    return result;
  }

  /**
   * The version names of the sprints before and after this one on its board (null at either end).
   */
  public Tuples._2<String, String> getPrevNextSprints(Entity entity) {
    Entity agile = AssociationSemantics.getToOne(entity, "agile");
    List<Tuples._2<Entity, Entity>> sprints = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getVersionsAndSprints(agile);
    for (int i = 0; i < sprints.size(); i++) {
      if (EntityOperations.equals(sprints.get(i)._1(), entity)) {
        return MultiTuple.<String, String>from((i > 0 ?
          getVersionName(sprints.get(i - 1)._0(), agile) :
          null
        ), (i + 1 < sprints.size() ?
          getVersionName(sprints.get(i + 1)._0(), agile) :
          null
        ));
      }
    }
    return MultiTuple.<String, String>from(null, null);
  }

  /**
   * Swimlanes are shown by issue id.
   */
  public Object getSwimlanesSortOrder(Entity entity) {
    return IssueByIdComparator.COMPARATOR;
  }
}
