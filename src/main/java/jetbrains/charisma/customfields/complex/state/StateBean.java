/*
 * Holds a serializable snapshot of one state entity for JAXB and Jackson output. Description,
 * resolved flag and color index become attributes, and the state's name becomes the element text.
 * All values are read once in the entity constructor; afterwards the bean only exposes getters.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "state")
@XmlType(name = "StateBean", propOrder = {"colorIndex", "isResolved", "description", "value"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateBean {
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "isResolved")
  private boolean isResolved;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  public StateBean() {
  }

  // The no-argument constructor is there for deserialization; this one copies every field from the
  // entity.
  public StateBean(final Entity state) {
    description = evalDescription(state);
    isResolved = evalIsResolved(state);
    colorIndex = evalColorIndex(state);
    value = evalValue(state);
  }

  public String getDescription() {
    return description;
  }

  public boolean getIsResolved() {
    return isResolved;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(final Entity state) {
    // An unset description becomes the literal "<no description>" rather than null.
    return PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>");
  }

  private boolean evalIsResolved(final Entity state) {
    return PrimitiveAssociationSemantics.<Boolean>get(state, "isResolved", Boolean.class, null);
  }

  private Integer evalColorIndex(final Entity state) {
    Integer value = null;
    // Zero counts as no color. A stored 3 yields 3, while an unset value or 0 yields null, so the
    // colorIndex attribute is left out.
    if (PrimitiveAssociationSemantics.<Integer>get(state, "colorIndex", Integer.class, 0) != 0) {
      value = PrimitiveAssociationSemantics.<Integer>get(state, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalValue(final Entity state) {
    // The XML value is the entity's "name" property, null when unset.
    return PrimitiveAssociationSemantics.get(state, "name", String.class, null);
  }
}
