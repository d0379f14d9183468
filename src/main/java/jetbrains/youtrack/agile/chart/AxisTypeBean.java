/*
 * Base bean naming a chart axis type, serialized as axisType with a single name element.
 * XmlSeeAlso registers the period subclass with the JAXB context, and unknown JSON properties are
 * ignored when reading.
 */
package jetbrains.youtrack.agile.chart;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisTypeBean", propOrder = "name")
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlSeeAlso(value = {AxisPeriodTypeBean.class})
public class AxisTypeBean {
  @XmlElement(name = "name")
  private String name;

  // JAXB needs a no-argument constructor to instantiate the bean when reading; name is left null
  // here.
  @SuppressWarnings({"UnusedDeclaration"})
  public AxisTypeBean() {
  }

  public AxisTypeBean(String name) {
    this.name = evalName(name);
  }

  public String getName() {
    return name;
  }

  // Returns its argument unchanged, so a null name is stored as null.
  private String evalName(String name) {
    return name;
  }

}
