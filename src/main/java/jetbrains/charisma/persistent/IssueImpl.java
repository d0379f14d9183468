/*
 * Implements the Issue entity's behaviour on top of the DNQ association helpers. It covers
 * creation with per-project numbering, lookup by readable id, access checks through the user's
 * permissions, and draft detection by a missing number. Subtask navigation goes through the
 * predefined Subtask link type, and duplicate clusters are found through a shared property.
 * beforeWorkflow fills the update stamps only where the change has not set them, and afterWorkflow
 * always sets the history stamps. Instance methods take the issue as their last argument, because
 * one registered instance serves every issue.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.PermissionData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkDirection;

/**
 * Persistent class of "Issue": properties numberInProject (none while the issue is a draft),
 * summary, description (blob), created, updated, historyUpdated, resolved, duplicateCluster (0: no
 * duplicates); links project (back link of Project.issues), reporter, updatedBy, comments,
 * attachments, tags, notifiedUsers, and the links of each link type (see DirectedLink).
 */
public class IssueImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Issue";

  public IssueImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A reported issue with the next number of the project.
   */
  public static Entity constructor(Entity reporter, Entity project) {
    // Construction goes through the instance registered by run(), not a new IssueImpl.
    return DnqUtils.<IssueImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(reporter, project, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity reporter, Entity project, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // The new number is one above the highest existing number in the project, and drafts count as
    // 0 through the default. Example: issues numbered 3 and 7 plus a draft give 8, and an empty
    // project gives 1. Every issue of the project is scanned.
    long number = 0;
    for (Entity issue : Sequence.fromIterable(AssociationSemantics.getToMany(project, "issues"))) {
      number = Math.max(number, PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, 0L));
    }
    AggregationAssociationSemantics.createOneToMany(project, "issues", "project", entity);
    DirectedAssociationSemantics.setToOne(entity, "reporter", reporter);
    // Setting numberInProject is what makes the issue non-draft, so an issue built here is
    // reported at once.
    PrimitiveAssociationSemantics.set(entity, "numberInProject", number + 1, Long.class);
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis(), Long.class);
    PrimitiveAssociationSemantics.set(entity, "updated", System.currentTimeMillis(), Long.class);
    // The value 0 means "no duplicates" to getDuplicateCluster.
    PrimitiveAssociationSemantics.set(entity, "duplicateCluster", 0L, Long.class);
    return entity;
  }

  /**
   * The readable id, e.g. "PRJ-12".
   */
  public String getId(Entity entity) {
    // A draft has no number, so the null Long is concatenated and its id ends in "-null".
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null) + "-" + PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
  }

  public static Entity fromId(String id) {
    // The id is split at the last dash, so short names that contain dashes work: "MY-PRJ-12" gives
    // project "MY-PRJ" and number 12. A null id or one without a dash gives null.
    int dash = (id == null ? -1 : id.lastIndexOf('-'));
    if (dash < 0) {
      return null;
    }
    Entity project = ProjectImpl.findProject(id.substring(0, dash));
    // An unknown project returns null before any parsing. A non-numeric tail such as "PRJ-x" makes
    // parseLong throw, and that is turned into null.
    try {
      return (project == null ?
        null :
        QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), __ENTITY_TYPE__, new PropertyEqual("numberInProject", Long.parseLong(id.substring(dash + 1)))))
      );
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public boolean isAccessible(Entity operation, Entity entity) {
    // Checks against the current resident user.
    return isAccessible(operation, CurrentUserResidence.getResident(), entity);
  }

  /**
   * READ needs READ_ISSUE, UPDATE needs UPDATE_ISSUE in the issue's project.
   */
  public boolean isAccessible(Entity operation, Entity user, Entity entity) {
    // Any operation other than READ is checked against UPDATE_ISSUE.
    Entity permission = (EntityOperations.equals(operation, OperationImpl.READ.get()) ?
      PermissionImpl.READ_ISSUE.get() :
      PermissionImpl.UPDATE_ISSUE.get()
    );
    // A null user is denied before hasPermission is reached.
    return !(EntityOperations.equals(user, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, AssociationSemantics.getToOne(entity, "project"), user);
  }

  public boolean isResolved(Entity entity) {
    // The issue counts as resolved once any "resolved" value is stored.
    return PrimitiveAssociationSemantics.get(entity, "resolved", null) != null;
  }

  public void addComment(String text, Entity entity) {
    // The comment's author is the current resident user and its time is now.
    addComment(text, CurrentUserResidence.getResident(), System.currentTimeMillis(), entity);
  }

  public Entity addComment(String text, Entity author, long created, Entity entity) {
    return IssueCommentImpl.constructor(text, author, created, entity);
  }

  /**
   * The issues that aren't drafts.
   */
  public static Iterable<Entity> removeDrafts(Iterable<Entity> issues) {
    return Sequence.fromIterable(issues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(draft(it));
      }
    });
  }

  public static Iterable<Entity> getDrafts(Entity project) {
    // Only the given project's issues are filtered.
    return Sequence.fromIterable(AssociationSemantics.getToMany(project, "issues")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return draft(it);
      }
    });
  }

  public boolean isDraft(Entity entity) {
    return draft(entity);
  }

  private static boolean draft(Entity issue) {
    // An issue is a draft when its numberInProject is unset.
    return PrimitiveAssociationSemantics.get(issue, "numberInProject", null) == null;
  }

  public boolean isReported(Entity entity) {
    return !(isDraft(entity));
  }

  public boolean isEmptySummaryAndDescription(Entity entity) {
    String summary = PrimitiveAssociationSemantics.get(entity, "summary", String.class, null);
    String description = PrimitiveAssociationSemantics.getBlobAsString(entity, "description");
    // Whitespace-only text counts as empty, and the result is true only when both fields are
    // empty. Example: summary "  " and no description gives true.
    return (summary == null || summary.trim().length() == 0) && (description == null || description.trim().length() == 0);
  }

  public long getHistoryUpdated(Entity entity) {
    // Falls back to "updated" and then to 0 for an issue that afterWorkflow has never stamped.
    return PrimitiveAssociationSemantics.get(entity, "historyUpdated", Long.class, PrimitiveAssociationSemantics.get(entity, "updated", Long.class, 0L));
  }

  public Entity getProject(Entity entity) {
    return AssociationSemantics.getToOne(entity, "project");
  }

  public Entity getParentIssue(Entity entity) {
    // The inward side of the Subtask link points to the parent, and the first one is taken.
    return QueryOperations.getFirst(AssociationSemantics.getToMany(entity, subtaskLink(LinkDirection.INWARD)));
  }

  /**
   * The top of the issue's parent chain (the issue itself when it has no parent).
   */
  public Entity getRootIssue(Entity entity) {
    // seen stops the walk on parent cycles. Trace with A→B→A: A is added and root becomes B, then
    // B is added and root becomes A. Next seen.add(A) fails, so the loop ends and A is returned.
    Set<Entity> seen = new LinkedHashSet<Entity>();
    Entity root = entity;
    for (Entity parent = getParentIssue(root); parent != null && seen.add(root); parent = getParentIssue(root)) {
      root = parent;
    }
    return root;
  }

  public Iterable<Entity> getSubtasks(Entity entity) {
    // The outward side of the Subtask link lists the children.
    return AssociationSemantics.getToMany(entity, subtaskLink(LinkDirection.OUTWARD));
  }

  /**
   * The custom fields of the issue's project that the current user may read.
   */
  public Iterable<Entity> getAccessibleCustomFields(Entity entity) {
    Entity user = CurrentUserResidence.getResident();
    // The permission map is built for the current user, and a project field is kept only if it is
    // in its read-permitted set.
    final Set<Entity> readable = ((PermissionData) ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getPermissionsMap(user)).getReadPermittedCustomFields();
    return Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "fields")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return readable.contains(it);
      }
    });
  }

  /**
   * Records that the user was notified about the issue.
   */
  public void addAndCheckIfNotified(Entity user, Entity entity) {
    // Membership is checked first, so a user notified again is linked only once.
    if (!(QueryOperations.contains(AssociationSemantics.getToMany(entity, "notifiedUsers"), user))) {
      DirectedAssociationSemantics.createToMany(entity, "notifiedUsers", user);
    }
  }

  public void addAttachment(Entity attachment, Entity entity) {
    // No membership check is made here, unlike for notifiedUsers.
    DirectedAssociationSemantics.createToMany(entity, "attachments", attachment);
  }

  public Iterable<Entity> getAttachments(Entity entity) {
    return AssociationSemantics.getToMany(entity, "attachments");
  }

  /**
   * The issues sharing the issue's non-zero "duplicateCluster"; just the issue otherwise.
   */
  public Iterable<Entity> getDuplicateCluster(Entity entity) {
    long cluster = PrimitiveAssociationSemantics.get(entity, "duplicateCluster", Long.class, 0L);
    // The query covers every Issue with that cluster value, across all projects.
    return (cluster == 0 ?
      QueryOperations.singleton(entity) :
      QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("duplicateCluster", cluster))
    );
  }

  /**
   * Tags of the issue's duplicate cluster with a watch rule that matches the predicate; the
   * collector gets the issue each match is on, with the tag.
   */
  public Iterable<Entity> getDuplicateMatchedTags(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate, _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector, Entity entity) {
    // The LinkedHashSet keeps first-seen order and returns each tag once, but the collector runs
    // for every issue-tag match. Example: tag T on duplicates A and B calls the collector twice
    // and returns T once.
    Set<Entity> result = new LinkedHashSet<Entity>();
    for (Entity issue : Sequence.fromIterable(getDuplicateCluster(entity))) {
      for (Entity tag : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags"))) {
        // any stops at the first matching rule, so the predicate may not see every rule.
        if (Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).any(new IWhereFilter<Entity>() {
          public boolean accept(Entity rule) {
            return predicate.invoke(rule);
          }
        })) {
          collector.invoke(issue, tag);
          result.add(tag);
        }
      }
    }
    return result;
  }

  /**
   * Stamps the change on the issue, unless the change sets the stamps itself (an import, say).
   */
  public void beforeWorkflow(Entity entity) {
    // hasChanges tells whether the current transaction already changed the property, and an
    // explicit value is left as it is.
    if (!(EntityOperations.hasChanges((TransientEntity) entity, "updated"))) {
      PrimitiveAssociationSemantics.set(entity, "updated", System.currentTimeMillis(), Long.class);
    }
    if (!(EntityOperations.hasChanges((TransientEntity) entity, "updatedBy"))) {
      DirectedAssociationSemantics.setToOne(entity, "updatedBy", CurrentUserResidence.getResident());
    }
  }

  /**
   * Stamps the change, including what workflow rules did, into the issue's history time.
   */
  public void afterWorkflow(Entity entity) {
    // Both history stamps are set every time, unlike the stamps in beforeWorkflow.
    PrimitiveAssociationSemantics.set(entity, "historyUpdated", System.currentTimeMillis(), Long.class);
    DirectedAssociationSemantics.setToOne(entity, "historyUpdatedBy", CurrentUserResidence.getResident());
  }

  private static String subtaskLink(LinkDirection direction) {
    // The Subtask link type is looked up through the bean on each call, and the link name for the
    // given direction is returned.
    Entity subtask = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtask, "IssueLinkPrototype")).getDirectedLink(direction, subtask).getLinkName();
  }
}
