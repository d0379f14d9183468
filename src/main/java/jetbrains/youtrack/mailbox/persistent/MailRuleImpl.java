/*
 * Turns messages fetched from a mail folder into issues or comments in a project, driven by a
 * persisted mail rule entity. process walks the rule's folder and screens each message with
 * isAcceptable, which checks the recipient, auto-reply headers and earlier SeenMessage records.
 * processMessage then resolves the sender through the rule's from policy and looks for a related
 * issue; it comments on that issue or creates a new one, depending on the sender's permissions.
 * Each outcome is recorded as a SeenMessage on the mailbox and saved with intermediateCommit, and
 * the per-message callback ends with intermediateAbort, which discards anything left uncommitted.
 * Permission-sensitive steps run under a temporary server principal that finally blocks unset.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.notifications.runtime.mailFilter.FilterUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.AttachmentCollectorPartsVisitor;
import jetbrains.youtrack.mailbox.fetch.EmailFetcher;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;
import jetbrains.youtrack.mailbox.notifications.NotificationsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Behaviour for "MailRule" entities: methods take the rule entity as their last parameter rather
 * than reading instance state, and other methods reach them through
 * DnqUtils.getPersistentClassInstance.
 */
public class MailRuleImpl extends BasePersistentClassImpl {

  /**
   * Used when the subject is null or empty; %s becomes the author's fullName, giving "Email issue
   * from <fullName>".
   */
  private static final String DEFAULT_SUMMARY = "Email issue from %s";
  /**
   * %s becomes the rule project's name, or "<noname>" when it has none; this text goes to the
   * mailbox status when processing a message throws.
   */
  private static final String STATUS_ERROR = "Error on fetching messages for store associated with project %s";
  /**
   * Placeholder in the rule's command; applyCommand replaces every occurrence with the sender
   * address, but only if isSingleTokenAddress accepts that address.
   */
  public static final String FROM_VARIABLE = "${from}";

  protected static Log log = LogFactory.getLog(MailRuleImpl.class);

