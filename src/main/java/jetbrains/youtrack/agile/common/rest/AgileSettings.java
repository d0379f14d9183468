/*
 * Holds an agile board's settings as a bean written as XML under AgileSettings and as JSON, with
 * elements in the fixed propOrder and unknown JSON properties ignored. Each field is initialized
 * from its own private eval method when an instance is created. A new instance therefore holds
 * empty strings for the field names, backlog and swimlane type, true for showSwimlanes and
 * orphansAtTheTop, and 0 for both limits. Deserialization then replaces whatever the input
 * supplies, because the class has getters but no setters and binds through the annotated fields.
 */
package jetbrains.youtrack.agile.common.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "AgileSettings")
@XmlType(name = "AgileSettings", propOrder = {
    "columnsField",
    "versionField",
    "backlog",
    "complexityField",
    "colorField",
    "showSwimlanes",
    "typeField",
    "swimlaneType",
    "orphansAtTheTop",
    "maxSwimlanes",
    "maxTasksPerColumn"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgileSettings {
  // Field initializers run in declaration order before any constructor body; each eval method
  // reads no state, so that order does not change the values.
  @XmlElement(name = "columnsField")
  private String columnsField = evalColumnsField();
  @XmlElement(name = "versionField")
  private String versionField = evalVersionField();
  @XmlElement(name = "backlog")
  private String backlog = evalBacklog();
  @XmlElement(name = "complexityField")
  private String complexityField = evalComplexityField();
  @XmlElement(name = "colorField")
  private String colorField = evalColorField();
  @XmlElement(name = "showSwimlanes")
  private boolean showSwimlanes = evalShowSwimlanes();
  @XmlElement(name = "typeField")
  private String typeField = evalTypeField();
  @XmlElement(name = "swimlaneType")
  private String swimlaneType = evalSwimlaneType();
  @XmlElement(name = "orphansAtTheTop")
  private boolean orphansAtTheTop = evalOrphansAtTheTop();
  // A new instance reports 0 here; nothing in this class treats 0 differently from any other
  // count.
  @XmlElement(name = "maxSwimlanes")
  private int maxSwimlanes = evalMaxSwimlanes();
  // Like maxSwimlanes, this starts at 0 and keeps that value unless the input sets it.
  @XmlElement(name = "maxTasksPerColumn")
  private int maxTasksPerColumn = evalMaxTasksPerColumn();

  public String getColumnsField() {
    return columnsField;
  }

  public String getVersionField() {
    return versionField;
  }

  public String getBacklog() {
    return backlog;
  }

  public String getComplexityField() {
    return complexityField;
  }

  public String getColorField() {
    return colorField;
  }

  public boolean getShowSwimlanes() {
    return showSwimlanes;
  }

  public String getTypeField() {
    return typeField;
  }

  public String getSwimlaneType() {
    return swimlaneType;
  }

  public boolean getOrphansAtTheTop() {
    return orphansAtTheTop;
  }

  public int getMaxSwimlanes() {
    return maxSwimlanes;
  }

  public int getMaxTasksPerColumn() {
    return maxTasksPerColumn;
  }

  // Every eval method returns a constant, so all instances start with the same defaults.
  private String evalColumnsField() {
    return "";
  }

  private String evalVersionField() {
    return "";
  }

  private String evalBacklog() {
    return "";
  }

  private String evalComplexityField() {
    return "";
  }

  private String evalColorField() {
    return "";
  }

  private boolean evalShowSwimlanes() {
    return true;
  }

  private String evalTypeField() {
    return "";
  }

  private String evalSwimlaneType() {
    return "";
  }

  private boolean evalOrphansAtTheTop() {
    return true;
  }

  private int evalMaxSwimlanes() {
    return 0;
  }

  private int evalMaxTasksPerColumn() {
    return 0;
  }

}
