package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "FromPolicy", how a mail rule finds the author of a mail (link mailMapping
 * back to its MailRule). This one takes only known senders: the user whose email is the sender's
 * address; mail from anyone else is refused.
 */
public class FromPolicyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "FromPolicy";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The author, or null when the sender is refused, with the password of a user created for the
   * sender (null when none was created).
   */
  public Tuples._2<Entity, String> resolveUser(String fromName, String fromEmail, Entity entity) {
    Entity user = (fromEmail == null ?
      null :
      QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", fromEmail)))
    );
    return MultiTuple.<Entity, String>from(user, null);
  }
}