  /**
   * Registers this instance as the persistent class for "MailRule"; constructor() and every
   * getPersistentClassInstance(..., "MailRule") call look it up.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * A new rule is aggregated under the first Mailbox entity and gets defaults: auto-reply
   * filtering on, deletion after fetch off, and a fresh AutoCreateUserPolicy as its fromPolicy.
   */
  protected Entity _constructor(String _entityType_) {
    final Entity _this = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(QueryOperations.getFirst(QueryOperations.queryGetAll("Mailbox")), "rules", "mailbox", _this);
    // Project and maintainer defaults are set only when a current resident user exists. The
    // project is the first one that user may update, and the user becomes the maintainer.
    if (!(EntityOperations.equals(CurrentUserResidence.getResident(), null))) {
      DirectedAssociationSemantics.setToOne(_this, "project", QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.UPDATE_PROJECT.get(), CurrentUserResidence.getResident())));
      DirectedAssociationSemantics.setToOne(_this, "maintainer", CurrentUserResidence.getResident());
    }
    PrimitiveAssociationSemantics.set(_this, "filterAutoReplies", true, Boolean.class);
    PrimitiveAssociationSemantics.set(_this, "deleteAfterFetch", false, Boolean.class);
    // One-to-one aggregation: the rule's "fromPolicy" points to the policy, whose reverse link is
    // "mailMapping".
    AggregationAssociationSemantics.setOneToOne(_this, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    return _this;
  }

  /**
   * Iterates the messages in the rule's folder. The second argument is the negation of
   * deleteAfterFetch. The callback's return value tells the fetcher whether a message was
   * processed.
   */
  protected void process(EmailFetcher folderFetcher, final Entity entity) {
    folderFetcher.foreachMessage(PrimitiveAssociationSemantics.get(entity, "folder", String.class, null), !(PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch", Boolean.class, null)), new _FunctionTypes._return_P1_E0<Boolean, Message>() {
      public Boolean invoke(Message message) {
        boolean processed = false;
        final String id = MessageIdUtils.getMessageId(message);
        // Messages rejected by isAcceptable are skipped and reported as not processed.
        if (isAcceptable(id, message, entity)) {
          try {
            FetchedMessage fetchedMessage = new FetchedMessage(message, id);
            if (processMessage(fetchedMessage, entity)) {
              // A message is flagged DELETED only after processMessage returned true. A message
              // that threw, or whose command failed, therefore stays in the folder.
              if (PrimitiveAssociationSemantics.get(entity, "deleteAfterFetch", Boolean.class, null)) {
                message.setFlag(Flags.Flag.DELETED, true);
              }
              processed = true;
            }
          } catch (Exception e) {
            ((MailboxImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "mailbox"), "Mailbox")).updateStatus(String.format(STATUS_ERROR, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, "<noname>")), e, AssociationSemantics.getToOne(entity, "mailbox"));
          } finally {
            // Runs after every accepted message, whether it succeeded or threw. It discards
            // changes not yet saved by an intermediateCommit, such as a half-built issue, so the
            // next message starts from committed state.
            DnqUtils.getCurrentTransientSession().intermediateAbort();
          }
        }
        // False when the message was not acceptable, when processMessage returned false, or when
        // an exception was reported to the mailbox status.
        return processed;
      }
    });
  }

  /**
   * Returns false only when no author is resolved or issue creation fails. Otherwise it returns
   * true: a comment or issue was created, or the message was recorded as ignored (banned sender or
   * missing permissions). The banned check runs before any issue lookup.
   */
  public boolean processMessage(FetchedMessage message, Entity entity) throws MessagingException {
    Tuples._2<Entity, String> author = resolveAuthor(message, entity);
    if (author == null || (EntityOperations.equals(author._0(), null))) {
      return false;
    }
    // check author is not banned
    if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).isBanned(author._0())) {
      if (log.isDebugEnabled()) {
        log.debug("Ignore messages from banned users");
      }
      SeenMessageImpl.fromBannedUser(AssociationSemantics.getToOne(entity, "mailbox"), message, author._0());
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      return true;
    }
    // The related issue is looked up before the principal is switched to the author.
    final Entity issue = findAssociatedIssue(message, entity);
    try {
      final PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
      // The permission checks and creation below run with the author as temporary server
      // principal; the finally block unsets it even when creation throws.
      principalManager.setTemporaryServerPrincipal(author._0());
      // A comment is added only when an issue was found, the author may create comments in the
      // rule's project, and the author can read the issue. Failing any of these, a new issue is
      // tried, so a reply to an unreadable issue becomes a new issue.
      if (!(EntityOperations.equals(issue, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(PermissionImpl.CREATE_COMMENT.get(), AssociationSemantics.getToOne(entity, "project"), author._0()) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), author._0(), issue)) {
        return createComment(author._0(), author._1(), issue, message, entity);
      } else if (((UserImpl) DnqUtils.getPersistentClassInstance(author._0(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), AssociationSemantics.getToOne(entity, "project"), author._0())) {
        return createIssue(author._0(), author._1(), message, entity);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Ignore message from user [" + PrimitiveAssociationSemantics.get(author._0(), "login", String.class, "<no user>") + "] who has no permission to create issue");
        }
        // no permissions to create issue/comment
        SeenMessageImpl.noPermissionsUser(AssociationSemantics.getToOne(entity, "mailbox"), message, author._0());
        // The no-permission record is committed here because the callback's intermediateAbort
        // would otherwise discard it.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        return true;
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Rejects a null or empty id, a mismatched To, an auto-reply, a message that throws
   * MessagingException while being checked, and a message already seen in this mailbox. A seen
   * message is accepted again only when its status has retry set.
   */
  private boolean isAcceptable(String id, Message m, final Entity entity) {
    if (id == null || id.length() == 0) {
      return false;
    }

    try {
      if (!matchesTo(m, entity)) {
        if (log.isDebugEnabled()) {
          log.debug("[Ignored] Fetched message doesn't match 'to' [id: " + id + "].");
        }
        return false;
      }
      if (isAutoReply(m, entity)) {
        if (log.isDebugEnabled()) {
          log.debug("[Blocked] Fetched message is autoreply [id: " + id + "].");
        }
        return false;
      }
    } catch (MessagingException e) {
      // todo is skip corrupted message ok?
      if (log.isDebugEnabled()) {
        log.debug("[Ignored] Fetched message [" + id + "] is corrupted", e);
      }
      return false;
    }

    final Entity seenMessage = SeenMessageImpl.findMessage(AssociationSemantics.getToOne(entity, "mailbox"), id);
    // retry is read with default false, so a status without that property counts as final and the
    // message is rejected.
    if (!(EntityOperations.equals(seenMessage, null)) && !(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(seenMessage, "status"), "retry", Boolean.class, false))) {
      if (log.isDebugEnabled()) {
        log.debug("[Rejected] Fetched message [id: " + id + "].");
      }
      return false;
    }

    if (log.isDebugEnabled()) {
      log.debug("[Accepted] Fetched message [id: " + id + "].");
    }
    return true;
  }

  /**
   * With no "to" configured, every message matches. Otherwise at least one TO recipient must equal
   * the rule's "to" exactly; String.equals is case-sensitive, so differing letter case fails. A
   * message without TO recipients does not match.
   */
  private boolean matchesTo(Message m, final Entity entity) throws MessagingException {
    boolean matches = true;
    if (isNotEmptyTo((PrimitiveAssociationSemantics.get(entity, "to", String.class, null)))) {
      matches = false;
      final Address[] recipients = m.getRecipients(Message.RecipientType.TO);
      if (recipients != null) {
        matches = Sequence.fromIterable(Sequence.fromArray(recipients)).any(new IWhereFilter<Address>() {
          public boolean accept(Address it) {
            return eq(((InternetAddress) it).getAddress(), (PrimitiveAssociationSemantics.get(entity, "to", String.class, null)));
          }
        });
      }
    }
    return matches;
  }

  /**
   * Checks run only when filterAutoReplies is set. Each branch only sets true, so the first
   * matching header decides and later headers are not read.
   */
  private boolean isAutoReply(Message m, final Entity entity) throws MessagingException {
    boolean autoreply = false;
    if (PrimitiveAssociationSemantics.get(entity, "filterAutoReplies", Boolean.class, null)) {
      // From values containing "mailer-daemon@" or starting with "System Administrator" count as
      // auto-replies.
      if (headerMatches(m, "From", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.contains("mailer-daemon@") || header.startsWith("System Administrator");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Auto-Submitted", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.contains("auto-");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Precedence", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          return header.equals("auto_reply");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Content-Type", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          // Only the exact delivery-status report content type matches, ignoring case; other
          // multipart types pass.
          return header.equalsIgnoreCase("multipart/report; report-type=delivery-status");
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "Subject", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          // These subject tests are case-sensitive, for example "Undeliverable: x" matches but
          // "undeliverable: x" does not.
          return (header.startsWith("Delivery Status Notification") || header.startsWith("Undeliverable") || header.startsWith("Returned Mail:") || header.contains("autoreply") || header.contains("Account signup"));
        }
      })) {
        autoreply = true;
      } else if (headerMatches(m, "X-Charisma", new _FunctionTypes._return_P1_E0<Boolean, String>() {
        public Boolean invoke(String header) {
          // The mere presence of an X-Charisma header marks the message, whatever its value.
          return true;
        }
      })) {
        autoreply = true;
      }
    }
    return autoreply;
  }

  /**
   * Tries three sources in priority order. First, SeenMessages in this mailbox for the message's
   * related ids; the first one linked to an issue wins. Second, an issue id parsed from the raw
   * subject using the project's shortName. Third, the first issue in the rule's project whose
   * summary equals the whole subject. Returns null when none match.
   */
  private Entity findAssociatedIssue(FetchedMessage message, final Entity entity) throws MessagingException {
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds())) {
      final Entity seenMessage = SeenMessageImpl.findMessage(AssociationSemantics.getToOne(entity, "mailbox"), relatedId);
      // Seen messages without an "issue" link are skipped and the loop moves on to the next
      // related id.
      final Entity seenMessageIssue = !(EntityOperations.equals(seenMessage, null)) ? AssociationSemantics.getToOne(seenMessage, "issue") : null;
      if (!(EntityOperations.equals(seenMessageIssue, null))) {
        return seenMessageIssue;
      }
    }
    final String subject = message.getSubject();
    // Id parsing uses the raw subject, while the summary lookup below uses getSubject().
    final String issueId = FetchedMessage.getSubjectIssueId(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null), message.getRawSubject());
    if (issueId != null && issueId.length() > 0) {
      final Entity issue = IssueImpl.fromId(issueId);
      if (!(EntityOperations.equals(issue, null))) {
        return issue;
      }
    }

    // todo: wrap this query with Xodus EL
    if (subject != null && subject.length() > 0) {
      // Exact, whole-string match on summary within the rule's project only.
      Entity issue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "project"), "issues"), "Issue", new PropertyEqual("summary", subject)));
      if (!(EntityOperations.equals(issue, null))) {
        return issue;
      }
    }
    return null;
  }

  /**
   * Delegates to the rule's fromPolicy with the sender's name and email. The result pairs the user
   * with a string that later reaches notifications as the password. When no user results, the
   * maintainer is notified, using the rule's "to" address as sender. The result is returned as is,
   * possibly null.
   */
  private Tuples._2<Entity, String> resolveAuthor(FetchedMessage message, final Entity entity) throws MessagingException {
    Tuples._2<Entity, String> author = ((FromPolicyImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "fromPolicy"), "FromPolicy")).resolveUser(message.getFromName(), message.getFromEmail(), AssociationSemantics.getToOne(entity, "fromPolicy"));
    if (author == null || EntityOperations.equals(author._0(), null)) {
      NotificationsService.getInstance().notifyCantResolveUser(((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity), message, AssociationSemantics.getToOne(entity, "maintainer"));
    }
    return author;
  }

  /**
   * Builds the issue in the rule's project, then applies the rule's command. On success it adds
   * watchers, records the SeenMessage, commits, and only then sends the notification. On failure
   * the abort rolls back the issue, its attachments and any command effects, and the method
   * returns false, so the message is not deleted.
   */
  private boolean createIssue(Entity author, String password, FetchedMessage message, final Entity entity) throws MessagingException {

    final Entity issue = IssueImpl.constructor(author, AssociationSemantics.getToOne(entity, "project"));

    if (isEmptySubject(message.getSubject())) {
      PrimitiveAssociationSemantics.set(issue, "summary", String.format(DEFAULT_SUMMARY, PrimitiveAssociationSemantics.get(author, "fullName", String.class, null)), String.class);
    } else {
      PrimitiveAssociationSemantics.set(issue, "summary", message.getSubject(), String.class);
    }

    String description = message.getTextBody();

    // Passes an empty set here, while createComment passes the names of the issue's existing
    // attachments.
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.<String>fromSet(new HashSet<String>()));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        // Each image attachment's inline references in the body are rewritten before the
        // description is stored.
        description = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).replaceAttachRefs(description, attach, attachmentsVisitor, entity);
      }
    }
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);

    // Computed before applyCommand, which uses the same flag to decide whether to send the failure
    // notification.
    final boolean notifyAboutCommandFailure = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).shouldNotifyAboutCommandFailure(message, entity);

    if (applyCommand(issue, message, notifyAboutCommandFailure, entity)) {
      addWatchers(message, issue, entity);
      SeenMessageImpl.issueCreated(AssociationSemantics.getToOne(entity, "mailbox"), message, issue);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      NotificationsService.getInstance().notifyAboutIssue(issue, author, password, ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity), AssociationSemantics.getToOne(entity, "maintainer"), message);
      return true;
    } else {
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      if (notifyAboutCommandFailure) {
        // The command-failure record is committed on its own after the issue was rolled back.
        SeenMessageImpl.commandFailed(AssociationSemantics.getToOne(entity, "mailbox"), message);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
      return false;
    }
  }

  /**
   * True when the message was never seen or its recorded status is not COMMAND_FAILED. A message
   * whose command keeps failing therefore notifies and is recorded once, and later attempts stay
   * silent.
   */
  private boolean shouldNotifyAboutCommandFailure(FetchedMessage message, final Entity entity) {
    final Entity seenMessage = SeenMessageImpl.findMessage(AssociationSemantics.getToOne(entity, "mailbox"), message.getId());
    return (EntityOperations.equals(seenMessage, null)) || !(EntityOperations.equals(AssociationSemantics.getToOne(seenMessage, "status"), (SeenMessageStatusImpl.COMMAND_FAILED.get())));
  }

  /**
   * Builds the comment text in three parts. First a "==subject==" line, only when the subject is
   * non-empty and differs from the issue summary. Then the body with quoted reply text removed.
   * Then a newline and "[file:name] " per attachment. Example: subject "Re: Crash", summary
   * "Crash", one attachment log.txt gives "==Re: Crash==\n<text>\n[file:log.txt] ".
   */
  private boolean createComment(Entity author, String password, Entity issue, FetchedMessage message, final Entity entity) throws MessagingException {
    StringBuilder builder = new StringBuilder();

    if (isNotEmptySubject(message.getSubject()) && neq(message.getSubject(), (PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)))) {
      builder.append("==").append(message.getSubject()).append("==\n");
    }

    String text = message.getTextBody();
    // Quoted text is stripped before attachment references are rewritten, so the rewrite only
    // touches the remaining text.
    text = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).stripQuotedReply(text, message, entity);

    StringBuilder attachmentsBuilder = new StringBuilder();
    AttachmentCollectorPartsVisitor attachmentsVisitor = message.getAttachments(SetSequence.<String>fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    })));
    if (attachmentsVisitor != null) {
      for (Entity attach : ListSequence.fromList(attachmentsVisitor.getAttachments())) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attach, issue);
        // Each marker carries a trailing space, so several attachments stay separated on one line.
        attachmentsBuilder.append("[file:").append(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).getName(attach)).append("] ");
        text = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).replaceAttachRefs(text, attach, attachmentsVisitor, entity);
      }
    }
    builder.append(text);

    if (attachmentsBuilder.length() > 0) {
      builder.append('\n');
      builder.append(attachmentsBuilder);
    }

    // An empty result creates no comment and no SeenMessage, yet the method still returns true.
    if (builder.length() > 0) {
      final Entity comment = IssueCommentImpl.constructor(builder.toString(), author, issue);
      addWatchers(message, issue, entity);
      SeenMessageImpl.commentCreated(AssociationSemantics.getToOne(entity, "mailbox"), message, comment);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      NotificationsService.getInstance().notifyAboutComment(comment, author, password, ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity), AssociationSemantics.getToOne(entity, "maintainer"), message);
    }
    return true;
  }

  /**
   * Collects addresses whose quoted text may appear in the reply: the rule's "to" address, the
   * global smtpFrom when SMTP is enabled, and the fromEmail of SeenMessages with the related ids.
   * The LinkedHashSet drops duplicates and keeps that order, and FilterUtil.filter is applied once
   * per address in turn.
   */
  private String stripQuotedReply(String body, final FetchedMessage message, final Entity entity) throws MessagingException {
    final Set<String> fromEmails = SetSequence.fromSet(new LinkedHashSet<String>());
    final String ruleNotificationsFromEmail = ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity);
    if (ruleNotificationsFromEmail != null && ruleNotificationsFromEmail.length() > 0) {
      SetSequence.fromSet(fromEmails).addElement(ruleNotificationsFromEmail);
    }
    if (PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null) && isNotEmptySmtpFrom(PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFrom", String.class, null))) {
      SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "smtpFrom", String.class, null));
    }
    for (String relatedId : Sequence.fromIterable(message.getRelatedIds())) {
      // This lookup searches all SeenMessage entities by id, not only this mailbox's, unlike
      // findAssociatedIssue.
      final Entity seenMessage = QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", relatedId)));
      if (!(EntityOperations.equals(seenMessage, null)) && isNotEmptyFromEmail(PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null))) {
        SetSequence.fromSet(fromEmails).addElement(PrimitiveAssociationSemantics.get(seenMessage, "fromEmail", String.class, null));
      }
    }
    for (String fromEmail : SetSequence.fromSet(fromEmails)) {
      body = FilterUtil.filter(body, fromEmail);
    }
    return body;
  }

  /**
   * Only image attachments are handled. Inline references become "!name!" markup:
   * "cid:<contentId>", optionally in square brackets, and "[image: name]", both case-insensitive.
   * Example: for shot.png with content id abc, "[cid:abc]" becomes "!shot.png!". quoteReplacement
   * keeps '$' or '\' in the name literal.
   */
  private String replaceAttachRefs(String text, Entity attachment, AttachmentCollectorPartsVisitor attachmentsVisitor, Entity entity) {
    String fileName = PrimitiveAssociationSemantics.get(attachment, "name", String.class, null);
    // a file name containing \E would end the quoted part of the pattern early
    if (fileName.indexOf("\\E") < 0 && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).isImage(attachment)) {
      String contentId = attachmentsVisitor.getContentId(fileName);
      // Without a content id for this file name, only the "[image: name]" form is replaced.
      if (contentId != null && contentId.length() > 0) {
        text = Pattern.compile("\\[?cid:" + Pattern.quote(contentId) + "\\]?", Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(Matcher.quoteReplacement("!" + fileName + "!"));
      }
      text = Pattern.compile("\\[image:\\s*\\Q" + fileName + "\\E\\]", Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(Matcher.quoteReplacement("!" + fileName + "!"));
    }
    return text;
  }

  /**
   * A blank command returns true without running anything. Parsing and execution each run with the
   * maintainer as temporary server principal, and each is unset in its own finally. A parse error
   * returns false and notifies only when notifyAboutCommandFailure is set.
   */
  private boolean applyCommand(Entity issue, FetchedMessage message, final boolean notifyAboutCommandFailure, final Entity entity) throws MessagingException {
    if ((isEmptyCommand((trimToNull(PrimitiveAssociationSemantics.get(entity, "command", String.class, null)))))) {
      return true;  // todo MR always should have command?
    }

    final String commandTemplate = PrimitiveAssociationSemantics.get(entity, "command", String.class, null);
    final String fromEmail = message.getFromEmail();
    // Substitution requires a non-null sender address that passes isSingleTokenAddress, so the
    // value inserted into the command stays one token without spaces or quotes; otherwise the
    // command is treated as failed.
    if (commandTemplate.contains(FROM_VARIABLE) && (fromEmail == null || !isSingleTokenAddress(fromEmail))) {
      if (log.isDebugEnabled()) {
        log.debug("Sender address [" + fromEmail + "] can't be used as a command value");
      }
      return false;
    }
    final String command = commandTemplate.contains(FROM_VARIABLE) ? commandTemplate.replace(FROM_VARIABLE, fromEmail) : commandTemplate;

    final Context context = new Context();
    // The issue is the only selected issue, so the parsed command applies to it alone.
    context.setSelectedIssues(ListSequence.fromListAndArray(new ArrayList<Entity>(), issue));
    final ICommandList commandList;
    try {
      PrincipalManager principalManager = (PrincipalManager) ServiceLocator.getBean("principalManager");
      principalManager.setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));
      commandList = CommandUtil.parse(command, context);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    if (commandList.hasErrors()) {
      if (notifyAboutCommandFailure) {
        NotificationsService.getInstance().notifyCantExecuteCommand(commandList, ((MailRuleImpl) DnqUtils.getPersistentClassInstance(entity, "MailRule")).getNotificationsFromEmail(entity), message, AssociationSemantics.getToOne(entity, "maintainer"));
      }
      // Execution is skipped entirely when parsing reported errors.
      return false;
    }
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "maintainer"));
      commandList.execute();
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    return true;
  }

  /**
   * For each recipient, the first user whose email equals it exactly gets the issue tagged "Star".
   * Recipients without a matching user are ignored. Runs for both new issues and comments.
   */
  private void addWatchers(FetchedMessage message, Entity issue, Entity entity) throws MessagingException {
    for (String recipient : Sequence.fromIterable(message.getRecipients())) {
      Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("email", recipient)));
      if (!(EntityOperations.equals(user, null))) {
        IssueTagImpl.addTag(issue, user, "Star");
      }
    }
  }

  /**
   * The rule's "to" address doubles as the sender for notifications and as one of the quote
   * filters; it is null when the rule has no "to".
   */
  private String getNotificationsFromEmail(Entity entity) {
    return (PrimitiveAssociationSemantics.get(entity, "to", String.class, null));
  }

  /**
   * Relies on run() having registered the instance for this entity type.
   */
  public static Entity constructor() {
    return ((MailRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * True as soon as any value of the named header satisfies the predicate; an absent header gives
   * a null array and false.
   */
  private static boolean headerMatches(Message message, String headerName, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> predicate) throws MessagingException {
    final String[] headers = message.getHeader(headerName);
    if (headers != null) {
      for (String header : headers) {
        if (predicate.invoke(header)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Rejects an empty string and any whitespace, ISO control character or double quote, then
   * requires strict InternetAddress parsing and validate() to succeed.
   */
  private static boolean isSingleTokenAddress(String email) {
    if (email.length() == 0) {
      return false;
    }
    for (int i = 0; i < email.length(); i++) {
      char c = email.charAt(i);
      if (Character.isWhitespace(c) || Character.isISOControl(c) || c == '"') {
        return false;
      }
    }
    try {
      new InternetAddress(email, true).validate();
    } catch (AddressException e) {
      return false;
    }
    return true;
  }

  /**
   * Entity type name shared by registration in run() and lookup in constructor().
   */
  private static String __ENTITY_TYPE__ = "MailRule";

  public static boolean isNotEmptyTo(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * Null-safe equality: two nulls are equal. neq below is its negation.
   */
  private static boolean eq(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  public static boolean isEmptySubject(String str) {
    return str == null || str.length() == 0;
  }

  private static boolean neq(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  public static boolean isNotEmptySubject(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySmtpFrom(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyFromEmail(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmptyCommand(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Returns the trimmed string rather than null for blank input, so a whitespace-only command
   * becomes "", which isEmptyCommand still treats as empty.
   */
  public static String trimToNull(String str) {
    return str == null ? null : str.trim();
  }
}
