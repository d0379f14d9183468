package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.charisma.persistence.security.PredefinedEntityRef;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "SeenMessageStatus", what became of a processed mail: property "name", and
 * "retry", true when the mail is to be processed again on the next fetch.
 */
public class SeenMessageStatusImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SeenMessageStatus";
  public static EntityRef ISSUE_CREATED = new PredefinedEntityRef(__ENTITY_TYPE__, "ISSUE_CREATED");
  public static EntityRef COMMENT_CREATED = new PredefinedEntityRef(__ENTITY_TYPE__, "COMMENT_CREATED");
  public static EntityRef BANNED_USER = new PredefinedEntityRef(__ENTITY_TYPE__, "BANNED_USER");
  public static EntityRef NO_PERMISSIONS = new PredefinedEntityRef(__ENTITY_TYPE__, "NO_PERMISSIONS");
  public static EntityRef COMMAND_FAILED = new PredefinedEntityRef(__ENTITY_TYPE__, "COMMAND_FAILED");

  public SeenMessageStatusImpl() {
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
