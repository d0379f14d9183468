/*
 * Starts GreenMail's SMTP on a free port, cuts the processor's wait to 1500 ms and creates the
 * following: the reporter rita who wants notices, the author alex, the watchers wendy (saved
 * search), quiet (mail disabled) and tom (a tag rule plus a saved search), and an issue tagged
 * Star. The creation mails are checked first, including wendy's root Message-ID built from the
 * issue id. Then two changes by alex follow close together, and each recipient must get exactly
 * one more mail, threaded under the root. to() picks out the mails whose first TO address contains
 * a given address.
 */
package jetbrains.youtrack.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * Job 1: a change of a watched issue by another user is mailed, after the processor's wait, to the
 * owners of notify rules (saved search, tag) and to the reporter who asked for notices.
 */
public class IssueChangeMailTest {
  @Test(timeout = 60000)
  public void watchersGetOneThreadedMailPerWait() throws Exception {
    GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
    long wait = NotificationJobProcessor.getTimeToWaitBeforeSend();
    NotificationJobProcessor.setTimeToWaitBeforeSend(1500);
    Server server = ProgramTestBase.start();
    try {
      NotificationData.configure(true, greenMail.getSmtp().getPort(), false, 5222);
      final Entity[] data = new Entity[2];
      _Txn.run(() -> {
        Entity reporter = NotificationData.user("rita", "rita@test", "recieveTouchNotifications");
        data[0] = NotificationData.user("alex", "alex@test", null);
        data[1] = NotificationData.issue(reporter, "P", "Crash");
        NotificationData.watchedSearch(NotificationData.user("wendy", "wendy@test", null), "Bugs", "project: P");
        NotificationData.watchedSearch(NotificationData.user("quiet", "quiet@test", "disableEmailNotifications"), "Mine", "project: P");
        Entity tag = ProgramTestBase.newEntity("IssueTag");
        PrimitiveAssociationSemantics.set(tag, "name", "Star", String.class);
        Entity tom = NotificationData.user("tom", "tom@test", null);
        NotificationData.notifyRule(tom, tag);
        NotificationData.watchedSearch(tom, "Crashes", "crash");
        DirectedAssociationSemantics.createToMany(data[1], "tags", tag);
      });
      // the creation, by the guest, is the first notification: the root of the issue's thread
      assertTrue(greenMail.waitForIncomingEmail(10000, 3));
      MimeMessage created = to("wendy@test", greenMail.getReceivedMessages()).get(0);
      String rootId = created.getMessageID();
      assertEquals("<" + data[1].toIdString() + "@127.0.0.1>", rootId);
      assertNull(created.getHeader("In-Reply-To"));

      NotificationData.change(data[0], data[1], "summary", "Crash on start");
      NotificationData.change(data[0], data[1], "description", "Every time");
      assertTrue(greenMail.waitForIncomingEmail(10000, 6));
      // The sleep outlasts the 1.5-second wait, so an extra mail would arrive before the count is
      // checked.
      Thread.sleep(2500);
      MimeMessage[] all = greenMail.getReceivedMessages();
      // 6 = 3 creation mails + 3 change mails, one per recipient despite the two changes.
      assertEquals(6, all.length);
      // Index 1 is wendy's second mail in the order GreenMail received them.
      MimeMessage changed = to("wendy@test", all).get(1);
      assertEquals("P-1 Crash on start", changed.getSubject());
      assertEquals("ISSUE_CHANGE", changed.getHeader("X-Charisma")[0]);
      assertEquals(rootId, changed.getHeader("In-Reply-To")[0]);
      assertFalse(rootId.equals(changed.getMessageID()));
      // both changes in one mail, the plain-text part with the cells apart
      String body = GreenMailUtil.getBody(changed);
      // "summary Crash " checks that the cells of the plain-text table are set apart by spaces.
      assertTrue(body, body.contains("Crash on start") && body.contains("Every time") && body.contains("ALEX") && body.contains("summary Crash "));
      // one mail for the two rules of one user
      String tomsBody = GreenMailUtil.getBody(to("tom@test", all).get(1));
      // The HTML body escapes the quotes as &quot;.
      assertTrue(tomsBody, tomsBody.contains("you watch &quot;Star&quot; and you watch &quot;Crashes&quot; saved search"));
      assertEquals("ISSUE_NOTICE", to("rita@test", all).get(1).getHeader("X-Charisma")[0]);
      // Quiet's profile disables mail, so none of the six mails goes to quiet.
      assertTrue(to("quiet@test", all).isEmpty());
    } finally {
      NotificationJobProcessor.setTimeToWaitBeforeSend(wait);
      server.stop();
      greenMail.stop();
    }
  }

  private static List<MimeMessage> to(String address, MimeMessage[] messages) throws Exception {
    List<MimeMessage> result = new ArrayList<MimeMessage>();
    for (MimeMessage message : messages) {
      // Only the first TO address is compared, and the address only has to occur within it.
      if (message.getRecipients(Message.RecipientType.TO)[0].toString().contains(address)) {
        result.add(message);
      }
    }
    return result;
  }
}
