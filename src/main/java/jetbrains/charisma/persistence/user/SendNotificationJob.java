/*
 * Base class for a job that sends one notification about an issue, or a system notification when
 * the issue is null, to one user over Jabber and/or email. The constructor resolves everything
 * else the job needs up front: display names, the sender address and whether the recipient has
 * already been notified about the issue. execute runs sendNotification inside a transaction.
 * sendNotification checks the recipient's channels and isActualFor, renders the parts through the
 * abstract render method and sends them under a temporary principal. createMessageIdAndFillHeaders
 * sets Message-ID, In-Reply-To and References so that later mails about the same issue thread
 * under the first one.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.jobs.NotificationAnalyzerJob;

import org.apache.log4j.MDC;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public abstract class SendNotificationJob extends CharismaJob {

  private static final String IN_REPLY_TO_HEADER = "In-Reply-To";
  private static final String REFERENCES_HEADER = "References";

  public static final String X_CHARISMA_HEADER = "X-Charisma";
  private static final String DEFAULT_FROM_NAME = "Server";

  private NotificationHeader header;

  private Entity to;
  private Entity from;
  /**
   * May be null for notifications not tied to an issue; the send and header code check for that.
   */
  protected Entity nonHistoricalIssue;

  protected String fromEmail;
  protected String jobIdLogPresentation;
  private final String recepientFullName;
  private final String fromName;
  private Map<String, String> mailHeaders;
  /**
   * Captured once at construction and not refreshed; it decides both the Message-ID scheme and the
   * first-notification flag that subclasses pass to templates.
   */
  protected boolean alreadyNotified;


  public SendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header) {
    this(id, from, to, issue, header, MapSequence.fromMap(new HashMap<String, String>()));
  }

  /**
   * The recipient must be a user entity, because its name is resolved here at once. A null sender
   * falls back to the name "Server".
   */
  public SendNotificationJob(String id, Entity from, Entity to, Entity issue, NotificationHeader header, Map<String, String> emailHeaders) {
    super(id);
    this.jobIdLogPresentation = '[' + id + ']';

    this.nonHistoricalIssue = issue;

    this.from = from;
    this.fromName = EntityOperations.equals(from, null) ? DEFAULT_FROM_NAME : ((UserImpl) DnqUtils.getPersistentClassInstance(from, "User")).getVisibleName(from);


    this.to = to;
    this.recepientFullName = ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleNameWithLogin(to);

    this.header = header;
    this.mailHeaders = emailHeaders;

    this.alreadyNotified = QueryOperations.<Entity>contains(AssociationSemantics.<Entity>getToMany(nonHistoricalIssue, "notifiedUsers"), to);
    SimpleMailMessage templateMessage = (SimpleMailMessage) ServiceLocator.getBean("templateMessage");
    // Defaults to the From address of the "templateMessage" bean. It is replaced by the sender's
    // own address only when the sender's profile enables allowFromMyEmail and the address is
    // non-empty.
    this.fromEmail = templateMessage.getFrom();

    if (!EntityOperations.equals(from, null) && PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne(from, "profile"), "allowFromMyEmail", Boolean.class, null)) {
      String email = PrimitiveAssociationSemantics.<String>get(from, "email", String.class, null);
      if (email != null && email.length() > 0) {
        this.fromEmail = email;
      }
    }

  }

  /**
   * Registers the current thread with the rule engine's ignore list unless it is already there,
   * then performs the whole send inside one transaction.
   */
  public void execute() throws Throwable {
    if (!((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread()) {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    }
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        sendNotification();
      }
    });
  }

  private void sendNotification() {
    Entity toProfile = AssociationSemantics.<Entity>getToOne(to, "profile");
    boolean canSendJabber = canSendJabber(toProfile);
    boolean canSendMail = canSendMail(toProfile);

    // Returns early, with an info log, when the recipient has both channels off or isActualFor
    // rejects them; nothing is rendered in either case.
    if (!canSendJabber && !canSendMail) {
      NotificationAnalyzerJob.notificationLog.info("Send job " + jobIdLogPresentation + " didn't send notification to user: " + recepientFullName + " notifications channels are disabled");
      return;
    }

    if (!isActualFor(to)) {
      NotificationAnalyzerJob.notificationLog.info("Send job " + jobIdLogPresentation +
          " didn't send notification to user: " + recepientFullName +
          " - no new information or unsufficient permissions");
      return;
    }

    // The recipient is set as a temporary server principal while rendering and sending. The
    // finally block clears it even when a send throws.
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(to);

      boolean jabberInvoked = false;
      // Stays empty unless Jabber is enabled. jabberInvoked then records whether it holds a
      // rendered body that the plain-text email can reuse.
      String jabberBody = "";

      if (canSendJabber) {
        jabberBody = render(NotificationComponentType.JABBER_BODY);
        jabberInvoked = true;
        // A null body means the subclass had no template for this type. This is logged as a
        // failure, and the email channel is still tried.
        if (jabberBody != null) {
          JabberMessageBuilder builder = new JabberMessageBuilder(
              new JabberSendAdapter() {
                @Override
                public void ok(String[] to) {
                  super.ok(to);
                  logSuccess("jabber");
                }

                @Override
                public void error(Exception ex) {
                  super.error(ex);
                  logFailure("jabber", ex);
                }
              }
          );
          builder.setService((JabberService) ServiceLocator.getBean("jabberService"));
          builder.addTo(PrimitiveAssociationSemantics.<String>get(to, "jabberAccountName", String.class, null), null);
          builder.setText(jabberBody, true);
          builder.send();
        } else {
          logFailure("jabber", new Exception("Undefined jabber body template for send notification job: " + this.getId()));
        }
      }

      if (canSendMail) {
        String body = render(NotificationComponentType.EMAIL_BODY);

        if (body != null) {
          Map<String, String> currentEmailHeaders = MapSequence.fromMap(new HashMap<String, String>());

          // Must run before the builders are created, because it fills currentEmailHeaders with
          // In-Reply-To and References, which both branches copy.
          String id = createMessageIdAndFillHeaders(currentEmailHeaders);

          String subject = render(NotificationComponentType.EMAIL_SUBJECT);

          // For plain-text recipients the text part comes from the Jabber body, reused when
          // already rendered. Otherwise it is derived from the rendered email body.
          String textBody = PlainTextUtil.toPlainText(PrimitiveAssociationSemantics.<Boolean>get(toProfile, "plainTextEmails", Boolean.class, null) ?
                                                      (jabberInvoked ? jabberBody : render(NotificationComponentType.JABBER_BODY)) : body);

          // The two branches differ only in setText: the plain-text one sends the text part alone,
          // the other sends the text together with the rendered email body.
          if (PrimitiveAssociationSemantics.<Boolean>get(toProfile, "plainTextEmails", Boolean.class, null)) {
            MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
              @Override
              public void ok(String[] to) {
                super.ok(to);
                logSuccess("email");
              }

              @Override
              public void error(Exception ex) {
                super.error(ex);
                logFailure("email", ex);
              }
            });
            builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
            builder.addCustomHeaders(currentEmailHeaders);
            builder.setFrom(fromEmail, fromName);
            builder.addTo(PrimitiveAssociationSemantics.<String>get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
            builder.setSubject(subject);
            builder.addCustomHeader("Message-ID", id);
            builder.setText(textBody, false);
            builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
            builder.send();
          } else {
            MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
              @Override
              public void ok(String[] to) {
                super.ok(to);
                logSuccess("email");
              }

              @Override
              public void error(Exception ex) {
                super.error(ex);
                logFailure("email", ex);
              }
            });
            builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
            builder.addCustomHeaders(currentEmailHeaders);
            builder.setFrom(fromEmail, fromName);
            builder.addTo(PrimitiveAssociationSemantics.<String>get(to, "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(to, "User")).getVisibleName(to));
            builder.setSubject(subject);
            builder.addCustomHeader("Message-ID", id);
            builder.setText(textBody, body);
            builder.addCustomHeader(X_CHARISMA_HEADER, header.getValue());
            builder.send();
          }

          // Records the recipient as notified on the issue, only after the email path has run.
          // Later jobs for this user and issue therefore see alreadyNotified and thread their mail
          // as replies.
          if (!EntityOperations.equals(nonHistoricalIssue, null)) {
            ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).addAndCheckIfNotified(to, nonHistoricalIssue);
          }

        } else {
          logFailure("email", new Exception("Undefined email body template for send notification job: " + this.getId()));
        }
      }

    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  private String createMessageIdAndFillHeaders(Map<String, String> currentEmailHeaders) {
    MapSequence.fromMap(currentEmailHeaders).putAll(mailHeaders);
    if (!MapSequence.fromMap(currentEmailHeaders).containsKey(IN_REPLY_TO_HEADER)) {
      MapSequence.fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, null);
    }

    String id;
    String hostName = ((JavaMailSenderImpl) (JavaMailSender) ServiceLocator.getBean("mailSender")).getHost();
    if (EntityOperations.equals(nonHistoricalIssue, null)) {
      id = "<System" + Long.toString(System.currentTimeMillis()) + "@" + hostName + ">";
    } else {
      String rootId = "<" + nonHistoricalIssue.getId().toString() + "@" + hostName + ">";
      if (alreadyNotified) {
        id = "<Issue" + Long.toString(System.currentTimeMillis()) + "@" + hostName + ">";
        if (MapSequence.fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER) == null) {
          MapSequence.fromMap(currentEmailHeaders).put(IN_REPLY_TO_HEADER, rootId);
        }
      } else {
        id = rootId;
      }
    }

    // References always copies In-Reply-To, so it is null whenever In-Reply-To is null, as for a
    // first issue mail or a system mail without a supplied reply header.
    MapSequence.fromMap(currentEmailHeaders).put(REFERENCES_HEADER, MapSequence.fromMap(currentEmailHeaders).get(IN_REPLY_TO_HEADER));
    return id;
  }

  private void logSuccess(String type) {
    // The sender's name is placed in the logging MDC for the duration of this one log call and
    // removed right after.
    MDC.put("username", fromName);
    NotificationAnalyzerJob.notificationLog.info("Send job " + jobIdLogPresentation + " sent " + type + " notification to user: " + recepientFullName);
    MDC.remove("username");
  }

  private void logFailure(String type, Exception exception) {
    MDC.put("username", fromName);
    NotificationAnalyzerJob.notificationLog.error("Send job " + jobIdLogPresentation + " didn't send " + type + " notification to user: " + recepientFullName + " due to ", exception);
    MDC.remove("username");
  }

  /**
   * Requires all three: Jabber not disabled in the recipient's profile, a Jabber account name set
   * on the user, and Jabber enabled in the global notifications config.
   */
  protected boolean canSendJabber(Entity toProfile) {
    return !PrimitiveAssociationSemantics.<Boolean>get(toProfile, "disableJabberNotifications", Boolean.class, null) &&
        PrimitiveAssociationSemantics.get(to, "jabberAccountName", String.class, null) != null &&
        PrimitiveAssociationSemantics.<Boolean>get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null);
  }

  /**
   * Requires all three: email not disabled in the profile, an email address on the user, and SMTP
   * enabled in the global notifications config.
   */
  protected boolean canSendMail(Entity toProfile) {
    return !PrimitiveAssociationSemantics.<Boolean>get(toProfile, "disableEmailNotifications", Boolean.class, null) &&
        PrimitiveAssociationSemantics.get(to, "email", String.class, null) != null &&
        PrimitiveAssociationSemantics.<Boolean>get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null);
  }

  /**
   * Returns null when no template exists for the type; sendNotification logs that as a failure for
   * the affected channel.
   */
  protected abstract String render(NotificationComponentType type);

  /**
   * Checked before any rendering; returning false skips both channels with an info log.
   */
  protected abstract boolean isActualFor(Entity user);
}
