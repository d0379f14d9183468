package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The answer of an import call: a report per item, or a general error when nothing could be
 * parsed. It has failed when there is an error anywhere.
 */
@XmlRootElement(name = "importReport")
@XmlType(name = "ImportReport", propOrder = {"item", "error"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportReport {
  @XmlElement(name = "item")
  private List<ItemReport> item = new ArrayList<ItemReport>();
  @XmlElement(name = "error")
  private String error;

  public ImportReport() {
  }

  public void add(ItemReport itemReport) {
    item.add(itemReport);
  }

  public void setGeneralError(String error) {
    this.error = error;
  }

  public boolean isFailed() {
    if (error != null) {
      return true;
    }
    for (ItemReport itemReport : item) {
      if (!(itemReport.isEmpty())) {
        return true;
      }
    }
    return false;
  }
}
