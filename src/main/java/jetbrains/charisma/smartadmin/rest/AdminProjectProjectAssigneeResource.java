/*
 * Reports who can be assigned issues in a project: the full AssigneeList, only the groups, or only
 * the individual users. Each handler first requires a logged-in user and READ_PROJECT on the named
 * project, then a read permission on users or groups that is not tied to a project. Only after
 * these checks does it resolve the project through getProject. Group and user entities come from
 * IssueAssigneeService and are wrapped as UserGroupRef and UserRef.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;

@Path("/admin/project/{project}/assignee")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminProjectProjectAssigneeResource implements RestResource {
  public AdminProjectProjectAssigneeResource() {
  }

  @GET
  @Path("")
  public AssigneeList get(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
    // Passing null instead of a project checks READ_USER without tying it to this project; the
    // group endpoint checks READ_USERGROUP the same way.
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);

    return new AssigneeList(getProject(project));
  }

  @GET
  @Path("/group")
  public List<UserGroupRef> get_Group(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USERGROUP.get(), null);

    // Each group entity from the service becomes a UserGroupRef, copied into a new list in the
    // order the service returns.
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(IssueAssigneeService.getAssigneeGroups(getProject(project)))
      .select(new ISelector<Entity, UserGroupRef>() {
        public UserGroupRef select(Entity it) {
          return new UserGroupRef(it);
        }
      }));
  }

  @GET
  @Path("/individual")
  public List<UserRef> get_Individual(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_USER.get(), null);

    return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable(IssueAssigneeService.getIndividualAssignees(getProject(project)))
      .select(new ISelector<Entity, UserRef>() {
        public UserRef select(Entity it) {
          return new UserRef(it);
        }
      }));
  }

  // shouldExist is always true here because every endpoint needs an existing project, looked up by
  // short name.
  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }
}
