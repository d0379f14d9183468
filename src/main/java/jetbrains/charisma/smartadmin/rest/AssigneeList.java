/*
 * The REST form of a project's assignee settings: the Entity constructor fills the groups and
 * individuals lists from IssueAssigneeService, wrapping each entity in a UserGroupRef or UserRef,
 * and JAXB writes each list inside its own wrapper element.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Who may be assigned the project's issues: the groups and the users named one by one.
 */
@XmlRootElement(name = "assigneeList")
@XmlType(name = "AssigneeList", propOrder = {"groups", "individuals"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssigneeList {
  // The lists start empty, so a project without an assignee field still serializes, with two empty
  // wrappers.
  @XmlElementWrapper(name = "groups")
  @XmlElement(name = "userGroup")
  private List<UserGroupRef> groups = new ArrayList<UserGroupRef>();
  @XmlElementWrapper(name = "individuals")
  @XmlElement(name = "user")
  private List<UserRef> individuals = new ArrayList<UserRef>();

  public AssigneeList() {
  }

  // Groups are filled before individuals, the same order propOrder gives the output.
  public AssigneeList(Entity project) {
    for (Entity group : IssueAssigneeService.getAssigneeGroups(project)) {
      groups.add(new UserGroupRef(group));
    }
    for (Entity user : IssueAssigneeService.getIndividualAssignees(project)) {
      individuals.add(new UserRef(user));
    }
  }
}
