/*
 * Represents one point of the burndown chart: a timestamp in epoch milliseconds and the amount
 * remaining at that time, bound to the XML elements time and value in that order. Both eval
 * methods return their arguments unchanged, and the no-argument constructor exists for the binding
 * frameworks.
 */
package jetbrains.youtrack.agile.chart.burndown;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "sample")
@XmlType(name = "BurndownSample", propOrder = {"time","value"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class BurndownSample  {
  @XmlElement(name = "time")
  private Long time;
  @XmlElement(name = "value")
  private float value;

  public BurndownSample() {
  }

  public BurndownSample(Long time, float value) {
    this.time = evalTime(time, value);
    this.value = evalValue(time, value);
  }

  public Long getTime() {
    return time;
  }

  public float getValue() {
    return value;
  }

  private Long evalTime(Long time, float value){
    return time;
  }

  private float evalValue(Long time, float value){
    return value;
  }
}
