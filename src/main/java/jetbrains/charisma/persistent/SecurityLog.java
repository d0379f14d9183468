package jetbrains.charisma.persistent;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.Entity;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Audit log of security changes (log category "SecurityLog"); each line names the user who made
 * the change.
 */
public class SecurityLog {
  private static Log log = LogFactory.getLog("SecurityLog");

  public SecurityLog() {
  }

  public static void info(String message) {
    if (log.isInfoEnabled()) {
      Entity user = CurrentUserResidence.getResident();
      log.info("[" + PrimitiveAssociationSemantics.get(user, "login", String.class, "<system>") + "] " + message);
    }
  }
}
