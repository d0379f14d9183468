/*
 * Manages a project's builds over REST. Reads require READ_PROJECT and writes require
 * UPDATE_PROJECT, both after a login check. Each handler resolves the project by short name
 * through getProject, then the build by name through getBuild. getBuild's shouldExist flag says
 * whether the name must be taken (read, update, delete) or free (create, rename). Creation is
 * delegated to IssueBuildService.createBuild, updates write assembleDate and name directly, and
 * getUrl builds the response location.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/project/{project}/build")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminProjectProjectBuildResource implements RestResource {
  public AdminProjectProjectBuildResource() {
  }

  @GET
  @Path("")
  public List<ProjectBuild> get(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
    // getProjectBuilds yields the project's build entities; each becomes a ProjectBuild, copied
    // into a new list in the order returned.
    return ListSequence.fromListWithValues(new ArrayList<ProjectBuild>(), Sequence.fromIterable(IssueBuildService.getProjectBuilds(getProject(project)))
      .select(new ISelector<Entity, ProjectBuild>() {
        public ProjectBuild select(Entity it) {
          return new ProjectBuild(it);
        }
      }));
  }

  @GET
  @Path("/{build}")
  public ProjectBuild get_Build(@PathParam("project") String project, @PathParam("build") String build) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT.get(), project);
    return new ProjectBuild(this.getBuild(getProject(project), build, true));
  }

  @PUT
  @Path("/{build}")
  public Response put_Build(@PathParam("project") String project, @PathParam("build") String build, @QueryParam("assembleDate") Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
    Entity p = getProject(project);
    // The result is discarded: with shouldExist false this only checks that the project has no
    // build of this name yet.
    getBuild(p, build, false);

    // assembleDate is a boxed Long passed on unchanged, so it is null when the parameter is
    // absent.
    IssueBuildService.createBuild(p, build, assembleDate);
    return ResponseUtil.created(getUrl(project, build));
  }

  @POST
  @Path("/{build}")
  public Response post_Build(@PathParam("project") String project, @PathParam("build") String build, @QueryParam("newName") String newName, @QueryParam("assembleDate") Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
    Entity p = getProject(project);
    Entity b = getBuild(p, build, true);
    // The date is written only when it is given and the entity is a Build instance. The cast is
    // needed because getBuild returns a plain Entity from a query typed as Field.
    if (assembleDate != null && DnqUtils._instanceOf(b, "Build")) {
      PrimitiveAssociationSemantics.set(DnqUtils.cast(b, "Build"), "assembleDate", assembleDate);
    }
    String oldName = PrimitiveAssociationSemantics.get(b, "name", String.class, null);
    // The rename happens only for a non-empty name that differs from the current one, after
    // checking that the name is free within the same project. For example, renaming build 1.0 to
    // 1.1 answers with the URL of 1.1, oldName 1.0 and newName 1.1.
    if (newName != null && newName.length() > 0 && notEqual(newName, oldName)) {
      getBuild(p, newName, false);
      PrimitiveAssociationSemantics.set(b, "name", newName, String.class);
    }

    return ResponseUtil.updated(getUrl(project, PrimitiveAssociationSemantics.get(b, "name", String.class, null)), oldName, newName);
  }

  @DELETE
  @Path("/{build}")
  public Response delete_Build(@PathParam("project") String project, @PathParam("build") String build) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
    return ResponseUtil.deleted(getBuild(getProject(project), build, true));
  }

  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }

  // First build of the project with the given name
  private Entity getBuild(Entity project, String name, boolean shouldExist) {
    // Filters the project's builds by the name property and takes the first match, so with
    // duplicate names only the first is used. When nothing matches, build is null and assertExist
    // judges that against shouldExist.
    Entity build = QueryOperations.getFirst(QueryOperations.query(IssueBuildService.getProjectBuilds(project), "Field", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Project build", build, name, shouldExist);
    return build;
  }

  private UrlUtil.Url getUrl(String projectShortName, String buildName) {
    // Builds the path admin/project/{projectShortName}/build/{buildName} with no query parameters.
    return UrlUtil.getRestPathUri("admin", "project", projectShortName, "build").addPathElements(buildName).addQueryParameters();
  }

  private static boolean notEqual(Object a, Object b) {
    // Callers pass a non-null newName, so this reduces to !newName.equals(oldName).
    return (a != null ? !a.equals(b) : a != b);
  }
}
