/*
 * Represents one exported issue as an issue element, with its fields first and its comments
 * second. The entity constructor fills both lists at once: fields come from ExportUtil.getFields,
 * and comments come from the issue's comments association, each wrapped in CommentBean. The
 * no-argument constructor leaves both null for binding. Unknown JSON properties are ignored when
 * reading.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "issue")
@XmlType(name = "Issue", propOrder = {"field", "comment"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue {
  @XmlElement(name = "field")
  private List<FieldBean> field;
  @XmlElement(name = "comment")
  private List<CommentBean> comment;

  public Issue() {
  }

  public Issue(Entity issue) {
    // Each eval method already returns a new list, and that list is copied once more into a fresh
    // ArrayList here.
    this.field = ListSequence.fromListWithValues(new ArrayList<FieldBean>(), this.evalField(issue));
    this.comment = ListSequence.fromListWithValues(new ArrayList<CommentBean>(), this.evalComment(issue));
  }

  public List<FieldBean> getField() {
    return this.field;
  }

  public List<CommentBean> getComment() {
    return this.comment;
  }

  private List<FieldBean> evalField(Entity issue) {
    return (ListSequence.fromListWithValues(new ArrayList<FieldBean>(), ExportUtil.getFields(issue)));
  }

  private List<CommentBean> evalComment(Entity issue) {
    // Comments keep the order in which the comments association yields them.
    return (ListSequence.fromListWithValues(new ArrayList<CommentBean>(), Sequence.fromIterable(AssociationSemantics.getToMany(issue, "comments")).select(new ISelector<Entity, CommentBean>() {
      public CommentBean select(Entity it) {
        return new CommentBean(it);
      }
    })));
  }
}
