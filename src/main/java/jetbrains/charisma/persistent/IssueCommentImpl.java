/*
 * Registers the persistent class of "IssueComment" and creates comments. Each new comment gets its
 * text, creation time and author, and is attached under its issue's comments aggregation. The
 * three-argument constructor stamps the current time and delegates to the four-argument one.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "IssueComment": blob text, property created, links author and issue (child
 * of Issue.comments).
 */
public class IssueCommentImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueComment";

  /**
   * Registers this instance under the entity type, so the static constructors can fetch it through
   * DnqUtils.getPersistentClassInstance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String text, Entity author, Entity issue) {
    return constructor(text, author, System.currentTimeMillis(), issue);
  }

  public static Entity constructor(String text, Entity author, long created, Entity issue) {
    Entity comment = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.setBlob(comment, "text", text);
    PrimitiveAssociationSemantics.set(comment, "created", created, Long.class);
    DirectedAssociationSemantics.setToOne(comment, "author", author);
    // Adds the comment to issue.comments and sets its back link "issue" in a single call.
    AggregationAssociationSemantics.createOneToMany(issue, "comments", "issue", comment);
    return comment;
  }
}
