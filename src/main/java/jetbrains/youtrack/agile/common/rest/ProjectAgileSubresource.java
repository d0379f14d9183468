/*
 * Serves one project's board from its short name and its board entity, which may be null. Every
 * method first requires a logged-in user. getCurrentSprint redirects to sprint/{version name},
 * which sub_Sprint resolves into a SprintSubresource. postDetailLevel stores a preference on the
 * user's agile profile. A missing board gets the not-configured page on the redirect path but a
 * 404 on the sprint path.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.sprint.notConfigured.AgileNotConfiguredTemplate;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import webr.framework.url.UrlUtil;

/**
 * The board of a project, at /agile/{projectShortName}: its sprints, and the user's detail level of
 * its cards. A project without a board gets the not-configured page.
 */
public class ProjectAgileSubresource {
  /**
   * Null when the project has no board; the two sprint methods test it before any use.
   */
  private final Entity agile;
  private final String projectShortName;

  public ProjectAgileSubresource(Entity agile, String projectShortName) {
    this.agile = agile;
    this.projectShortName = projectShortName;
  }

  /**
   * Redirects (307) to the sprint the user last visited or the one running now, with the query.
   */
  @GET
  @Path("sprint")
  public Response getCurrentSprint(@QueryParam("q") String q) {
    IsLoggedInSecurityConstraint.check();
    if (EntityOperations.equals(agile, null)) {
      return notConfigured(q);
    }
    // A null result is only possible when the board has neither a visited nor a current sprint,
    // and it is answered with 404 below.
    Entity sprint = SprintImpl.getCurrent(agile, CurrentUserResidence.getResident());
    if (EntityOperations.equals(sprint, null)) {
      throw new RESTNotFoundException("The board of " + projectShortName + " has no sprint.");
    }
    // The sprint is addressed by its version name, and q is carried along so the board keeps the
    // filter: with project ABC, version 1.0 and q "open", the target is
    // agile/ABC/sprint/1.0?q=open.
    UrlUtil.Url url = UrlUtil.getRestPathUri("agile", projectShortName, "sprint", ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)).addQueryParameters(new QueryParameter("q", q));
    return Response.status(Response.Status.TEMPORARY_REDIRECT).location(UrlUtilExt.toNoPrefixURI(url)).build();
  }

  @Path("sprint/{version}")
  public SprintSubresource sub_Sprint(@PathParam("version") String version, @QueryParam("q") String q) {
    IsLoggedInSecurityConstraint.check();
    if (EntityOperations.equals(agile, null)) {
      throw new RESTNotFoundException("The project " + projectShortName + " has no agile board.");
    }
    // May hand back a sprint entity that is not yet saved for the named version; null means the
    // name matches nothing on this board.
    Entity sprint = SprintImpl.findOrCreate(agile, version);
    if (EntityOperations.equals(sprint, null)) {
      throw new RESTNotFoundException("The board of " + projectShortName + " has no sprint " + version + ".");
    }
    if (EntityOperations.isNew(sprint)) {
      // stored at once: the user's profile, written in a session of its own, links to it
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    return new SprintSubresource(sprint);
  }

  /**
   * Sets the detail level of the cards for the current user.
   */
  @POST
  @Path("detailLevel")
  public Response postDetailLevel(@FormParam("level") int level) {
    IsLoggedInSecurityConstraint.check();
    // Rejected with 400 before anything is written, so the profile only ever holds a level in the
    // MINIMAL..DETAILED range.
    if (level < AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL || level > AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
      throw new BadRequestException("No detail level " + level + ".");
    }
    // Written on the current user's own profile, so boards seen by other users are not affected.
    PrimitiveAssociationSemantics.set(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "detailLevel", level, Integer.class);
    return Response.ok().build();
  }

  private Response notConfigured(String q) {
    // A missing board is only the not-configured case when the project itself exists; an unknown
    // short name is a 404 instead.
    Entity project = ProjectImpl.findProject(projectShortName);
    if (EntityOperations.equals(project, null)) {
      throw new RESTNotFoundException("There is no project " + projectShortName + ".");
    }
    // The query is handed to the page, so the user's filter survives until a board exists.
    return AgileNotConfiguredTemplate.build(AgileNotConfiguredTemplate.AgileNotConfiguredBuilder.create().project(project).query(q)).render();
  }
}
