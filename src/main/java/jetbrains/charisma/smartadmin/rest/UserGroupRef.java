/*
 * Turns a user group entity into a reference bean, a "userGroup" element that carries only the
 * group's name.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupRef", propOrder = {"name"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGroupRef {
  @XmlAttribute(name = "name")
  private String name;

  // JAXB and Jackson need this no-argument constructor to build instances when reading.
  public UserGroupRef() {
  }

  public UserGroupRef(Entity group) {
    name = PrimitiveAssociationSemantics.get(group, "name", String.class, null);
  }
}
