/*
 * Serves GET /gitHub/checkCommit inside a transactional filter, and redirects a user from an issue
 * and a commit hash to that commit on GitHub. It reads the issue's project, then asks GitHub about
 * each repo linked to that project in turn. The first repo that has the commit gets a 302 redirect
 * to its commit page. If none do, it answers 303 to the "CommitNotFound" page with issueId and sha
 * passed on as query parameters.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.container.ResourceFilters;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import webr.framework.url.UrlUtil;

@Path("/gitHub")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class GitHubResource implements RestResource {

  @GET
  @Path("/checkCommit")
  public Response get_CheckCommit(@QueryParam("issueId") final String issueId, @QueryParam("sha") final String sha) {
    Entity issue = IssueImpl.fromId(issueId);
    // Only repos attached to the issue's own project are searched.
    Iterable<Entity> repos = QueryOperations.query(null, "GithubRepo", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")));
    for (Entity repo : Sequence.fromIterable(repos)) {
      // Each check is a separate call to GitHub; repos after the first hit are never queried.
      boolean commitThere = GitHubRest.getInstance().isCommitThere(repo, sha);
      if (commitThere) {
        return Response.status(ClientResponse.Status.FOUND).location(URI.create(((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getUrlString(sha, repo))).build();
      }
    }
    // Both parameters are converted with the "typeConvertManager" bean so the not-found page gets
    // the same issueId and sha.
    return Response.status(ClientResponse.Status.SEE_OTHER).header("Location", UrlUtil.getHtmlTemplateUri("CommitNotFound", "", new QueryParameter("issueId", issueId, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("sha", sha, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))).build();
  }
}
