/*
 * Reads issue links through the names DirectedLink builds. selectLinks lists the outward links of
 * the given issues, and whereHasLinks and whereHasNoLinks filter issues by one direction. The
 * added and removed methods compare an issue's links in the current session with those last
 * committed. To do this they pair committedLinks, which reads in a new transaction, with
 * difference, which matches entities by id. allDirectedLinks expands every link type into both of
 * its directions, so the "All" variants cover each type both ways.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class IssueLinkPrototypeUtil {
  public IssueLinkPrototypeUtil() {
  }

  /**
   * Every outward link of the issues, as (type, source, target).
   */
  public static Iterable<LinkSourceTarget> selectLinks(Iterable<Entity> issues) {
    List<LinkSourceTarget> result = new ArrayList<LinkSourceTarget>();
    // The prototypes are read once into a list instead of being queried again for each issue.
    List<Entity> prototypes = Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype")).toListSequence();
    for (final Entity source : Sequence.fromIterable(issues)) {
      for (final Entity prototype : prototypes) {
        // Only outward names are read, so a link written both ways by addLink appears once, under
        // its source.
        for (final Entity target : Sequence.fromIterable(AssociationSemantics.getToMany(source, new DirectedLink(prototype, LinkDirection.OUTWARD).getLinkName()))) {
          // The anonymous class captures the final loop variables; results are ordered by issue,
          // then by prototype, then by target.
          result.add(new LinkSourceTarget() {
            public Entity linkPrototype() {
              return prototype;
            }

            public Entity source() {
              return source;
            }

            public Entity target() {
              return target;
            }
          });
        }
      }
    }
    return result;
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> issues, DirectedLink link) {
    return QueryOperations.query(issues, "Issue", new LinkNotNull(link.getLinkName()));
  }

  public static Iterable<Entity> whereHasNoLinks(Iterable<Entity> issues, DirectedLink link) {
    // Negates exactly the condition whereHasLinks uses, so the two split the given issues between
    // them.
    return QueryOperations.query(issues, "Issue", new UnaryNot(new LinkNotNull(link.getLinkName())));
  }

  /**
   * Issues linked to the issue in the current session's uncommitted changes, in any type and
   * direction.
   */
  public static Iterable<Entity> getAllAddedLinkedIssues(Entity issue) {
    List<Entity> result = new ArrayList<Entity>();
    for (DirectedLink link : allDirectedLinks()) {
      // An issue joined to this one by several new links, of different types or directions,
      // appears once for each of those links.
      result.addAll(difference(AssociationSemantics.getToMany(issue, link.getLinkName()), committedLinks(issue, link)));
    }
    return result;
  }

  public static Iterable<Entity> getAllRemovedLinkedIssues(Entity issue) {
    List<Entity> result = new ArrayList<Entity>();
    for (DirectedLink link : allDirectedLinks()) {
      result.addAll(difference(committedLinks(issue, link), AssociationSemantics.getToMany(issue, link.getLinkName())));
    }
    return result;
  }

  public static Iterable<Entity> getAddedLinkedIssues(Entity issue, DirectedLink link) {
    return difference(AssociationSemantics.getToMany(issue, link.getLinkName()), committedLinks(issue, link));
  }

  public static Iterable<Entity> getRemoveLinkedIssues(Entity issue, DirectedLink link) {
    return difference(committedLinks(issue, link), AssociationSemantics.getToMany(issue, link.getLinkName()));
  }

  private static List<DirectedLink> allDirectedLinks() {
    List<DirectedLink> result = new ArrayList<DirectedLink>();
    for (Entity prototype : Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype"))) {
      result.add(new DirectedLink(prototype, LinkDirection.OUTWARD));
      result.add(new DirectedLink(prototype, LinkDirection.INWARD));
    }
    return result;
  }

  /**
   * The link's targets as last committed, read in a separate session.
   */
  private static List<Entity> committedLinks(final Entity issue, final DirectedLink link) {
    // A new issue has nothing committed, so everything it holds counts as added and nothing counts
    // as removed.
    if (EntityOperations.isNew(issue)) {
      return new ArrayList<Entity>();
    }
    // The targets are copied into a list inside the closure, before evalNew returns.
    return _Txn.evalNew(new _FunctionTypes._return_P0_E0<List<Entity>>() {
      public List<Entity> invoke() {
        return new ArrayList<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(issue, link.getLinkName())).toListSequence());
      }
    });
  }

  /**
   * Keeps the order and any duplicates of from: for example, [A, B, C] minus [B] gives [A, C].
   * Matching is by EntityId rather than by object, since the committed side is read in another
   * transaction.
   */
  private static List<Entity> difference(Iterable<Entity> from, Iterable<Entity> minus) {
    Set<EntityId> excluded = new HashSet<EntityId>();
    for (Entity entity : Sequence.fromIterable(minus)) {
      excluded.add(entity.getId());
    }
    List<Entity> result = new ArrayList<Entity>();
    for (Entity entity : Sequence.fromIterable(from)) {
      if (!(excluded.contains(entity.getId()))) {
        result.add(entity);
      }
    }
    return result;
  }
}
