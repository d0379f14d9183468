package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A project's custom field: its name and type, the text shown for no value, whether it may be
 * empty, and the bundle it takes its values from (left out when it has none).
 */
@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomField", propOrder = {"name", "type", "emptyText", "canBeEmpty", "bundle"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectCustomField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "emptyText")
  private String emptyText;
  @XmlAttribute(name = "canBeEmpty")
  private boolean canBeEmpty;
  @XmlAttribute(name = "bundle")
  private String bundle;

  public ProjectCustomField() {
  }

  public ProjectCustomField(Entity field) {
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    name = PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
    type = PrimitiveAssociationSemantics.get(prototype, "fieldType", String.class, null);
    emptyText = PrimitiveAssociationSemantics.get(field, "nullValueText", String.class, null);
    canBeEmpty = PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, true);
    bundle = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null);
  }
}
