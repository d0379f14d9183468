/*
 * Serves a paged XML or JSON export of one project's issues, and of the issue links across every
 * issue, in one transaction per request. Each handler runs the security check first, then builds a
 * lazy query, skips `after` items when that is positive, and takes a count capped by the
 * applicationMetaData maxExportItems setting. getMaxElementsToImport and the inline expression in
 * the issues handler compute that same cap. Results are wrapped in the Issue and LinksList beans,
 * which convert each item.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;

@Path("/export")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class ExportResource implements RestResource {
  public ExportResource() {
  }

  @GET
  @Path("/{project}/issues")
  @Produces({"application/xml"})
  public List<Issue> get_ProjectIssues(@Transformer("projectById") @PathParam("project") Entity project, @QueryParam("after") Integer after, @QueryParam("max") Integer max) {
    IsRootSecurityConstraint.check();
    // Drafts are removed before paging, so after and max count only non-draft issues.
    Iterable<Entity> result = IssueImpl.removeDrafts(AssociationSemantics.getToMany(project, "issues"));
    // An after of null, zero or below zero means the export starts from the first issue.
    if (after != null && after > 0) {
      result = QueryOperations.skip(result, after);
    }
    // No max gives 10; otherwise max is raised to at least 1, then held to at most maxExportItems.
    // For example, max=0 gives 1, and max=500 with maxExportItems=100 gives 100.
    result = QueryOperations.take(result, max = Math.min(max == null ? 10 : Math.max(1, max), PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null)));
    return (ListSequence.fromListWithValues(new ArrayList<Issue>(), Sequence.fromIterable(result).select(new ISelector<Entity, Issue>() {
      public Issue select(Entity it) {
        return new Issue(it);
      }
    })));
  }

  @GET
  @Path("/links")
  public LinksList get_Links(@QueryParam("after") Integer after, @QueryParam("max") Integer max) {
    IsRootSecurityConstraint.check();
    // Links are gathered from all issues in the store, not from one project, so this endpoint
    // takes no project.
    Iterable<LinkSourceTarget> result = IssueLinkPrototypeUtil.selectLinks(QueryOperations.queryGetAll("Issue"));
    if (after != null && after > 0) {
      result = Sequence.fromIterable(result).skip(after);
    }
    return new LinksList(Sequence.fromIterable(result).take(this.getMaxElementsToImport(max)));
  }

  // This is the same rule as the issues handler: null gives 10, values below 1 become 1, and the
  // result never exceeds maxExportItems.
  private int getMaxElementsToImport(Integer max) {
    return Math.min(max == null ? 10 : Math.max(1, max), PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null));
  }
}
