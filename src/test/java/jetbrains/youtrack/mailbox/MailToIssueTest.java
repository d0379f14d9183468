/*
 * Runs mail to issue end to end: the program fetches box@test over IMAP on its own, at the period
 * set before it starts. One GreenMail with all protocols, one program and one rule for project P
 * (with the command "tag mail") serve every test. They are never reset, so each test uses its own
 * Message-IDs and subjects. Tests deliver mails, then block in reply() until the program's answer
 * arrives in GreenMail, then check entities in a transaction. reply() never gives up, so each test
 * is bounded by a 60-second timeout.
 */
package jetbrains.youtrack.mailbox;

import static jetbrains.charisma.main.ProgramTestBase.findIssue;
import static jetbrains.charisma.main.ProgramTestBase.newEntity;
import static jetbrains.charisma.main.ProgramTestBase.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.SeenMessageImpl;
import jetbrains.youtrack.notifications.NotificationData;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1 to 4 of mail to issue, with the program fetching its mailbox (at a GreenMail IMAP
 * account) every second.
 */
public class MailToIssueTest {
  private static GreenMail greenMail;
  private static Server server;
  private static Entity rule;

  @BeforeClass
  public static void start() throws Exception {
    greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.ALL));
    greenMail.start();
    greenMail.setUser("box@test", "box@test", "secret");
    // Set before the program starts; the class comment gives the period as one second.
    System.setProperty("mailbox.fetch.period", "1");
    server = ProgramTestBase.start();
    _Txn.run(() -> NotificationData.smtp(true, greenMail.getSmtp().getPort(), "tracker@test"));
    _Txn.run(() -> {
      MailboxTestData.user("wendy", "wendy@test");
      rule = MailboxTestData.rule("imap", greenMail.getImap().getPort(), "box@test", project("P", "P"));
      PrimitiveAssociationSemantics.set(rule, "command", "tag mail", String.class);
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    greenMail.stop();
  }

  @Test(timeout = 60000)
  public void aMailBecomesAnIssueOfItsNewSenderWhoGetsAReply() throws Exception {
    MimeMessage mail = MailboxTestData.mail("<crash@jane>", "Jane Roe <jane@test>", "box@test", "Crash on start", "It crashes.");
    // The CC'd wendy is a user, which is why she stars the issue.
    mail.addRecipients(MimeMessage.RecipientType.CC, "wendy@test");
    MailboxTestData.deliver(greenMail, "box@test", mail);
    MimeMessage reply = reply("jane@test", "<crash@jane>");
    // The answer to the sender is marked "MB_MS" and refers to the original mail through
    // In-Reply-To.
    assertEquals("Re: Crash on start", reply.getSubject());
    assertEquals("MB_MS", reply.getHeader("X-Charisma")[0]);
    assertEquals("<crash@jane>", reply.getHeader("In-Reply-To")[0]);
    _Txn.run(() -> {
      Entity issue = findIssue("Crash on start");
      assertEquals("It crashes.", PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
      Entity reporter = AssociationSemantics.getToOne(issue, "reporter");
      assertEquals("jane", PrimitiveAssociationSemantics.get(reporter, "login", String.class, null));
      assertEquals("Jane Roe", PrimitiveAssociationSemantics.get(reporter, "fullName", String.class, null));
      // the rule's command tagged it for the maintainer, and the recipient who is a user starred it
      List<String> tags = new ArrayList<String>();
      for (Entity tag : AssociationSemantics.getToMany(issue, "tags")) {
        tags.add(PrimitiveAssociationSemantics.get(tag, "name", String.class, null) + " of " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(tag, "owner"), "login", String.class, null));
      }
      assertEquals(Arrays.asList("mail of root", "Star of wendy"), tags);
      String body = GreenMailUtil.getBody(reply);
      String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      // The reply names the issue id and the new user's generated login and password, and quotes
      // the description with HTML line breaks.
      assertTrue(body, body.contains("issue <b>" + id + "</b> Crash on start") && body.contains("login <b>jane</b>, password <b>") && body.contains("It crashes.<br/>"));
    });
  }

  @Test(timeout = 60000)
  public void aReplyToAMailOfAnIssueBecomesItsCommentWithoutTheQuote() throws Exception {
    MailboxTestData.deliver(greenMail, "box@test", MailboxTestData.mail("<disk@wendy>", "wendy@test", "box@test", "Disk full", "No space left."));
    // Waiting for this reply makes sure the issue exists before the answering mail is delivered.
    reply("wendy@test", "<disk@wendy>");
    // The "On ... wrote:" line and the ">" quote are dropped from the comment, and CRLF becomes
    // "\n".
    MimeMessage reply = MailboxTestData.mail("<disk2@wendy>", "wendy@test", "box@test", "Re: Disk full", "Cleaned it, still full.\r\n\r\nOn Monday, WENDY <wendy@test> wrote:\r\n> No space left.\r\n");
    reply.setHeader("In-Reply-To", "<disk@wendy>");
    MailboxTestData.deliver(greenMail, "box@test", reply);
    String body = GreenMailUtil.getBody(reply("wendy@test", "<disk2@wendy>"));
    assertTrue(body, body.contains("added as a comment to issue"));
    _Txn.run(() -> {
      Entity issue = findIssue("Disk full");
      Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "comments"));
      // As in the rule tests, the comment starts with the subject as a "==" heading.
      assertEquals("==Re: Disk full==\nCleaned it, still full.\n", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
      assertEquals("wendy", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, null));
    });
  }

  @Test(timeout = 60000)
  public void autoRepliesAndMailsOfTheTrackerAreSkippedAndBannedOrUnknownSendersRefused() throws Exception {
    final Entity[] second = new Entity[1];
    _Txn.run(() -> {
      PrimitiveAssociationSemantics.set(MailboxTestData.user("bob", "bob@test"), "banned", true, Boolean.class);
      // a second mailbox whose rule takes only known senders
      second[0] = MailboxTestData.rule("imap", greenMail.getImap().getPort(), "box2@test", project("Q", "Q"));
      // The new policy is aggregated under the second rule as "fromPolicy", with the back link
      // "mailMapping".
      AggregationAssociationSemantics.setOneToOne(second[0], "fromPolicy", "mailMapping", newEntity("FromPolicy"));
    });
    // The account for box2@test is made after the rule, then the stranger's mail is delivered to
    // it.
    greenMail.setUser("box2@test", "box2@test", "secret");
    MailboxTestData.deliver(greenMail, "box2@test", MailboxTestData.mail("<hi@stranger>", "stranger@test", "box2@test", "Hi", "Anyone?"));
    MailboxTestData.deliver(greenMail, "box@test", MailboxTestData.mail("<bounce@daemon>", "mailer-daemon@test", "box@test", "Bounce", "Failed."));
    MimeMessage notification = MailboxTestData.mail("<notice@tracker>", "tracker@test", "box@test", "Notice", "Changed.");
    // This header marks the mail as one of the tracker's own notifications.
    notification.setHeader("X-Charisma", "ISSUE_CHANGE");
    MailboxTestData.deliver(greenMail, "box@test", notification);
    MailboxTestData.deliver(greenMail, "box@test", MailboxTestData.mail("<spam@bob>", "bob@test", "box@test", "Spam", "Buy."));
    MailboxTestData.deliver(greenMail, "box@test", MailboxTestData.mail("<marker@wendy>", "wendy@test", "box@test", "Marker", "Last."));
    // The mail from wendy is delivered last, and its reply is awaited before any check is made.
    reply("wendy@test", "<marker@wendy>");
    // The refusal of the stranger's mail reaches root as a "MB_MF" notice.
    MimeMessage notice = reply("root@test", "<hi@stranger>");
    assertEquals("MB_MF", notice.getHeader("X-Charisma")[0]);
    assertTrue(GreenMailUtil.getBody(notice).contains("A mail from stranger@test was not submitted"));
    _Txn.run(() -> {
      for (String summary : new String[]{"Bounce", "Notice", "Spam", "Hi"}) {
        assertEquals(summary, null, findIssue(summary));
      }
      Entity mailbox = AssociationSemantics.getToOne(rule, "mailbox");
      // Bounces and the tracker's own mails leave no seen record. The banned sender's mail is
      // recorded as BANNED_USER, and the refused stranger leaves no record in the second mailbox.
      assertEquals(null, SeenMessageImpl.findMessage(mailbox, "<bounce@daemon>"));
      assertEquals(null, SeenMessageImpl.findMessage(mailbox, "<notice@tracker>"));
      assertEquals("BANNED_USER", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(SeenMessageImpl.findMessage(mailbox, "<spam@bob>"), "status"), "name", String.class, null));
      assertEquals(null, SeenMessageImpl.findMessage(AssociationSemantics.getToOne(second[0], "mailbox"), "<hi@stranger>"));
    });
  }

  @Test(timeout = 60000)
  public void aConnectionCheckReportsSuccessOrTheServersErrorAndTheFoldersAreListed() throws Exception {
    // Adds a second folder so the list must show more than INBOX.
    greenMail.getManagers().getImapHostManager().createMailbox(greenMail.getUserManager().getUser("box@test"), "Archive");
    final Entity mailbox = eval(() -> AssociationSemantics.getToOne(rule, "mailbox"));
    // check() gives null when the connection works.
    assertEquals(null, check(mailbox));
    _Txn.run(() -> PrimitiveAssociationSemantics.set(mailbox, "password", "wrong", String.class));
    // With a wrong password the server's error comes back in the exception's message.
    assertTrue(String.valueOf(check(mailbox)), check(mailbox).getMessage().contains("Invalid login/password"));
    _Txn.run(() -> PrimitiveAssociationSemantics.set(mailbox, "password", "secret", String.class));
    // empty while the periodic fetch holds the mailbox
    Iterable<String> folders;
    // Retries with no pause until the list is not empty; the test timeout bounds the loop.
    do {
      folders = ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getFolders(10, mailbox);
    } while (Sequence.fromIterable(folders).isEmpty());
    assertTrue(String.valueOf(folders), Sequence.fromIterable(folders).contains("INBOX") && Sequence.fromIterable(folders).contains("Archive"));
    // over SSL the server's certificate must be trusted: by the trusted key storage holding it
    final Entity sslMailbox = eval(() -> MailboxTestData.mailbox("imaps", greenMail.getImaps().getPort(), "box@test"));
    // Before any storage trusts the certificate, the SSL check fails with a PKIX error.
    assertTrue(String.valueOf(check(sslMailbox)), check(sslMailbox).getMessage().contains("PKIX"));
    // GreenMail's bundled store is loaded, and the certificate of its first alias is copied into a
    // new empty PKCS12 store. That store is saved with the same password the storage entity is
    // given below.
    KeyStore server = KeyStore.getInstance("PKCS12");
    server.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("greenmail", server.getCertificate(server.aliases().nextElement()));
    final ByteArrayOutputStream content = new ByteArrayOutputStream();
    trusted.store(content, "secret".toCharArray());
    _Txn.run(() -> {
      Entity storage = newEntity("Storage");
      PrimitiveAssociationSemantics.set(storage, "name", "Trusted", String.class);
      PrimitiveAssociationSemantics.set(storage, "password", "secret", String.class);
      PrimitiveAssociationSemantics.set(storage, "trusted", true, Boolean.class);
      // The store's bytes become the storage content. Together with the trusted flag, this makes
      // the next SSL check succeed.
      PrimitiveAssociationSemantics.setBlob(storage, "content", new ByteArrayInputStream(content.toByteArray()));
    });
    assertEquals(null, check(sslMailbox));
  }

  /**
   * checkConnection answers through a callback. A LinkedBlockingQueue takes no null, so success is
   * queued as "ok", and take() blocks until the answer comes.
   */
  private static MessagingException check(final Entity mailbox) throws Exception {
    final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
    _Txn.run(() -> ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).checkConnection(new _FunctionTypes._void_P1_E0<MessagingException>() {
      public void invoke(MessagingException e) {
        result.add((e == null ? "ok" : e));
      }
    }, mailbox));
    Object answer = result.take();
    return ("ok".equals(answer) ? null : (MessagingException) answer);
  }

  /**
   * Shorthand for running a closure in a transaction and returning its value.
   */
  private static <T> T eval(_FunctionTypes._return_P0_E0<T> closure) {
    return _Txn.eval(closure);
  }

  /**
   * The first mail to the address answering the mail of that id, once it came.
   */
  private static MimeMessage reply(String address, String inReplyTo) throws Exception {
    // Polls every 200 ms with no limit. It matches on the first To recipient containing the
    // address and on an In-Reply-To equal to the id; a missing header gives null, which never
    // equals the id.
    while (true) {
      for (MimeMessage message : greenMail.getReceivedMessages()) {
        if (message.getRecipients(MimeMessage.RecipientType.TO)[0].toString().contains(address) && inReplyTo.equals(message.getHeader("In-Reply-To", null))) {
          return message;
        }
      }
      Thread.sleep(200);
    }
  }
}
