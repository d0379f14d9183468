/*
 * Uses the notifications config created at start, and its persistent class, for four checks.
 * Enabling SMTP or Jabber without their required fields must fail on commit. The check methods
 * must then fill in default ports and the protocol, and the mail sender must pick up the host and
 * port. Finally, clear must turn both channels off. Each change runs in its own transaction, and
 * assertFails expects that transaction to be rejected.
 */
package jetbrains.charisma.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.charisma.main.ProgramTestBase;

import org.junit.Test;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Job 3: the notifications config of a fresh store, its required fields, defaults and clear.
 */
public class NotificationsConfigTest extends ProgramTestBase {
  @Test
  public void requiredFieldsDefaultsAndClear() throws Exception {
    final Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    final NotificationsConfigImpl configs = (NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(config, "NotificationsConfig");
    // A fresh store has SMTP off.
    assertFalse(PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null));
    // Enabling SMTP alone must be rejected naming smtpHost, and Jabber alone naming jabberLogin;
    // each attempt is a separate rejected transaction.
    assertFails("smtpHost", () -> PrimitiveAssociationSemantics.set(config, "enableSmtp", true, Boolean.class));
    assertFails("jabberLogin", () -> PrimitiveAssociationSemantics.set(config, "enableJabber", true, Boolean.class));
    _Txn.run(() -> {
      PrimitiveAssociationSemantics.set(config, "enableSmtp", true, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "smtpHost", "127.0.0.1", String.class);
      PrimitiveAssociationSemantics.set(config, "smtpFrom", "tracker@127.0.0.1", String.class);
      // Called after host and sender are set, within the same transaction, so the defaults are
      // saved together with them.
      configs.checkMailDeafults(config);
      PrimitiveAssociationSemantics.set(config, "enableJabber", true, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "jabberServer", "127.0.0.1", String.class);
      PrimitiveAssociationSemantics.set(config, "jabberLogin", "tracker", String.class);
      PrimitiveAssociationSemantics.set(config, "jabberPassword", "secret", String.class);
      configs.checkJabberDefaults(config);
    });
    // The defaults filled in by the check methods: 25 for SMTP and 5222 for Jabber, with SMTP as
    // the protocol.
    assertEquals(25, (int) PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, null));
    assertEquals(5222, (int) PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null));
    assertEquals(MailSendProtocolImpl.SMTP.get(), AssociationSemantics.getToOne(config, "mailProtocol"));
    // the mail sender follows the config
    assertEquals("127.0.0.1", ((JavaMailSenderImpl) ServiceLocator.getBean("mailSender")).getHost());
    assertEquals(25, ((JavaMailSenderImpl) ServiceLocator.getBean("mailSender")).getPort());
    // Clearing turns both channels off and empties the host, so the required-field checks no
    // longer apply.
    _Txn.run(() -> configs.clear(config));
    assertFalse(PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null));
    assertFalse(PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null));
    assertEquals(null, PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null));
  }

  private static void assertFails(String field, _FunctionTypes._void_P0_E0 change) {
    try {
      // The commit is expected to throw a validation error whose message names the missing field;
      // reaching fail means the change was saved.
      _Txn.run(change);
      fail("saved without " + field);
    } catch (ConstraintsValidationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(field));
    }
  }
}
