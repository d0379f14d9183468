/*
 * JAXB/Jackson form of a CumulativeFlowData.Result: column names, one Sample per day and the
 * calculation time as formatted text. The no-argument constructors serve the binding frameworks.
 * propOrder fixes the element order in XML.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The cumulative flow chart: when it was calculated, the columns (states) in board order and a
 * sample per day with the number of issues in each column.
 */
@XmlRootElement(name = "cumulativeFlow")
@XmlType(name = "CumulativeFlowBean", propOrder = {"lastUpdate", "xLabel", "yLabel", "column", "sample"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class CumulativeFlowBean {
  // Text already formatted for the current user, not milliseconds.
  @XmlElement(name = "lastUpdate")
  private String lastUpdate;
  @XmlElement(name = "xLabel")
  private String xLabel;
  @XmlElement(name = "yLabel")
  private String yLabel;
  @XmlElement(name = "column")
  private String[] column;
  @XmlElement(name = "sample")
  private CumulativeFlowBean.Sample[] sample;

  public CumulativeFlowBean() {
  }

  public CumulativeFlowBean(CumulativeFlowData.Result result, long lastUpdate) {
    // Printed in the current user's time zone with the "optimal" formatter, so a current resident
    // must be set when the bean is built.
    this.lastUpdate = DateTimeOperations.print(DateTimeOperations.convert(lastUpdate, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null);
    this.xLabel = "Sprint timeline";
    this.yLabel = "Issues";
    this.column = result.getColumns().toArray(new String[0]);
    List<Long> days = result.getDays();
    this.sample = new CumulativeFlowBean.Sample[days.size()];
    // Sample i pairs days.get(i) with counts.get(i). Fewer count arrays than days would throw
    // IndexOutOfBoundsException.
    for (int i = 0; i < days.size(); i++) {
      sample[i] = new CumulativeFlowBean.Sample(days.get(i), result.getCounts().get(i));
    }
  }

  public String getLastUpdate() {
    return lastUpdate;
  }

  public String getXLabel() {
    return xLabel;
  }

  public String getYLabel() {
    return yLabel;
  }

  public String[] getColumn() {
    return column;
  }

  public CumulativeFlowBean.Sample[] getSample() {
    return sample;
  }

  /**
   * A day (its start) and the number of issues in each column at its end.
   */
  @XmlType(name = "CumulativeFlowSample", propOrder = {"time", "value"})
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Sample {
    // The day's start in milliseconds, as produced by CalculateCumulativeFlowJob.
    @XmlElement(name = "time")
    private Long time;
    // value[j] is the issue count of column[j] of the enclosing bean.
    @XmlElement(name = "value")
    private int[] value;

    public Sample() {
    }

    public Sample(Long time, int[] value) {
      this.time = time;
      this.value = value;
    }

    public Long getTime() {
      return time;
    }

    public int[] getValue() {
      return value;
    }
  }
}
