/*
 * Turns a build entity into a bean written as a "build" element, in XML or JSON, with the build's
 * name and assemble date as attributes.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A build of a project; the assemble date in milliseconds, left out when unknown.
 */
@XmlRootElement(name = "build")
@XmlType(name = "ProjectBuild", propOrder = {"name", "assembleDate"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectBuild {
  @XmlAttribute(name = "name")
  private String name;
  // The type is a boxed Long rather than long so the value can be null, and JAXB writes no
  // attribute for a null field.
  @XmlAttribute(name = "assembleDate")
  private Long assembleDate;

  // JAXB and Jackson need this no-argument constructor to build instances when reading.
  public ProjectBuild() {
  }

  public ProjectBuild(Entity build) {
    name = PrimitiveAssociationSemantics.get(build, "name", String.class, null);
    assembleDate = PrimitiveAssociationSemantics.<Long>get(build, "assembleDate", null);
  }
}
