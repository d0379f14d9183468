/*
 * Carries one issue comment as the attributes author, text and created, whether it is read from a
 * request or built from a stored comment entity; unknown JSON properties are ignored.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An issue comment element "comment": the author's login, the text and the creation time (ms).
 */
@XmlRootElement(name = "comment")
@XmlType(name = "CommentBean", propOrder = {"author", "text", "created"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentBean {
  @XmlAttribute(name = "author")
  private String author;
  @XmlAttribute(name = "text")
  private String text;
  @XmlAttribute(name = "created")
  private Long created;

  public CommentBean() {
  }

  // The author is kept as a login, not as the user entity, which is the form IssueBean's toUser
  // looks up again; created stays null when the comment has none.
  public CommentBean(Entity comment) {
    this.author = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, null);
    this.text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    this.created = PrimitiveAssociationSemantics.<Long>get(comment, "created", null);
  }

  public String getAuthor() {
    return this.author;
  }

  public String getText() {
    return this.text;
  }

  public Long getCreated() {
    return this.created;
  }
}
