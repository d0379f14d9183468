/*
 * Handles GET for a sprint's cumulative flow. It first checks that the user is logged in and can
 * read issues of the project of the sprint's board. It may then drop the cached data. Finally it
 * maps the Data state to a reply: READY gives 200 with the bean, ERROR gives 500 with an
 * ErrorBean.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ErrorBean;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.youtrack.agile.common.persistence.Data;
import jetbrains.youtrack.agile.common.rest.CanReadIssuesSecurityConstraint;

/**
 * The cumulative flow chart of a sprint: 204 while it is calculated, then the chart; refresh=true
 * calculates it anew.
 */
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class CumulativeFlowSubresource implements RestResource {
  private final Entity sprint;

  public CumulativeFlowSubresource(Entity sprint) {
    this.sprint = sprint;
  }

  @GET
  @Path(value = "")
  public Response get(@QueryParam(value = "refresh") boolean refresh) {
    IsLoggedInSecurityConstraint.check();
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"));
    // Resetting before get makes get create a new CumulativeFlowData and start its calculation
    // afresh.
    if (refresh) {
      CumulativeFlowData.reset(sprint);
    }
    CumulativeFlowData data = CumulativeFlowData.get(sprint);
    if (data._state() == Data.State.READY) {
      return Response.ok(new CumulativeFlowBean(data.getData(), data.getLastUpdate())).build();
    }
    if (data._state() == Data.State.ERROR) {
      return Response.serverError().entity(new ErrorBean(data.getException(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())).build();
    }
    // Any other state means the calculation is still running; the client asks again later.
    return Response.status(Response.Status.NO_CONTENT).build();
  }
}
