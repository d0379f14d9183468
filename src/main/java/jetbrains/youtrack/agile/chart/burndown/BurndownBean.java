/*
 * Builds the chart payload returned for a sprint's burndown, bound to XML by JAXB and to JSON by
 * Jackson. The three-argument constructor fills every field from a calculated BurndownData.Result,
 * the last-update timestamp and the estimation field type, each through its own eval method. The
 * no-argument constructor leaves the fields unset so the binding frameworks can create instances.
 * Samples become an array of time/value pairs, and the timestamp is rendered as text in the
 * current user's time zone. Unknown JSON properties are ignored when reading.
 */
package jetbrains.youtrack.agile.chart.burndown;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.AxisTypeBean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "burndown")
@XmlType(name = "BurndownBean", propOrder = {"lastUpdate","xLabel","yLabel","yAxisType","idealBurndown","sample"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class BurndownBean  {
  @XmlElement(name = "lastUpdate")
  private String lastUpdate;
  @XmlElement(name = "xLabel")
  private String xLabel;
  @XmlElement(name = "yLabel")
  private String yLabel;
  @XmlElement(name = "yAxisType")
  private AxisTypeBean yAxisType;
  @XmlElement(name = "idealBurndown")
  private float idealBurndown;
  @XmlElement(name = "sample")
  private BurndownSample[] sample;

  public BurndownBean() {
  }

  public BurndownBean(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType) {
    this.lastUpdate = evalLastUpdate(result, lastUpdate, yAxisFieldType);
    this.xLabel = evalXLabel(result, lastUpdate, yAxisFieldType);
    this.yLabel = evalYLabel(result, lastUpdate, yAxisFieldType);
    this.yAxisType = evalYAxisType(result, lastUpdate, yAxisFieldType);
    this.idealBurndown = evalIdealBurndown(result, lastUpdate, yAxisFieldType);
    this.sample = evalSample(result, lastUpdate, yAxisFieldType);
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

  public AxisTypeBean getYAxisType() {
    return yAxisType;
  }

  public float getIdealBurndown() {
    return idealBurndown;
  }

  public BurndownSample[] getSample() {
    return sample;
  }

  // Converts the epoch-millisecond lastUpdate into the time zone of the user returned by
  // CurrentUserResidence, then prints it with the "optimal" formatter. The text therefore depends
  // on which user is current when the bean is built.
  private String evalLastUpdate(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType){
    return DateTimeOperations.print(DateTimeOperations.convert(lastUpdate, ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimal"), null);
  }

  private String evalXLabel(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType){
    return result.getXLabel();
  }

  private String evalYLabel(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType){
    return result.getYLabel();
  }

  private AxisTypeBean evalYAxisType(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType){
    return yAxisFieldType;
  }

  private float evalIdealBurndown(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType){
    return result.getIdealBurndown();
  }

  // Each map entry becomes one BurndownSample, with the key as time and the value as the remaining
  // amount. Array order follows the map's iteration order, which is day order when the map comes
  // from the LinkedHashMap built in CalculateBurndownJob.calculate.
  private BurndownSample[] evalSample(BurndownData.Result result, Long lastUpdate, AxisTypeBean yAxisFieldType){
    return MapSequence.fromMap(result.getSamples()).select(new ISelector<IMapping<Long, Float>, BurndownSample>() {
      public BurndownSample select(IMapping<Long, Float> it) {
        return new BurndownSample(it.key(), it.value());
      }
    }).toGenericArray(BurndownSample.class);
  }
}
