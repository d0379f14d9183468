/*
 * Persistent class for reports of type "time". A time report's data is the readable work items of
 * the report's issues whose date lies within the report's from and to range. Each of those items
 * is flattened into a DenormalizedItem that uses the report's groupBy field. The class registers
 * itself under the TimeReport entity type. Changes to from, to or groupBy mark the report for
 * recalculation, on top of the base class's own checks.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TimeReportImpl extends ReportImpl {
  private static String __ENTITY_TYPE__ = "TimeReport";

  /**
   * Registers this instance for the TimeReport type. The static constructor methods below look it
   * up through getPersistentClassInstance, so they need this to have run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity owner, Entity folder, String query, String _entityType_) {
    return super._constructor(owner, folder, query, _entityType_);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * Returns null when getIssues gives null. Otherwise it returns one DenormalizedItem per matching
   * work item, in an array that may be empty.
   */
  public DenormalizedItem[] getData(final Entity entity) {
    Iterable<Entity> issues = (getIssues(null, null, entity));
    if (issues == null) {
      return null;
    }
    // Gathers the work items of every issue through the TIME_TRACKING link, and distinct drops
    // repeats.
    Iterable<Entity> itemsFromIssues = QueryOperations.distinct(Sequence.fromIterable(issues).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return AssociationSemantics.<Entity>getToMany(it, "TIME_TRACKING");
      }
    }));

    // The two date ranges are joined with And. The lower bound is the value just above from and
    // the upper bound the value just below to. Each item must also pass the read access check.
    Iterable<Entity> itemsInPeriod = Sequence.<Entity>fromIterable(QueryOperations.<Entity>query(null, "IssueWorkItem", new And(new PropertyRange("date", PrimitiveAssociationSemantics.nextGreater((Long) PrimitiveAssociationSemantics.get(entity, "from", null), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("date", PrimitiveAssociationSemantics.negativeInfinity(Long.class), PrimitiveAssociationSemantics.previousLess((Long) PrimitiveAssociationSemantics.get(entity, "to", null), Long.class)))))
      .where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(it, "IssueWorkItem"))).isReadAccessible(it));
          }
        });


    // Keeps only the items found both through the issues and within the date range. The report's
    // groupBy is passed to each snapshot.
    return Sequence.fromIterable(QueryOperations.intersect(itemsFromIssues, itemsInPeriod)).select(new ISelector<Entity, DenormalizedItem>() {
      public DenormalizedItem select(Entity it) {
        return new DenormalizedItem(it, AssociationSemantics.getToOne(entity, "groupBy"));
      }
    }).toGenericArray(DenormalizedItem.class);
  }

  /**
   * Besides the base class's conditions, any change to from, to or groupBy in the current
   * transaction requires the data to be recalculated.
   */
  protected boolean requiresRecalculation(Entity entity) {
    return super.requiresRecalculation(entity) || EntityOperations.hasChanges((TransientEntity) entity, "from") || EntityOperations.hasChanges((TransientEntity) entity, "to") || EntityOperations.hasChanges((TransientEntity) entity, "groupBy");
  }

  public String getType(Entity entity) {
    return "time";
  }

  /**
   * Both factory methods go through the registered TimeReport instance and pass its entity type to
   * the base constructor.
   */
  public static Entity constructor(Entity owner, Entity folder, String query) {
    return (((TimeReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)))._constructor(owner, folder, query, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return (((TimeReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__)))._constructor(__ENTITY_TYPE__);
  }
}
