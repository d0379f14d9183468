/*
 * Wraps a batch of links as a list element holding issueLink entries followed by older link
 * entries. When built from the store, it turns each LinkSourceTarget into a Link and leaves the
 * older list empty. On import both lists come from the document, and ImportResource handles the
 * issueLink entries first.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "list")
@XmlType(name = "LinksList", propOrder = {"issueLink", "link"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinksList {
  @XmlElement(name = "issueLink")
  private List<Link> issueLink;
  @XmlElement(name = "link")
  private List<LinkOld> link;

  public LinksList() {
  }

  // links is iterated only by evalIssueLink; evalLink ignores it, so a lazy paged sequence is read
  // once.
  public LinksList(Iterable<LinkSourceTarget> links) {
    this.issueLink = ListSequence.fromListWithValues(new ArrayList<Link>(), evalIssueLink(links));
    this.link = ListSequence.fromListWithValues(new ArrayList<LinkOld>(), evalLink(links));
  }

  public List<Link> getIssueLink() {
    return this.issueLink;
  }

  public List<LinkOld> getLink() {
    return this.link;
  }

  private List<Link> evalIssueLink(Iterable<LinkSourceTarget> links) {
    return (ListSequence.fromListWithValues(new ArrayList<Link>(), Sequence.fromIterable(links).select(new ISelector<LinkSourceTarget, Link>() {
      public Link select(LinkSourceTarget it) {
        return new Link(it);
      }
    })));
  }

  private List<LinkOld> evalLink(Iterable<LinkSourceTarget> links) {
    // This always returns an empty list, whatever links holds.
    return ListSequence.fromList(new ArrayList<LinkOld>(0));
  }
}
