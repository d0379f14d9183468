/*
 * Builds the entities and mails that the mailbox tests use. rule() creates a mailbox through
 * mailbox(), attaches the new rule to it and sets the rule's project and maintainer. mail() builds
 * a MimeMessage with a fixed Message-ID, and deliver() puts it straight into a GreenMail account's
 * store.
 */
package jetbrains.youtrack.mailbox;

import com.icegreen.greenmail.util.GreenMail;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;

/**
 * Data of the mailbox tests: mailboxes at GreenMail accounts with a rule each, and mails delivered
 * to those accounts.
 */
class MailboxTestData {
  /**
   * The user has no password, and the full name is the upper-cased login, e.g. "jane" gives
   * "JANE".
   */
  static Entity user(String login, String email) {
    return InitialData.createUser(login, null, login.toUpperCase(), email);
  }

  /**
   * A mailbox at the GreenMail account login (password "secret").
   */
  static Entity mailbox(String protocol, int port, String login) {
    Entity mailbox = MailboxImpl.constructor();
    // The protocol entity is looked up by its name among the MailProtocol entities.
    DirectedAssociationSemantics.setToOne(mailbox, "protocol", QueryOperations.getFirst(QueryOperations.query(null, "MailProtocol", new PropertyEqual("name", protocol))));
    // Loopback host and the password "secret" match the GreenMail accounts the tests log into.
    PrimitiveAssociationSemantics.set(mailbox, "host", "127.0.0.1", String.class);
    PrimitiveAssociationSemantics.set(mailbox, "port", port, Integer.class);
    PrimitiveAssociationSemantics.set(mailbox, "login", login, String.class);
    PrimitiveAssociationSemantics.set(mailbox, "password", "secret", String.class);
    return mailbox;
  }

  /**
   * Such a mailbox with a rule for the project, maintained by root (root@test).
   */
  static Entity rule(String protocol, int port, String login, Entity project) {
    Entity rule = MailRuleImpl.constructor();
    // The rule joins the mailbox's "rules" with "mailbox" as its back-reference; the mailbox is
    // reachable only through the rule, since it isn't returned.
    AggregationAssociationSemantics.setManyToOne(mailbox(protocol, port, login), "rules", "mailbox", rule);
    DirectedAssociationSemantics.setToOne(rule, "project", project);
    Entity root = UserImpl.findByLogin("root");
    // Root's email is set to root@test on every call, so the maintainer always has an address to
    // be mailed at.
    PrimitiveAssociationSemantics.set(root, "email", "root@test", String.class);
    DirectedAssociationSemantics.setToOne(rule, "maintainer", root);
    return rule;
  }

  static MimeMessage mail(String id, String from, String to, String subject, String text) throws Exception {
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setFrom(new InternetAddress(from));
    message.setRecipients(Message.RecipientType.TO, to);
    message.setSubject(subject);
    message.setText(text);
    // saveChanges lets JavaMail assign its own Message-ID, so the header is set afterwards to keep
    // the id given.
    message.saveChanges();
    message.setHeader("Message-ID", id);
    return message;
  }

  static void deliver(GreenMail greenMail, String account, MimeMessage message) throws Exception {
    // The account must already exist in GreenMail's user manager; delivery skips SMTP altogether.
    greenMail.getUserManager().getUser(account).deliver(message);
  }
}
