/*
 * Keeps one record per mail and mailbox of how a fetched mail was handled. Each outcome method
 * goes through record, which finds the record for the Message-ID in that mailbox with findMessage
 * or creates it as a child of the mailbox. record then overwrites fromEmail, date and status, and
 * the outcome method sets the links that fit its outcome. Links it doesn't set keep whatever an
 * earlier processing left, so a mail that first made an issue and later failed still links that
 * issue.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

/**
 * Persistent class of "SeenMessage", a mail a rule processed: properties id (the Message-ID),
 * fromEmail, date; links mailbox (child of Mailbox.seenMessages), status, user (the author), and
 * the issue and comment made from it. One record per mail and mailbox, updated when the mail is
 * processed again.
 */
public class SeenMessageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SeenMessage";

  /**
   * Every record carries its Message-ID; record sets it straight after creating the entity, before
   * linking it to the mailbox.
   */
  public SeenMessageImpl() {
    requireProperties("id");
  }

  /**
   * Registers this instance as the "SeenMessage" class object that record fetches through
   * getPersistentClassInstance to create new records.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Matches both the Message-ID and the mailbox, so the same mail fetched by two mailboxes gets
   * two separate records; record treats a null result as "no record yet".
   */
  public static Entity findMessage(Entity mailbox, String messageId) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new PropertyEqual("id", messageId), new LinkEqual("mailbox", mailbox))));
  }

  /**
   * Only the status and the user change here; any issue or comment link from an earlier run stays
   * as it was.
   */
  public static void fromBannedUser(Entity mailbox, FetchedMessage message, Entity user) {
    DirectedAssociationSemantics.setToOne(record(mailbox, message, SeenMessageStatusImpl.BANNED_USER), "user", user);
  }

  public static void noPermissionsUser(Entity mailbox, FetchedMessage message, Entity user) {
    DirectedAssociationSemantics.setToOne(record(mailbox, message, SeenMessageStatusImpl.NO_PERMISSIONS), "user", user);
  }

  /**
   * The user is not passed in but read from the issue's reporter link, so it names whoever the
   * issue was actually reported as.
   */
  public static void issueCreated(Entity mailbox, FetchedMessage message, Entity issue) {
    Entity seen = record(mailbox, message, SeenMessageStatusImpl.ISSUE_CREATED);
    DirectedAssociationSemantics.setToOne(seen, "issue", issue);
    DirectedAssociationSemantics.setToOne(seen, "user", AssociationSemantics.getToOne(issue, "reporter"));
  }

  /**
   * Records the comment's issue too, so replies to this mail find the issue.
   */
  public static void commentCreated(Entity mailbox, FetchedMessage message, Entity comment) {
    // The author is read from the comment's author link after the record is made, in the same way
    // as the issue.
    Entity seen = record(mailbox, message, SeenMessageStatusImpl.COMMENT_CREATED);
    DirectedAssociationSemantics.setToOne(seen, "comment", comment);
    DirectedAssociationSemantics.setToOne(seen, "issue", AssociationSemantics.getToOne(comment, "issue"));
    DirectedAssociationSemantics.setToOne(seen, "user", AssociationSemantics.getToOne(comment, "author"));
  }

  /**
   * Sets only the status, with no user, issue or comment.
   */
  public static void commandFailed(Entity mailbox, FetchedMessage message) {
    record(mailbox, message, SeenMessageStatusImpl.COMMAND_FAILED);
  }

  /**
   * Find-or-create keeps the record unique per mail and mailbox; the id is written only on
   * creation, since a found record already has it.
   */
  private static Entity record(Entity mailbox, FetchedMessage message, EntityRef status) {
    Entity seen = findMessage(mailbox, message.getId());
    if (EntityOperations.equals(seen, null)) {
      seen = ((SeenMessageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(seen, "id", message.getId(), String.class);
      AggregationAssociationSemantics.createOneToMany(mailbox, "seenMessages", "mailbox", seen);
    }
    PrimitiveAssociationSemantics.set(seen, "fromEmail", message.getFromEmail(), String.class);
    // The processing time in milliseconds since the epoch, not the mail's own date, so each
    // reprocessing moves it forward.
    PrimitiveAssociationSemantics.set(seen, "date", System.currentTimeMillis(), Long.class);
    // status.get() resolves the predefined reference to its stored entity before linking.
    DirectedAssociationSemantics.setToOne(seen, "status", status.get());
    return seen;
  }
}
