package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "Agile", the board of a project (link project). Its columns are the values of
 * the bundle of stateField, less hiddenStates, with wipLimits ("WIPLimit": link state, properties
 * min and max); its sprints (children sprints) are the values of versionField; timeField is the
 * estimation and colorField colors the cards. With showSwimlanes, a top-level issue whose
 * typeField value is one of swimlaneTypeValue is a swimlane; without a typeField, one with
 * subtasks is. backlog is a saved search; maxSwimlanes and maxTasksPerColumn limit what the board
 * shows.
 */
public class AgileImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Agile";
  public static int DEFAULT_MAX_SWIMLANES = 100;
  public static int DEFAULT_MAX_TASKS_PER_COLUMN = 100;

  public AgileImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, Entity stateField, Entity versionField, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    DirectedAssociationSemantics.setToOne(entity, "stateField", stateField);
    DirectedAssociationSemantics.setToOne(entity, "versionField", versionField);
    return entity;
  }

  public static Entity constructor(Entity project, Entity stateField, Entity versionField) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, stateField, versionField, __ENTITY_TYPE__);
  }

  /**
   * The board is read and changed with the rights on its project.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    Entity project = AssociationSemantics.getToOne(entity, "project");
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(operation, project);
  }

  /**
   * The board of the project so named; null when there is no such project or it has no board.
   */
  public static Entity getAgile(String projectShortName) {
    Entity project = ProjectImpl.findProject(projectShortName);
    return (EntityOperations.equals(project, null) ?
      null :
      QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("project", project)))
    );
  }

  public Entity getBacklog(Entity entity) {
    return AssociationSemantics.getToOne(entity, "backlog");
  }

  public int getMaxSwimlines(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "maxSwimlanes", Integer.class, DEFAULT_MAX_SWIMLANES);
  }

  public int getMaxTasksPerColumn(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "maxTasksPerColumn", Integer.class, DEFAULT_MAX_TASKS_PER_COLUMN);
  }

  /**
   * The values of the state field's bundle in their order, less the hidden ones.
   */
  public Iterable<Entity> getSortedVisibleColumns(Entity entity) {
    Entity bundle = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "stateField"), "bundle");
    if (EntityOperations.equals(bundle, null)) {
      return QueryOperations.empty("Field");
    }
    final Iterable<Entity> hidden = AssociationSemantics.getToMany(entity, "hiddenStates");
    return Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.contains(hidden, it));
      }
    }).toListSequence();
  }

  public boolean isShowSwimlanes(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "showSwimlanes", Boolean.class, true);
  }

  public boolean isSwimlane(Entity issue, Set<Entity> swimlaneTypeValues, Entity entity) {
    Entity typeField = AssociationSemantics.getToOne(entity, "typeField");
    if (EntityOperations.equals(typeField, null)) {
      return !(QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getSubtasks(issue)));
    }
    Entity prototype = AssociationSemantics.getToOne(typeField, "prototype");
    return swimlaneTypeValues.contains(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValue(issue, prototype));
  }

  /**
   * The boards whose columns are the values of the project field.
   */
  public static Iterable<Entity> usages(Entity projectField) {
    return QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("stateField", projectField));
  }

  /**
   * Every version of the version field with its sprint (null when it has none yet), then the
   * sprints without a version, by finish date (release date of a version without sprint), undated
   * last.
   */
  public List<Tuples._2<Entity, Entity>> getVersionsAndSprints(Entity entity) {
    List<Tuples._2<Entity, Entity>> result = new ArrayList<Tuples._2<Entity, Entity>>();
    Entity bundle = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "versionField"), "bundle");
    if (!(EntityOperations.equals(bundle, null))) {
      for (Entity version : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)) {
        result.add(MultiTuple.<Entity, Entity>from(version, QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "sprints"), "Sprint", new LinkEqual("version", version)))));
      }
    }
    for (Entity sprint : QueryOperations.query(AssociationSemantics.getToMany(entity, "sprints"), "Sprint", new LinkEqual("version", null))) {
      result.add(MultiTuple.<Entity, Entity>from(null, sprint));
    }
    Collections.sort(result, VersionSprintComparator.COMPARATOR);
    return result;
  }
}
