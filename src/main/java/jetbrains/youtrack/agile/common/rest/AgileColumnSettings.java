/*
 * Carries one column's ordinal and visibility as a bean that is written as XML under the root
 * element AgileStateSettings and as JSON, and unknown JSON properties are ignored on read. The
 * two-argument constructor passes each value through a private eval method that returns it
 * unchanged. The no-argument constructor leaves ordinal 0 and visible false for deserialization.
 */
package jetbrains.youtrack.agile.common.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "AgileStateSettings")
@XmlType(name = "AgileColumnSettings", propOrder = {
    "ordinal",
    "visible"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgileColumnSettings {
  @XmlElement(name = "ordinal")
  private int ordinal;
  @XmlElement(name = "visible")
  private boolean visible;

  public AgileColumnSettings() {
  }

  public AgileColumnSettings(int ordinal, boolean visible) {
    // Each eval method receives both arguments but returns only its own, so (3, false) yields
    // ordinal 3 and visible false.
    this.ordinal = evalOrdinal(ordinal, visible);
    this.visible = evalVisible(ordinal, visible);
  }

  public int getOrdinal() {
    return ordinal;
  }

  public boolean getVisible() {
    return visible;
  }

  private int evalOrdinal(int ordinal, boolean visible) {
    return ordinal;
  }

  private boolean evalVisible(int ordinal, boolean visible) {
    return visible;
  }

}
