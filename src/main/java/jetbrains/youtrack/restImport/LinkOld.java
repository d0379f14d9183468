/*
 * Carries one issue link in the older link element form, with the same typeName, source and target
 * attributes as Link. It is built from a persistent link object, taking the type from its link
 * type name and the ids of its from and to issues, each read through the Issue persistent class.
 * The store constructor of LinksList leaves its list of these empty.
 */
package jetbrains.youtrack.restImport;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "link")
@XmlType(name = "LinkOld", propOrder = {"target", "source", "typeName"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkOld {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  public LinkOld() {
  }

  public LinkOld(jetbrains.youtrack.links.persistent.Link link) {
    this.typeName = this.evalTypeName(link);
    this.source = this.evalSource(link);
    this.target = this.evalTarget(link);
  }

  public String getTypeName() {
    return this.typeName;
  }

  public String getSource() {
    return this.source;
  }

  public String getTarget() {
    return this.target;
  }

  private String evalTypeName(jetbrains.youtrack.links.persistent.Link link) {
    return link.getLinkTypeName();
  }

  private String evalSource(jetbrains.youtrack.links.persistent.Link link) {
    // From maps to source and to maps to target, which keeps the same direction as Link.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getFrom(), "Issue")).getId(link.getFrom());
  }

  private String evalTarget(jetbrains.youtrack.links.persistent.Link link) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTo(), "Issue")).getId(link.getTo());
  }
}
