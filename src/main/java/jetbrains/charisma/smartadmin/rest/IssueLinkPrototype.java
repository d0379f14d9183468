/*
 * The REST form of an issue link type: the Entity constructor copies the prototype's name, its two
 * direction names and its two flags into XML attributes, in propOrder's order.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An issue link type, with the names its PUT takes.
 */
@XmlRootElement(name = "issueLinkType")
@XmlType(name = "IssueLinkPrototype", propOrder = {"name", "outwardName", "inwardName", "directed", "aggregation"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueLinkPrototype {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "outwardName")
  private String outwardName;
  @XmlAttribute(name = "inwardName")
  private String inwardName;
  @XmlAttribute(name = "directed")
  private boolean directed;
  @XmlAttribute(name = "aggregation")
  private boolean aggregation;

  // The no-argument constructor serves XML/JSON binding, which sets the annotated fields directly.
  public IssueLinkPrototype() {
  }

  public IssueLinkPrototype(Entity prototype) {
    name = PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    // The stored properties are sourceToTarget and targetToSource; they appear here as outwardName
    // and inwardName.
    outwardName = PrimitiveAssociationSemantics.get(prototype, "sourceToTarget", String.class, null);
    inwardName = PrimitiveAssociationSemantics.get(prototype, "targetToSource", String.class, null);
    // A missing flag reads as false, so the primitive boolean fields never receive null.
    directed = PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, false);
    aggregation = PrimitiveAssociationSemantics.get(prototype, "aggregation", Boolean.class, false);
  }
}
