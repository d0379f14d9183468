/*
 * Serves the /agile REST root inside a transactional resource filter and produces UTF-8 XML or
 * JSON. A path segment after /agile goes to a ProjectAgileSubresource built from that project's
 * agile. A GET on the root either redirects the logged-in user to their default project's sprint
 * view or renders a not-configured page. A POST stores that the user dismissed the suggestion to
 * create swimlanes.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.UserExt;
import jetbrains.youtrack.agile.sprint.notConfigured.AgileNotConfiguredTemplate;

import webr.framework.url.UrlUtil;

@Path("/agile")
@Produces({
  MediaType.APPLICATION_XML + ";charset=UTF-8",
  MediaType.APPLICATION_JSON + ";charset=UTF-8"
})
@ResourceFilters({
  TransactionalResourceFilter.class
})
public class AgileResource implements RestResource {


  // The agile is looked up before the subresource handles the rest of the path, and the raw short
  // name is passed along with it.
  @Path("/{projectShortName}")
  public ProjectAgileSubresource sub_ProjectShortName(@PathParam("projectShortName") String projectShortName) {
    return new ProjectAgileSubresource(AgileImpl.getAgile(projectShortName), projectShortName);
  }


  @Path("")
  @GET
  public Response get(@QueryParam("q") String q) {
    // Login is checked before any data of the current user is read.
    IsLoggedInSecurityConstraint.check();
    final Entity defaultAgileProject = UserExt.getDefaultAgileProject(CurrentUserResidence.getResident());
    if (!EntityOperations.equals(defaultAgileProject, null)) {
      // Builds agile/<shortName>/sprint and carries the caller's q over, so q=foo for a default
      // project PRJ leads to agile/PRJ/sprint?q=foo.
      UrlUtil.Url url = UrlUtil.getRestPathUri("agile").addPathElements(PrimitiveAssociationSemantics.get(defaultAgileProject, "shortName", String.class, null)).addPathElements("sprint").addPathElements().addQueryParameters(new QueryParameter("q", q));
      // A 307 temporary redirect is used, so by HTTP rules the client repeats the same method at
      // the new location and does not treat the move as permanent.
      return Response.status(Response.Status.TEMPORARY_REDIRECT).location(UrlUtilExt.toNoPrefixURI(url)).build();
    } else {
      // With no default agile project, the response is the rendered not-configured template
      // instead of a redirect.
      return AgileNotConfiguredTemplate.build(AgileNotConfiguredTemplate.AgileNotConfiguredBuilder.create()).render();
    }
  }


  @Path("/hideCreateSwimlaneMessage")
  @POST
  public Response post_HideCreateSwimlaneMessage() {
    IsLoggedInSecurityConstraint.check();
    // Sets the flag to true on the current user's agile profile; this endpoint takes no body and
    // has no way to clear it.
    PrimitiveAssociationSemantics.set(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "hideCreateSwimlaneSuggest", true, Boolean.class);
    // The intermediate commit stores the flag within the current transaction before the empty 200
    // OK is returned.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }


}
