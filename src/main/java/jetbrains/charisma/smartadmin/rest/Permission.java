/*
 * Turns a permission entity into a bean that is written as a "permission" element, with its name
 * and title as attributes, in XML or JSON; unknown JSON properties are skipped when one is read
 * back.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "permission")
@XmlType(name = "Permission", propOrder = {"name", "title"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Permission {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "title")
  private String title;

  // JAXB and Jackson need this no-argument constructor to build instances when reading.
  public Permission() {
  }

  public Permission(Entity permission) {
    name = PrimitiveAssociationSemantics.get(permission, "name", String.class, null);
    title = PrimitiveAssociationSemantics.get(permission, "title", String.class, null);
  }
}
