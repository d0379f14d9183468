package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns prototypes of one field type into prototypes of another; offered in the prototype wizard
 * under the name of the type it converts to.
 */
public class CustomFieldConverter {
  private static Log log = LogFactory.getLog(CustomFieldConverter.class);

  private CustomFieldType from;
  private CustomFieldType to;

  public CustomFieldConverter() {
  }

  /**
   * Records the conversion; subclasses do it.
   */
  public void convert(Entity prototype) {
    log.info("Converting custom field " + PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + " from " + from.getName() + " to " + to.getName());
  }

  public CustomFieldType getFrom() {
    return from;
  }

  public void setFrom(CustomFieldType from) {
    this.from = from;
  }

  public CustomFieldType getTo() {
    return to;
  }

  public void setTo(CustomFieldType to) {
    this.to = to;
  }

  public String getPresentation() {
    return to.getName();
  }
}
