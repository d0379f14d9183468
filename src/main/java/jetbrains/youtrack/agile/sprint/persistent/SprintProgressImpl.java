/*
 * Keeps one stored record per sprint counting its issues and how many of them are resolved, and
 * pairs each record with a digest held in a static map. get finds the sprint's record or creates
 * it, fills the counts and then follows it. followAll follows every stored record at start, and
 * destructor removes the record's digest from the map and unregisters it. Each follow stores the
 * digest in the map before registering it, so the map holds every registered digest until
 * destructor runs.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "SprintProgress": how many of the issues of a sprint (link sprint) are
 * resolved (properties total, resolved). A digest keeps each one current while it exists.
 */
public class SprintProgressImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SprintProgress";
  /**
   * Concurrent map with one digest per followed progress entity, shared by follow and destructor
   * across threads.
   */
  private static final Map<Entity, SprintProgressDigest> DIGESTS = new ConcurrentHashMap<Entity, SprintProgressDigest>();

  public SprintProgressImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity sprint, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
    return entity;
  }

  /**
   * The progress of the sprint, made and followed at first use.
   */
  public static Entity get(Entity sprint) {
    // Queries the SprintProgress entities whose sprint link is this sprint and takes the first, or
    // null when there is none.
    Entity progress = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("sprint", sprint)));
    if (EntityOperations.equals(progress, null)) {
      SprintProgressImpl progresses = (SprintProgressImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      progress = progresses._constructor(sprint, __ENTITY_TYPE__);
      // Sets total and resolved before the digest starts following the new record.
      progresses.recalculate(progress);
      follow(progress);
    }
    return progress;
  }

  /**
   * Keeps every stored progress current; called once at start.
   */
  public static void followAll() {
    // Each stored record gets its own digest.
    for (Entity progress : QueryOperations.queryGetAll(__ENTITY_TYPE__)) {
      follow(progress);
    }
  }

  private static void follow(Entity progress) {
    // The digest goes into the map before register, so destructor can find it to unregister it.
    SprintProgressDigest digest = new SprintProgressDigest(progress);
    DIGESTS.put(progress, digest);
    digest.register();
  }

  public void recalculate(Entity entity) {
    // A record already removed from the store is skipped and keeps its old counts.
    if (EntityOperations.isRemoved(entity)) {
      return;
    }
    Entity sprint = AssociationSemantics.getToOne(entity, "sprint");
    int total = 0;
    int resolved = 0;
    // Counts every non-draft issue of the sprint, unsecured and with no query; e.g. 7 issues of
    // which 3 are resolved give total 7 and resolved 3.
    for (Entity issue : ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getUnsortedIssues(false, null, sprint)) {
      total++;
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
        resolved++;
      }
    }
    PrimitiveAssociationSemantics.set(entity, "total", total, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "resolved", resolved, Integer.class);
  }

  public void destructor(Entity entity) {
    // Removing before unregistering means a second call, or a call for a record that was never
    // followed, finds no digest and does nothing.
    SprintProgressDigest digest = DIGESTS.remove(entity);
    if (digest != null) {
      digest.unregister();
    }
  }
}
