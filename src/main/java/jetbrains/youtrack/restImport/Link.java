/*
 * Carries one issue link as an issueLink element with typeName, source and target attributes. The
 * LinkSourceTarget constructor takes the name of the link's prototype as the type. It takes the
 * issue ids of the source and target entities, each read through that entity's Issue persistent
 * class. ImportResource wraps these in LinkBean when reading them back.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "issueLink")
@XmlType(name = "Link", propOrder = {"target", "source", "typeName"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  public Link() {
  }

  public Link(LinkSourceTarget issueLink) {
    this.typeName = this.evalTypeName(issueLink);
    this.source = this.evalSource(issueLink);
    this.target = this.evalTarget(issueLink);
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

  private String evalTypeName(LinkSourceTarget issueLink) {
    return PrimitiveAssociationSemantics.get(issueLink.linkPrototype(), "name", String.class, null);
  }

  private String evalSource(LinkSourceTarget issueLink) {
    // Source and target use the same lookup and differ only in which end entity of the link they
    // read.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issueLink.source(), "Issue")).getId(issueLink.source());
  }

  private String evalTarget(LinkSourceTarget issueLink) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issueLink.target(), "Issue")).getId(issueLink.target());
  }
}
