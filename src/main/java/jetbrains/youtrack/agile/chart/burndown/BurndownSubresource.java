/*
 * Serves a sprint's burndown chart over REST inside a transaction. get first checks that the
 * caller is logged in and may read issues of the sprint's agile project. It then looks up the
 * sprint's Burndown, resets it if asked to, and maps the calculation state to a response. READY
 * yields the BurndownBean, NEW or CALCULATING yields 204 No Content, and any other state yields a
 * 500 that carries the stored exception.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.Data;
import jetbrains.youtrack.agile.common.rest.CanReadIssuesSecurityConstraint;

@ResourceFilters(value = {TransactionalResourceFilter.class})
public class BurndownSubresource implements RestResource {
  private final Entity sprint;

  // Leaves sprint null, so get needs an instance built with the sprint constructor.
  public BurndownSubresource() {
    sprint = null;
  }

  public BurndownSubresource(final Entity sprint) {
    this.sprint = sprint;
  }

  @GET
  @Path(value = "")
  public Response get(final @QueryParam(value = "refresh") boolean refresh) {
    IsLoggedInSecurityConstraint.check();
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"));

    final Entity burndown = BurndownImpl.get(sprint);
    // With refresh=true the burndown is reset before its data is read, so the getData call below
    // sees the reset state.
    if (refresh) {
      ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).reset(burndown);
    }
    final BurndownData burndownData = ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).getData(burndown);
    Response resp;
    Data data = burndownData;
    if (data._state() != Data.State.NEW && data._state() != Data.State.CALCULATING) {
      if (data._state() == Data.State.READY) {
        // The y-axis type comes from the agile's estimation field. lastUpdate is read as a Long
        // that is null when the property is unset.
        resp = Response.ok(new BurndownBean(burndownData.getData(), (Long)PrimitiveAssociationSemantics.get(burndown, "lastUpdate", /*default Long*/null), BurndownImpl.getEstimationFieldTypeBean(AssociationSemantics.getToOne(sprint, "agile")))).build();
      } else {
        resp = Response.serverError().entity(new ErrorBean(burndownData.getException(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())).build();
      }
    } else {
      resp = Response.status(Response.Status.NO_CONTENT).build();
    }
    return resp;
  }
}
