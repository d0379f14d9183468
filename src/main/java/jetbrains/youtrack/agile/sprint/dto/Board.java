/*
 * Builds an in-memory board for one sprint: one column per visible state field of the sprint's
 * agile, swimlane rows, and an orphans row for top-level issues that are not swimlanes. The
 * constructor does all the work in a fixed order. It reads the user's detail level and the
 * per-column limit, stores the sprint and query, decides swimlane support, creates the columns and
 * their widths, and creates the ordered swimlane container. Only then does it load issues, because
 * loading adds to both the columns' board and the swimlane container. addIssue walks from each
 * issue up through its parent issues, caching each container by local id so every issue is placed
 * once. The other methods read the built model or derive titles and search URLs from the agile's
 * settings.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.persistent.OrderedIssuesIterable;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class Board {
  /**
   * addIssues stops once its counter goes above this value, so with 1000 at most 1001 issues are
   * examined. The field is public, static and not final, so any code can change it for all boards.
   */
  public static int MAX_ISSUES = 1000;
  private Map<Entity, Column> myColumns;
  private OrphansRow myOrphans;
  private OrderedIssuesIterable<SwimlaneRow> mySwimlanes;
  /**
   * Copied from the agile's show-swimlanes setting. swimlaneTypeValues is filled only when this is
   * true, and isSwimlane checks this flag first, so the unset set is never used.
   */
  public boolean isSupportsSwimlanes;
  private Set<Entity> swimlaneTypeValues;
  private Entity mySprint;
  private String myQuery;
  private boolean myTooManyIssues;
  /**
   * Incremented by one through the package-private incInvisibleTasks; nothing in this class resets
   * it.
   */
  private int myInvisibleTasks;
  private int myDetailLevel;
  private int myMaxTasksPerColumn;

  public Board(@NotNull Entity sprint) {
    this(sprint, (String) null);
  }

  public Board(@NotNull Entity sprint, @Nullable String query) {
    setDetailLevel(PrimitiveAssociationSemantics.get(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "detailLevel", Integer.class, null));
    setMaxTasksPerColumn(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getMaxTasksPerColumn(AssociationSemantics.getToOne(sprint, "agile")));
    setSprint(sprint);
    setQuery(query);
    isSupportsSwimlanes = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(sprint, "agile"));
    if (isSupportsSwimlanes) {
      swimlaneTypeValues = SetSequence.fromSetWithValues(new HashSet<Entity>(), AssociationSemantics.getToMany(AssociationSemantics.getToOne(sprint, "agile"), "swimlaneTypeValue"));
    }
    // A LinkedHashMap with access order off keeps insertion order, so columns iterate in the
    // agile's sorted visible-column order that addColumns uses.
    setColumns(MapSequence.fromMap(new LinkedHashMap<Entity, Column>(16, (float) 0.75, false)));
    addColumns(sprint);
    // Must follow addColumns, because each width is computed from the number of columns.
    setColumnsWidth();
    // Created before addIssues because addIssue appends swimlane rows to it; its order comes from
    // the sprint's swimlane sort order.
    setSwimlanes(new OrderedIssuesIterable<SwimlaneRow>(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getSwimlanesSortOrder(sprint)));
    addIssues();
  }

  /**
   * Takes the first getMaxSwimlines rows in order; getHiddenSwimlanesSize reports the rest. For
   * example, 12 rows with a maximum of 10 gives 10 shown and 2 hidden; with only 5 rows the hidden
   * count is max(0, 5 - 10) = 0.
   */
  public Iterable<SwimlaneRow> getRestrictedSwimlanes() {
    return IterableExt.take(getOrderedSwimlanes(), ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getMaxSwimlines(AssociationSemantics.getToOne(getSprint(), "agile")));
  }

  public Iterable<SwimlaneRow> getOrderedSwimlanes() {
    return getSwimlanes();
  }

  public boolean hasSwimlanes() {
    return !(getSwimlanes().isEmpty());
  }

  public int getTotalSwimlanesSize() {
    return getSwimlanes().size();
  }

  public int getHiddenSwimlanesSize() {
    return Math.max(0, getSwimlanes().size() - ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getMaxSwimlines(AssociationSemantics.getToOne(getSprint(), "agile")));
  }

  /**
   * First maps each WIP limit's state name to its limit entity, then looks up each visible column
   * by its field name. A column with no matching limit gets null. If two limits share a state
   * name, the later one wins.
   */
  private void addColumns(Entity sprint) {
    final Map<String, Entity> stateToWIP = new HashMap<String, Entity>();
    Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(sprint, "agile"), "wipLimits")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        stateToWIP.put(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "state"), "name", String.class, null), it);
      }
    });
    Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(sprint, "agile"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity field) {
        Entity limit = stateToWIP.get(PrimitiveAssociationSemantics.get(field, "name", String.class, null));
        MapSequence.fromMap(getColumns()).put(field, new Column(Board.this, field, limit));
      }
    });
  }

  private void setColumnsWidth() {
    Sequence.fromIterable(MapSequence.fromMap(getColumns()).values()).visitAll(new IVisitor<Column>() {
      public void visit(Column it) {
        it.setWidth(getColumnWidth());
      }
    });
  }

  /**
   * Integer percentage: 3 columns give 33 each, 99 in total. With no columns the division throws
   * ArithmeticException.
   */
  public int getColumnWidth() {
    return 100 / MapSequence.fromMap(getColumns()).count();
  }

  public Column getColumn(Entity field) {
    return MapSequence.fromMap(getColumns()).get(field);
  }

  /**
   * Same as hasSwimlanes, apart from the extra null check on the container.
   */
  public boolean hasFeatures() {
    return getSwimlanes() != null && getSwimlanes().size() > 0;
  }

  void incInvisibleTasks() {
    setInvisibleTasks(getInvisibleTasks() + 1);
  }

  /**
   * processedIssues is keyed by local id, so an issue already placed as the parent of an earlier
   * subtask is skipped. The counter still rises for skipped issues. The hidden-swimlane set is
   * fetched only when the first unprocessed issue appears, so an empty issue list never queries
   * it.
   */
  private void addIssues() {
    setOrphans(new OrphansRow(this));
    LongHashMap<ITasksContainer> processedIssues = new LongHashMap<ITasksContainer>();
    int count = 0;
    Set<Long> hiddenSwimlanes = null;
    for (Entity issue : ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getSecuredUnsortedIssues(getQuery(), getSprint())) {
      long issueLocalId = IssueExt.getLocalId(issue);
      if (!(processedIssues.containsKey(issueLocalId))) {
        if (hiddenSwimlanes == null) {
          hiddenSwimlanes = ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getHiddenSwimlanes(CurrentUserResidence.getResident(), getSprint());
        }
        addIssue(issue, getOrphans(), processedIssues, hiddenSwimlanes);
      }
      count++;
      // The issue that pushes the count past the limit has already been placed when the loop
      // breaks. The too-many flag is set as soon as the 1001st issue is reached, even if it is the
      // last one.
      if (count > MAX_ISSUES) {
        setTooManyIssues(true);
        break;
      }
    }
  }

  private boolean isSwimlane(Entity issue) {
    return (isSupportsSwimlanes ?
      ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).isSwimlane(issue, swimlaneTypeValues, AssociationSemantics.getToOne(getSprint(), "agile")) :
    false
    );
  }

  /**
   * Returns the container that children of this issue should join. A top-level issue becomes a
   * SwimlaneRow, which is appended to the swimlanes, or a BoardTask under the orphans row. For a
   * subtask, the child is registered before recursing on its parent, and it is then added to
   * whatever the parent returns. Example: C under B under A, where A is a swimlane. C is
   * registered first, then B, then A becomes a row; B joins A's row and C joins B. A parent is
   * placed even if it was not among the sprint's issues.
   */
  private ITasksContainer addIssue(@NotNull Entity issue, ITasksContainer orphans, LongHashMap<ITasksContainer> processedIssues, @Nullable Set<Long> hiddenSwimlanes) {
    long issueLocalId = IssueExt.getLocalId(issue);
    ITasksContainer container = processedIssues.get(issueLocalId);
    if (container != null) {
      return container;
    }
    Entity supertask = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    if (EntityOperations.equals(supertask, null)) {
      if (isSwimlane(issue)) {
        // A row starts hidden only when the user's hidden set contains its local id; a null set
        // means nothing is hidden.
        container = new SwimlaneRow(this, issue, (hiddenSwimlanes == null ? false : hiddenSwimlanes.contains(issueLocalId)));
        getSwimlanes().add((SwimlaneRow) container);
      } else {
        container = new BoardTask(Board.this, orphans, issue);
      }
      processedIssues.put(issueLocalId, container);
      return container;
    }
    Task task = new BoardTask(Board.this, issue);
    processedIssues.put(issueLocalId, task);
    container = addIssue(supertask, orphans, processedIssues, hiddenSwimlanes);
    container.addTask(task);
    return task;
  }

  /**
   * Checks only the swimlane rows; a board with orphan tasks but no swimlanes still counts as
   * empty.
   */
  public boolean isEmpty() {
    return getSwimlanes().isEmpty();
  }

  /**
   * Builds the search "<version field>: <version> [query] <state field>: <hidden states>" and
   * links it to the Issues page, with the project's short name as folderId. Only the version and
   * state values are wrapped in braces when they contain a space. Only hidden states that belong
   * to the state field's bundle are listed, separated by commas. Example: version "Sprint 3" and
   * hidden states Done and Won't fix give "Fix versions: {Sprint 3} State: Done, {Won't fix}".
   */
  public String getInvisibleIssuesUrl() {
    StringBuilder sb = new StringBuilder(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "versionField"), "prototype"), "name", String.class, null));
    sb.append(": ");
    String versionName = ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getVersionName(getSprint());
    if (versionName.indexOf(" ") >= 0) {
      sb.append("{").append(versionName).append("}");
    } else {
      sb.append(versionName);
    }
    if (getQuery() != null) {
      sb.append(" ").append(getQuery());
    }
    sb.append(" ");
    sb.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "stateField"), "prototype"), "name", String.class, null));
    sb.append(": ");
    // A mutable wrapper is needed because the anonymous visitor cannot assign a local variable; it
    // stops a comma from being written before the first state.
    final Wrappers._boolean first = new Wrappers._boolean(true);
    // The bundle's elements are copied into a HashSet so the hidden-state filter can test
    // membership by lookup.
    final Set<Entity> bundleValues = new HashSet<Entity>(Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "stateField"), "bundle"), "FieldBundle")).getElements(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "stateField"), "bundle"))).toListSequence());
    Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(getSprint(), "agile"), "hiddenStates")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return bundleValues.contains(it);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (first.value) {
          first.value = false;
        } else {
          sb.append(", ");
        }
        if (PrimitiveAssociationSemantics.get(it, "name", String.class, null).indexOf(" ") >= 0) {
          sb.append("{").append(PrimitiveAssociationSemantics.get(it, "name", String.class, null)).append("}");
        } else {
          sb.append(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }
    });
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "project"), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", sb.toString(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  public boolean hideCreateNewSwimlaneMessage() {
    return PrimitiveAssociationSemantics.get(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "hideCreateSwimlaneSuggest", Boolean.class, null);
  }

  /**
   * Gives "Project - Version", with " - query" appended only when the query is non-empty; a
   * missing project name shows as "<noname>".
   */
  public String getTitle() {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "project"), "name", String.class, "<noname>") + " - " + ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getVersionName(getSprint()) + (isNullOrEmpty(getQuery()) ? "" : " - " + getQuery());
  }

  public Map<Entity, Column> getColumns() {
    return this.myColumns;
  }

  private void setColumns(Map<Entity, Column> value) {
    this.myColumns = value;
  }

  public OrphansRow getOrphans() {
    return this.myOrphans;
  }

  private void setOrphans(OrphansRow value) {
    this.myOrphans = value;
  }

  private OrderedIssuesIterable<SwimlaneRow> getSwimlanes() {
    return this.mySwimlanes;
  }

  private void setSwimlanes(OrderedIssuesIterable<SwimlaneRow> value) {
    this.mySwimlanes = value;
  }

  public Entity getSprint() {
    return this.mySprint;
  }

  private void setSprint(Entity value) {
    this.mySprint = value;
  }

  public String getQuery() {
    return this.myQuery;
  }

  private void setQuery(String value) {
    this.myQuery = value;
  }

  public boolean getTooManyIssues() {
    return this.myTooManyIssues;
  }

  private void setTooManyIssues(boolean value) {
    this.myTooManyIssues = value;
  }

  public int getInvisibleTasks() {
    return this.myInvisibleTasks;
  }

  private void setInvisibleTasks(int value) {
    this.myInvisibleTasks = value;
  }

  public int getDetailLevel() {
    return this.myDetailLevel;
  }

  private void setDetailLevel(int value) {
    this.myDetailLevel = value;
  }

  public int getMaxTasksPerColumn() {
    return this.myMaxTasksPerColumn;
  }

  private void setMaxTasksPerColumn(int value) {
    this.myMaxTasksPerColumn = value;
  }

  /**
   * Only null or zero length counts as empty; a whitespace-only string does not.
   */
  public static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
