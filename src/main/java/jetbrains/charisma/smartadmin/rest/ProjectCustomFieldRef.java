/*
 * Turns a project's custom field entity into a short reference that holds the field's name and the
 * admin URL of that field within its owning project.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A project's custom field by name, with its URL in the admin REST API.
 */
@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomFieldRef", propOrder = {"name", "url"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectCustomFieldRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public ProjectCustomFieldRef() {
  }

  public ProjectCustomFieldRef(Entity field) {
    // The name is read from the field's prototype, not from the project field itself.
    name = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
    // This uses the name read on the line above, so the two lines must keep this order; for
    // project "JT" and field "State" the path segments are admin, project, JT, customfield, State.
    url = RestAdminUrls.getProjectCustomFieldUrl(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "shortName", String.class, null), name).toString();
  }
}
