/*
 * Collects, for one imported item, an id and the error messages met while parsing it; the item
 * counts as clean only while isEmpty is true, which is what ImportReport checks to decide whether
 * the import failed.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * What importing one item met: the item's id and the problems that kept it out.
 */
@XmlType(name = "ItemReport", propOrder = {"id", "error"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemReport {
  @XmlAttribute(name = "id")
  private String id;
  @XmlElement(name = "error")
  private List<String> error = new ArrayList<String>();

  public ItemReport() {
  }

  public ItemReport(String id) {
    this.id = id;
  }

  public void addError(String message) {
    error.add(message);
  }

  public boolean isEmpty() {
    return error.isEmpty();
  }
}
