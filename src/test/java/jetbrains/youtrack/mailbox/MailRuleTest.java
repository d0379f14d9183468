/*
 * Tests how a mail rule takes mails, running one fetch per process() call. Each test gets a fresh
 * GreenMail with SMTP and POP3 on free ports, a box@test account and a started program.
 * Notifications go out through GreenMail's SMTP, and the user wendy and a POP3 rule for project P
 * are created. Tests deliver mails into the box, call process(), then check issues, seen-message
 * records and notices in transactions. rule and mailbox are set in start() and used by the tests,
 * so deliveries must come before the process() that is meant to take them.
 */
package jetbrains.youtrack.mailbox;

import static jetbrains.charisma.main.ProgramTestBase.findIssue;
import static jetbrains.charisma.main.ProgramTestBase.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.persistent.FromPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.SeenMessageImpl;
import jetbrains.youtrack.notifications.NotificationData;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules mails are taken by, each mailbox (a GreenMail POP3 account) fetched once per call.
 */
public class MailRuleTest {
  private GreenMail greenMail;
  private Server server;
  private Entity rule;
  private Entity mailbox;

  @Before
  public void start() throws Exception {
    // Free ports keep runs from clashing over fixed ones.
    greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
    greenMail.start();
    greenMail.setUser("box@test", "box@test", "secret");
    server = ProgramTestBase.start();
    // Notices from the program go to GreenMail, where the failed-command test reads them.
    _Txn.run(() -> NotificationData.smtp(true, greenMail.getSmtp().getPort(), "tracker@test"));
    _Txn.run(() -> {
      MailboxTestData.user("wendy", "wendy@test");
      rule = MailboxTestData.rule("pop3", greenMail.getPop3().getPort(), "box@test", project("P", "P"));
      // The mailbox of the rule is what process() fetches.
      mailbox = AssociationSemantics.getToOne(rule, "mailbox");
    });
  }

  @After
  public void stop() throws Exception {
    server.stop();
    greenMail.stop();
  }

  @Test
  public void autoRepliesAreSkippedWhileTheRuleFiltersThem() throws Exception {
    // The administrator's mail, the auto-reply headers, the delivery report and the bounce-like
    // subjects are all skipped. Only "Crash" becomes an issue, which is why the count after the
    // first pass is 1.
    deliver("<a@x>", "System Administrator <admin@test>", "Welcome", null, null);
    deliver("<b@x>", "wendy@test", "Away", "Auto-Submitted", "auto-replied");
    deliver("<c@x>", "wendy@test", "Away too", "Precedence", "auto_reply");
    deliver("<d@x>", "wendy@test", "Report", "Content-Type", "Multipart/Report; report-type=delivery-status");
    for (String subject : new String[]{"Delivery Status Notification (Failure)", "Undeliverable: Crash", "Returned Mail: see transcript", "Out of office autoreply", "Account signup"}) {
      // The subject's hashCode gives each mail its own Message-ID.
      deliver("<" + subject.hashCode() + "@x>", "wendy@test", subject, null, null);
    }
    deliver("<e@x>", "wendy@test", "Crash", null, null);
    process();
    _Txn.run(() -> assertEquals(1, QueryOperations.getSize(QueryOperations.queryGetAll("Issue"))));
    // With filtering off, the next pass takes mails skipped before, so skipped mails were not
    // recorded as seen.
    _Txn.run(() -> PrimitiveAssociationSemantics.set(rule, "filterAutoReplies", false, Boolean.class));
    process();
    _Txn.run(() -> assertTrue(findIssue("Away") != null && findIssue("Undeliverable: Crash") != null));
  }

