/*
 * Reads a javax.mail Message once, in the constructor, into final fields that the getters then
 * return. collectParts flattens nested multiparts into one list of leaf parts. Both findText, for
 * the body, and getAttachments, for the stored files, walk that list, so it must be filled before
 * findText runs. addIds merges the reply headers into one ordered set without repeats.
 * getSubjectIssueId is a separate static helper that finds a project's issue id in a subject.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One fetched mail, its headers and text read when it is made: the sender, the subject (raw, and
 * with its whitespace runs made single spaces), the text (the first plain-text part, else the
 * first HTML part without its markup, else ""; lines end in "\n"), the ids of the mails it answers
 * (In-Reply-To, then References from the nearest back) and the TO and CC addresses.
 */
public class FetchedMessage {
  /**
   * Matches one angle-bracketed id with no brackets inside, such as "<a1@host>"; any text between
   * ids is ignored.
   */
  private static final Pattern MESSAGE_ID = Pattern.compile("<[^<>]+>");
  private final Message message;
  private final String id;
  private final String fromEmail;
  private final String fromName;
  private final String rawSubject;
  private final String subject;
  private final List<Part> parts = new ArrayList<Part>();
  private final String textBody;
  private final Set<String> relatedIds = new LinkedHashSet<String>();
  private final Set<String> recipients = new LinkedHashSet<String>();

  public FetchedMessage(Message message, String id) throws MessagingException, IOException {
    this.message = message;
    this.id = id;
    Address[] from = message.getFrom();
    // Only the first From address is used, and only when it is an InternetAddress; otherwise both
    // sender fields stay null.
    InternetAddress sender = (from != null && from.length > 0 && from[0] instanceof InternetAddress ?
      (InternetAddress) from[0] :
      null
    );
    fromEmail = (sender == null ? null : sender.getAddress());
    fromName = (sender == null ? null : sender.getPersonal());
    rawSubject = message.getSubject();
    // For example, "  Re:\t  Crash \n" becomes "Re: Crash".
    subject = (rawSubject == null ? null : rawSubject.trim().replaceAll("\\s+", " "));
    collectParts(message, parts);
    textBody = findText().replace("\r\n", "\n");
    // In-Reply-To goes in first and References follows, nearest first; the set drops repeats and
    // keeps each id at its first place. In-Reply-To "<c>" with References "<a> <b> <c>" gives
    // [<c>, <b>, <a>].
    addIds(message.getHeader("In-Reply-To"), false);
    addIds(message.getHeader("References"), true);
    // TO addresses come before CC addresses, and an address that appears in both is kept once.
    for (Message.RecipientType type : new Message.RecipientType[]{Message.RecipientType.TO, Message.RecipientType.CC}) {
      Address[] addresses = message.getRecipients(type);
      if (addresses != null) {
        for (Address address : addresses) {
          if (address instanceof InternetAddress) {
            recipients.add(((InternetAddress) address).getAddress());
          }
        }
      }
    }
  }

  public Message getMessage() {
    return message;
  }

  public String getId() {
    return id;
  }

  public String getFromEmail() {
    return fromEmail;
  }

  public String getFromName() {
    return fromName;
  }

  public String getSubject() {
    return subject;
  }

  public String getRawSubject() {
    return rawSubject;
  }

  public String getTextBody() {
    return textBody;
  }

  public Iterable<String> getRelatedIds() {
    return relatedIds;
  }

  public Iterable<String> getRecipients() {
    return recipients;
  }

  /**
   * Stores the mail's attachments, their names made unique against the given ones; null when the
   * mail has none.
   */
  public AttachmentCollectorPartsVisitor getAttachments(Set<String> existingNames) throws MessagingException {
    // Each call makes a new visitor over the same parts, so every call stores a fresh set of file
    // entities.
    AttachmentCollectorPartsVisitor visitor = new AttachmentCollectorPartsVisitor(existingNames);
    try {
      for (Part part : parts) {
        visitor.visit(part);
      }
    } catch (IOException e) {
      throw new MessagingException("Can't read an attachment", e);
    }
    return (visitor.getAttachments().isEmpty() ?
      null :
      visitor
    );
  }

  /**
   * The issue id, e.g. "ABC-12", that the subject names for the project of that short name (in any
   * case); null when it names none.
   */
  public static String getSubjectIssueId(String projectShortName, String rawSubject) {
    if (projectShortName == null || rawSubject == null) {
      return null;
    }
    // The lookbehind rejects a short name joined to a word character or hyphen, as in "XABC-12".
    // The lookahead rejects a number that runs on, as in "ABC-12b". The first match wins and is
    // rebuilt with the given short name, so "ABC" and "re: abc-12 fails" give "ABC-12".
    Matcher matcher = Pattern.compile("(?<![\\w-])" + Pattern.quote(projectShortName) + "-(\\d+)(?!\\w)", Pattern.CASE_INSENSITIVE).matcher(rawSubject);
    return (matcher.find() ?
      projectShortName + "-" + matcher.group(1) :
      null
    );
  }

  private String findText() throws MessagingException, IOException {
    String html = null;
    for (Part part : parts) {
      if (AttachmentCollectorPartsVisitor.isAttachment(part)) {
        continue;
      }
      // The first plain-text part wins even when it comes after an HTML part; the instanceof check
      // skips parts whose content is not a String.
      if (part.isMimeType("text/plain") && part.getContent() instanceof String) {
        return (String) part.getContent();
      }
      if (html == null && part.isMimeType("text/html") && part.getContent() instanceof String) {
        html = (String) part.getContent();
      }
    }
    return (html == null ?
      "" :
      htmlToText(html)
    );
  }

  private static String htmlToText(String html) {
    // The backreference ends a style or script block only at its own closing tag, and (?s) lets
    // the block span lines.
    String text = html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "");
    text = text.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</li>", "\n");
    // For example, "<p>a&amp;b</p><br>c" becomes "<p>a&amp;b\n\nc", then "a&amp;b\n\nc", and after
    // unescaping "a&b\n\nc".
    text = text.replaceAll("<[^>]*>", "");
    return StringEscapeUtils.unescapeHtml(text).trim();
  }

  private void addIds(String[] headers, boolean nearestLast) {
    if (headers == null) {
      return;
    }
    List<String> ids = new ArrayList<String>();
    for (String header : headers) {
      Matcher matcher = MESSAGE_ID.matcher(header);
      while (matcher.find()) {
        ids.add(matcher.group());
      }
    }
    for (int i = 0; i < ids.size(); i++) {
      // With nearestLast the list is walked from its end, because a References header lists the
      // oldest id first.
      relatedIds.add(ids.get((nearestLast ? ids.size() - 1 - i : i)));
    }
  }

  private static void collectParts(Part part, List<Part> leaves) throws MessagingException, IOException {
    // Recurses depth first in part order, so the leaves keep the order they have in the mail.
    if (part.isMimeType("multipart/*")) {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++) {
        collectParts(multipart.getBodyPart(i), leaves);
      }
    } else {
      leaves.add(part);
    }
  }
}
