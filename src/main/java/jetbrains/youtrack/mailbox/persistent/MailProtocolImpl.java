package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.charisma.persistence.security.PredefinedEntityRef;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "MailProtocol", the protocols mail is fetched by: property "name" (the
 * JavaMail store protocol: pop3, pop3s, imap, imaps; the "s" ones over SSL) and "defaultPort".
 */
public class MailProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailProtocol";
  public static EntityRef POP = new PredefinedEntityRef(__ENTITY_TYPE__, "pop3");

  public MailProtocolImpl() {
    requireProperties("name", "defaultPort");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
