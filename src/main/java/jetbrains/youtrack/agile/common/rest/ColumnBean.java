/*
 * Builds a serializable view of one board column from a stored entity plus optional
 * work-in-progress limits, written as XML under state and as JSON. The three-argument constructor
 * fills each field through its own eval method. Name, color index and description are read from
 * the entity's properties, the resolved flag is read only when the entity is a State, and the
 * limits are copied through. The no-argument constructor leaves all fields at Java defaults for
 * deserialization.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "state")
@XmlType(name = "ColumnBean", propOrder = {
    "name",
    "colorIndex",
    "isResolved",
    "description",
    "minWIP",
    "maxWIP"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnBean {

  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "colorIndex")
  private int colorIndex;
  @XmlElement(name = "isResolved")
  private boolean isResolved;
  @XmlElement(name = "description")
  private String description;
  // The limits are boxed Integers, so an absent limit can stay null rather than becoming 0.
  @XmlElement(name = "minWIP")
  private Integer minWIP;
  @XmlElement(name = "maxWIP")
  private Integer maxWIP;

  public ColumnBean() {
  }

  public ColumnBean(Entity field, Integer minWIP, Integer maxWIP) {
    // Every eval method receives all three arguments, but each reads only the ones its own field
    // needs.
    this.name = evalName(field, minWIP, maxWIP);
    this.colorIndex = evalColorIndex(field, minWIP, maxWIP);
    this.isResolved = evalIsResolved(field, minWIP, maxWIP);
    this.description = evalDescription(field, minWIP, maxWIP);
    this.minWIP = evalMinWIP(field, minWIP, maxWIP);
    this.maxWIP = evalMaxWIP(field, minWIP, maxWIP);
  }

  public String getName() {
    return name;
  }

  public int getColorIndex() {
    return colorIndex;
  }

  public boolean getIsResolved() {
    return isResolved;
  }

  public String getDescription() {
    return description;
  }

  public Integer getMinWIP() {
    return minWIP;
  }

  public Integer getMaxWIP() {
    return maxWIP;
  }

  private String evalName(Entity field, Integer minWIP, Integer maxWIP) {
    return PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }

  private int evalColorIndex(Entity field, Integer minWIP, Integer maxWIP) {
    return PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
  }

  private boolean evalIsResolved(Entity field, Integer minWIP, Integer maxWIP) {
    // The && short-circuits, so an entity that is not a State yields false without reading
    // isResolved; for a State the Boolean result is unboxed, so a null there would throw
    // NullPointerException.
    return DnqUtils._instanceOf(field, "State") && PrimitiveAssociationSemantics.get(DnqUtils.cast(field, "State"), "isResolved", Boolean.class, null);
  }

  private String evalDescription(Entity field, Integer minWIP, Integer maxWIP) {
    // Passes "<no description>" as the last argument of the description read, where the other
    // reads pass null or 0.
    return PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>");
  }

  private Integer evalMinWIP(Entity field, Integer minWIP, Integer maxWIP) {
    // The limit is returned as given, so a null limit stays null and the bean does not compare the
    // minimum against the maximum.
    return minWIP;
  }

  private Integer evalMaxWIP(Entity field, Integer minWIP, Integer maxWIP) {
    return maxWIP;
  }

}