  @Test
  public void anIssueIdInTheSubjectOrTheSummaryNamesTheIssueToComment() throws Exception {
    // The project key matches case-insensitively ("[p-12]" gives P-12). "XP-12", "P-1a" and a bare
    // "P-" give no id, and a null subject gives null.
    assertEquals("P-12", FetchedMessage.getSubjectIssueId("P", "Re: [p-12] Crash"));
    assertEquals("P-3", FetchedMessage.getSubjectIssueId("P", "P-3: crash"));
    assertNull(FetchedMessage.getSubjectIssueId("P", "XP-12 and P-1a and P-"));
    assertNull(FetchedMessage.getSubjectIssueId("P", null));
    deliver("<crash@x>", "wendy@test", "Crash", null, null);
    process();
    // "More about P-1" names P-1 by id. The second "Crash" matches P-1's summary. Both become
    // comments, so there is still one issue with two comments.
    deliver("<more@x>", "wendy@test", "More about P-1", null, null);
    deliver("<same@x>", "wendy@test", "Crash", null, null);
    process();
    _Txn.run(() -> {
      assertEquals(1, QueryOperations.getSize(QueryOperations.queryGetAll("Issue")));
      assertEquals(2, QueryOperations.getSize(AssociationSemantics.getToMany(IssueImpl.fromId("P-1"), "comments")));
    });
  }

  @Test
  public void knownSendersAreAuthorsAndUnknownOnesCreatedOrRefused() throws Exception {
    _Txn.run(() -> {
      // Built from a null entity, the policy finds only known users. Built from the rule's policy
      // entity, it may also create users.
      FromPolicyImpl known = DnqUtils.getPersistentClassInstance(null, "FromPolicy");
      Entity policy = AssociationSemantics.getToOne(rule, "fromPolicy");
      FromPolicyImpl creating = DnqUtils.getPersistentClassInstance(policy, "FromPolicy");
      assertEquals("wendy", login(known.resolveUser("W", "wendy@test", null)));
      // A known sender comes with a null password, and an unknown one gets no user from the first
      // policy.
      assertNull(known.resolveUser("W", "wendy@test", null)._1());
      assertNull(known.resolveUser("Jane", "jane@test", null)._0());
      assertEquals("wendy", login(creating.resolveUser("W", "wendy@test", policy)));
      // "jane" is now taken by another address, so the user created for jane@test becomes "jane1".
      MailboxTestData.user("jane", "jane@other");
      Tuples._2<Entity, String> created = creating.resolveUser("Jane Roe", "jane@test", policy);
      assertEquals("jane1", login(created));
      assertEquals("Jane Roe", PrimitiveAssociationSemantics.get(created._0(), "fullName", String.class, null));
      // The tuple's second part is the new user's password, 8 characters long.
      assertEquals(8, created._1().length());
      // Without a name, the full name falls back to the address.
      assertEquals("joe@test", PrimitiveAssociationSemantics.get(creating.resolveUser(null, "joe@test", policy)._0(), "fullName", String.class, null));
    });
  }

