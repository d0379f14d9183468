/*
 * Describes a chart axis measured in work periods, serialized as the XML element axisType or as
 * JSON. The constructor takes its name from the periodFieldType service bean. The hoursADay and
 * daysAWeek values are read from the workTimeSettings entity each time an instance is created.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisPeriodTypeBean", propOrder = {"hoursADay", "daysAWeek"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AxisPeriodTypeBean extends AxisTypeBean {
  // Field initializers run after the superclass constructor and before the constructor body, so
  // the lookup happens once per instance and the getters only return the stored values.
  @XmlElement(name = "hoursADay")
  private int hoursADay = evalHoursADay();

  @XmlElement(name = "daysAWeek")
  private int daysAWeek = evalDaysAWeek();

  @SuppressWarnings({"UnusedDeclaration"})
  public AxisPeriodTypeBean() {
    super(((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getName());
  }

  public int getHoursADay() {
    return hoursADay;
  }

  public int getDaysAWeek() {
    return daysAWeek;
  }

  // Reads the hoursADay property of the workTimeSettings bean as an Integer and unboxes it to int;
  // evalDaysAWeek does the same for daysAWeek.
  private int evalHoursADay() {
    return PrimitiveAssociationSemantics.<Integer>get((Entity) ServiceLocator.getBean("workTimeSettings"), "hoursADay", Integer.class, null);
  }

  private int evalDaysAWeek() {
    return PrimitiveAssociationSemantics.<Integer>get((Entity) ServiceLocator.getBean("workTimeSettings"), "daysAWeek", Integer.class, null);
  }
}
