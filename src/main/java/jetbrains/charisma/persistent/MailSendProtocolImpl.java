package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.charisma.persistence.security.PredefinedEntityRef;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "MailSendProtocol", the protocols mail is sent by (property "name", the
 * JavaMail transport protocol).
 */
public class MailSendProtocolImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailSendProtocol";
  public static EntityRef SMTP = new PredefinedEntityRef(__ENTITY_TYPE__, "smtp");

  public MailSendProtocolImpl() {
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