  @Test
  public void aSeenMailIsNotTakenAgainAndIsDeletedWhenTheRuleSaysSo() throws Exception {
    deliver("<crash@x>", "wendy@test", "Crash", null, null);
    process();
    // The second pass finds the Message-ID among the seen messages and makes no second issue.
    process();
    _Txn.run(() -> {
      assertEquals(1, QueryOperations.getSize(QueryOperations.queryGetAll("Issue")));
      // Seen records are looked up by mailbox and Message-ID. They keep a status and the issue the
      // mail made.
      Entity seen = SeenMessageImpl.findMessage(mailbox, "<crash@x>");
      assertEquals("ISSUE_CREATED", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(seen, "status"), "name", String.class, null));
      assertEquals(findIssue("Crash"), AssociationSemantics.getToOne(seen, "issue"));
      PrimitiveAssociationSemantics.set(rule, "deleteAfterFetch", true, Boolean.class);
    });
    deliver("<disk@x>", "wendy@test", "Disk full", null, null);
    // The inbox still holds the first mail, fetched while deletion was off, plus the new one.
    // After the pass the count drops from 2 to 1.
    assertEquals(2, inbox());
    process();
    assertEquals(1, inbox());
    _Txn.run(() -> assertTrue(findIssue("Disk full") != null));
  }

  @Test
  public void aMailWhoseCommandFailsMakesNoIssueAndIsTriedAgainWithOneNoticeToTheMaintainer() throws Exception {
    // "${from}" is replaced with the sender; "Frobnicate" is not a command, so the command fails.
    _Txn.run(() -> PrimitiveAssociationSemantics.set(rule, "command", "Frobnicate ${from}", String.class));
    deliver("<crash@x>", "wendy@test", "Crash", null, null);
    process();
    process();
    _Txn.run(() -> {
      assertNull(findIssue("Crash"));
      assertEquals("COMMAND_FAILED", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(SeenMessageImpl.findMessage(mailbox, "<crash@x>"), "status"), "name", String.class, null));
      // The mail was not taken, so the next pass tries it again with this command and tags the
      // issue with the sender's address.
      PrimitiveAssociationSemantics.set(rule, "command", "tag {${from}}", String.class);
    });
    // Waits up to 5 seconds until GreenMail has received two mails, the notice to root@test among
    // them.
    assertTrue(greenMail.waitForIncomingEmail(5000, 2));
    MimeMessage notice = greenMail.getReceivedMessagesForDomain("root@test")[0];
    assertEquals("MB_MF", notice.getHeader("X-Charisma")[0]);
    assertTrue(GreenMailUtil.getBody(notice), GreenMailUtil.getBody(notice).contains("<li>Unknown command: Frobnicate</li>"));
    // once the command is mended, the mail is taken
    process();
    _Txn.run(() -> assertEquals("wendy@test", PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(findIssue("Crash"), "tags")), "name", String.class, null)));
    // Three passes, one notice: the failure was reported to root only once.
    assertEquals(1, greenMail.getReceivedMessagesForDomain("root@test").length);
  }

  @Test
  public void attachmentsAreStoredUnderNamesNewToTheIssueAndInlineImagesShown() throws Exception {
    // The "[cid:img1]" reference matches the image's Content-ID and becomes "!shot.png!" in the
    // description.
    MailboxTestData.deliver(greenMail, "box@test", withImage("<shot@x>", "Crash", "See [cid:img1]"));
    process();
    // The second "shot.png" is stored as "shot-1.png" because P-1 already has that name; both are
    // 3 bytes.
    MailboxTestData.deliver(greenMail, "box@test", withImage("<shot2@x>", "Re: P-1 again", "Same."));
    process();
    _Txn.run(() -> {
      Entity issue = IssueImpl.fromId("P-1");
      assertEquals("See !shot.png!", PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
      List<String> names = new ArrayList<String>();
      for (Entity file : AssociationSemantics.getToMany(issue, "attachments")) {
        names.add(PrimitiveAssociationSemantics.get(file, "name", String.class, null) + " " + PrimitiveAssociationSemantics.get(file, "size", Long.class, null));
      }
      assertEquals(Arrays.asList("shot.png 3", "shot-1.png 3"), names);
      Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "comments"));
      // The comment text is the subject as a "==" heading, then the body, then a file reference
      // for the attachment.
      assertEquals("==Re: P-1 again==\nSame.\n[file:shot-1.png] ", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
    });
  }

  /**
   * Builds a text part and a 3-byte PNG part named shot.png with Content-ID <img1>. JavaMail's
   * saveChanges gives the mail a new Message-ID, so the id is set again afterwards.
   */
  private static MimeMessage withImage(String id, String subject, String text) throws Exception {
    MimeMessage mail = MailboxTestData.mail(id, "wendy@test", "box@test", subject, text);
    MimeBodyPart body = new MimeBodyPart();
    body.setText(text);
    MimeBodyPart image = new MimeBodyPart();
    image.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1, 2, 3}, "image/png")));
    image.setFileName("shot.png");
    image.setContentID("<img1>");
    mail.setContent(new MimeMultipart(body, image));
    mail.saveChanges();
    mail.setHeader("Message-ID", id);
    return mail;
  }

  private int inbox() throws Exception {
    // Counts box@test's inbox through GreenMail's IMAP manager, though the rule reads it over
    // POP3.
    return greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUser("box@test")).getMessageCount();
  }

  /**
   * Adds at most one extra header, when header is not null.
   */
  private void deliver(String id, String from, String subject, String header, String value) throws Exception {
    MimeMessage mail = MailboxTestData.mail(id, from, "box@test", subject, "Text of " + subject);
    if (header != null) {
      mail.setHeader(header, value);
    }
    MailboxTestData.deliver(greenMail, "box@test", mail);
  }

  /**
   * Runs the mailbox's fetch once; the tests check the results as soon as it returns.
   */
  private void process() {
    ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).process(mailbox);
  }

  /**
   * Reads the login of the user in a (user, password) tuple.
   */
  private static String login(Tuples._2<Entity, String> author) {
    return PrimitiveAssociationSemantics.get(author._0(), "login", String.class, null);
  }
}
