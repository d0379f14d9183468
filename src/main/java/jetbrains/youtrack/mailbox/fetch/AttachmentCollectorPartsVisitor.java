package jetbrains.youtrack.mailbox.fetch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;

/**
 * Stores the attachments of a mail, part by part, as "PersistentFile" entities (name, contentType,
 * size, blob content). A name already taken (by the given names or an earlier attachment) gets a
 * number: "a.png", "a-1.png". The Content-ID of each is kept for the references to inline images.
 */
public class AttachmentCollectorPartsVisitor {
  private static final String DEFAULT_NAME = "attachment";
  private final Set<String> names;
  private final List<Entity> attachments = new ArrayList<Entity>();
  private final Map<String, String> contentIds = new HashMap<String, String>();

  public AttachmentCollectorPartsVisitor(Set<String> existingNames) {
    names = new HashSet<String>(existingNames);
  }

  /**
   * A part is an attachment when it is marked so or has a file name.
   */
  public static boolean isAttachment(Part part) throws MessagingException {
    return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
  }

  public void visit(Part part) throws MessagingException, IOException {
    if (!(isAttachment(part))) {
      return;
    }
    String name = uniqueName(fileName(part));
    byte[] content;
    try (InputStream in = part.getInputStream()) {
      content = IOUtils.toByteArray(in);
    }
    Entity file = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("PersistentFile");
    PrimitiveAssociationSemantics.set(file, "name", name, String.class);
    PrimitiveAssociationSemantics.set(file, "contentType", baseType(part.getContentType()), String.class);
    PrimitiveAssociationSemantics.set(file, "size", (long) content.length, Long.class);
    PrimitiveAssociationSemantics.setBlob(file, "content", new ByteArrayInputStream(content));
    attachments.add(file);
    String contentId = (part instanceof MimePart ?
      ((MimePart) part).getContentID() :
      null
    );
    if (contentId != null) {
      contentIds.put(name, contentId.replaceAll("^\\s*<|>\\s*$", ""));
    }
  }

  public List<Entity> getAttachments() {
    return attachments;
  }

  /**
   * The Content-ID of the attachment so named, without its angle brackets; null when it has none.
   */
  public String getContentId(String fileName) {
    return contentIds.get(fileName);
  }

  private String uniqueName(String name) {
    int dot = name.lastIndexOf('.');
    String base = (dot > 0 ? name.substring(0, dot) : name);
    String extension = (dot > 0 ? name.substring(dot) : "");
    String unique = name;
    for (int i = 1; names.contains(unique); i++) {
      unique = base + "-" + i + extension;
    }
    names.add(unique);
    return unique;
  }

  private static String fileName(Part part) throws MessagingException {
    String name = part.getFileName();
    if (name == null || name.trim().length() == 0) {
      return DEFAULT_NAME;
    }
    try {
      return MimeUtility.decodeText(name.trim());
    } catch (UnsupportedEncodingException e) {
      return name.trim();
    }
  }

  private static String baseType(String contentType) {
    try {
      return new ContentType(contentType).getBaseType().toLowerCase();
    } catch (ParseException e) {
      return contentType;
    }
  }
}
