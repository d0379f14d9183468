/*
 * Builds HTML notifications that answer a message fetched from a mailbox, telling its sender that
 * an issue or comment was created from it, or that the sender could not be resolved or a command
 * could not run. Each public method renders its template and passes the result to notifyOnSuccess
 * or notifyOnFail. Those pick a default subject and a notification header, and notify adds a reply
 * subject and an In-Reply-To header taken from the fetched message. It then calls
 * instantUnconditionalNotify on the recipient's User persistent class. The success templates also
 * get a quoted copy of the original message from getQuotedBody. The service holds no mutable state
 * and is reached through one shared instance.
 */
package jetbrains.youtrack.mailbox.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import jetbrains.charisma.persistence.user.NotificationHeader;
import jetbrains.charisma.persistence.user.NotificationHeaderImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationsService {

  /**
   * Created eagerly, and the constructor is private, so getInstance always returns this one
   * object.
   */
  private static final NotificationsService ourInstance = new NotificationsService();
  /**
   * Carries the fetched message's id on every notification, so a reply can be matched to the
   * message it answers.
   */
  private final static String IN_REPLY_TO_HEADER = "In-Reply-To";
  protected static Log log = LogFactory.getLog(NotificationsService.class);

  private NotificationsService() {
  }

  public void notifyAboutIssue(final Entity issue, final Entity author, String password, final String mailboxEmail, final Entity ruleMaintainer, FetchedMessage message) throws MessagingException {
    // A non-null password is read as a sign that the author's account was just created; the
    // template gets both the flag and the password to show.
    boolean isNewUser = password != null;

    String notificationBody = new IssueFromEmailSubmitted_HtmlTemplateComponent(new HashMap()).append$User(author).append$Issue(issue)
        .append$NewUserCreated(isNewUser).append$Password(password).append$InReplyToMessageText(getQuotedBody(message)).append$RuleMaintainer(ruleMaintainer).asString();

    // The same rendered HTML is passed as both the email body and the jabber body.
    notifyOnSuccess(author, mailboxEmail, notificationBody, notificationBody, message);
  }

  public void notifyAboutComment(Entity comment, final Entity author, String password, final String mailboxEmail, final Entity ruleMaintainer, FetchedMessage message) throws MessagingException {
    boolean isNewUser = password != null;

    String notificationBody = new CommentFromEmailSubmitted_HtmlTemplateComponent(new HashMap()).append$User(author).append$IssueComment(comment)
        .append$NewUserCreated(isNewUser).append$Password(password).append$InReplyToMessageText(getQuotedBody(message)).append$RuleMaintainer(ruleMaintainer).asString();

    notifyOnSuccess(author, mailboxEmail, notificationBody, notificationBody, message);

  }

  public void notifyCantResolveUser(String mailboxEmail, FetchedMessage message, final Entity userToNotify) throws MessagingException {
    // The failure template names the address the message came from and the full name of the user
    // being notified.
    String notificationBody = new BadEmailNotification_HtmlTemplateComponent(new HashMap())
        .append$FromEmail(message.getFromEmail())
        .append$UserFullName(PrimitiveAssociationSemantics.get(userToNotify, "fullName", String.class, null))
        .asString();

    notifyOnFail(userToNotify, mailboxEmail, notificationBody, notificationBody, message);
  }

  public void notifyCantExecuteCommand(ICommandList commandList, String mailboxEmail, FetchedMessage message, final Entity userToNotify) throws MessagingException {
    String notificationBody = new BadCommandNotification_HtmlTemplateComponent(new HashMap())
        .append$CommandList(commandList).append$FromEmail(message.getFromEmail())
        .append$UserFullName(PrimitiveAssociationSemantics.get(userToNotify, "fullName", String.class, null))
        .asString();

    notifyOnFail(userToNotify, mailboxEmail, notificationBody, notificationBody, message);
  }

  private void notifyOnFail(Entity userToNotify, String mailboxEmail, String emailBody, String jabberBody, FetchedMessage message) throws MessagingException {
    // Failure notifications use the header id "MB_MF"; success notifications in notifyOnSuccess
    // use "MB_MS".
    notify(userToNotify, mailboxEmail, "Issue from email failure", emailBody, jabberBody, new NotificationHeaderImpl("MB_MF", "Mail box failure"), message);
  }

  private void notifyOnSuccess(Entity userToNotify, String mailboxEmail, String emailBody, String jabberBody, FetchedMessage message) throws MessagingException {
    notify(userToNotify, mailboxEmail, "Issue from email", emailBody, jabberBody, new NotificationHeaderImpl("MB_MS", "Issue from email"), message);
  }

  private void notify(Entity userToNotify, String mailboxEmail, String defaultSubject, String emailBody, String jabberBody, NotificationHeader notificationHeader, FetchedMessage message) throws MessagingException {
    // A subject of "Help" gives "Re: Help"; a null or empty subject falls back to defaultSubject,
    // such as "Issue from email failure".
    String replySubject = NotificationsService.isNotEmpty(message.getSubject()) ? "Re: " + message.getSubject() : defaultSubject;

    Map<String, String> headersMap = MapSequence.fromMap(new HashMap<String, String>());
    if (log.isDebugEnabled()) {
      log.debug(message.getId());
    }
    // The message id is put in the header map without a check, and the map goes with the
    // notification as extra headers.
    MapSequence.fromMap(headersMap).put(IN_REPLY_TO_HEADER, message.getId());


    ((UserImpl) DnqUtils.getPersistentClassInstance(userToNotify, "User")).instantUnconditionalNotify("Issue from email",
        mailboxEmail,
        notificationHeader,
        replySubject,
        emailBody,
        jabberBody,
        headersMap,
        userToNotify);
  }

  /**
   * Returns the lines to quote: "From:", an optional "Sent :", "Subject :", and then each line of
   * the text body in order.
   */
  private List<String> getQuotedBody(FetchedMessage message) throws MessagingException {
    String body = message.getTextBody();

    List<String> result = ListSequence.fromList(new LinkedList<String>());

    ListSequence.fromList(result).addElement("From: " + message.getFromEmail());
    // The sent date can be absent, in which case the "Sent :" line is left out.
    Date sentDate = message.getMessage().getSentDate();
    if (sentDate != null) {
      ListSequence.fromList(result).addElement("Sent :" + sentDate.toString());
    }
    ListSequence.fromList(result).addElement("Subject :" + message.getSubject());

    // With a null or empty body, the result holds only the two or three header lines.
    if ((body != null) && (body.length() > 0)) {
      BufferedReader reader = new BufferedReader(new StringReader(body));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          ListSequence.fromList(result).addElement(line);
        }
      } catch (IOException e) {
        // On an IOException, the lines read so far stay in the result, and the notification is
        // still built.
        if (log.isWarnEnabled()) {
          log.warn("Can't quote original message body", e);
        }
      }
    }

    return result;
  }

  public static NotificationsService getInstance() {
    return ourInstance;
  }

  /**
   * Null and "" give false; any other string, even " ", gives true.
   */
  public static boolean isNotEmpty(String str) {
    return (str != null && str.length() > 0);
  }
}
