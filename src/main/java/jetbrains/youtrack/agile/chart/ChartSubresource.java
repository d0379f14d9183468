/*
 * REST subresource for one sprint's charts. It routes /burndown and /cumulativeFlow to their data
 * subresources and serves the chart page itself on GET. The page is rendered through ChartTemplate
 * with a chart type chosen from the sprint and the request.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.youtrack.agile.chart.burndown.BurndownSubresource;
import jetbrains.youtrack.agile.chart.cumulativeFlow.CumulativeFlowSubresource;
import jetbrains.youtrack.agile.common.rest.CanReadIssuesSecurityConstraint;

@ResourceFilters(value = {TransactionalResourceFilter.class})
public class ChartSubresource implements RestResource {
  private final Entity sprint;

  // With this constructor, sprint stays null.
  public ChartSubresource() {
    sprint = null;
  }

  public ChartSubresource(Entity sprint) {
    this.sprint = sprint;
  }

  @Path("/burndown")
  public BurndownSubresource sub_Burndown() {
    // Both locators hand the same sprint to the data subresource; no security check runs here.
    return new BurndownSubresource(sprint);
  }

  @Path("/cumulativeFlow")
  public CumulativeFlowSubresource sub_CumulativeFlow() {
    return new CumulativeFlowSubresource(sprint);
  }

  @GET
  @Path("")
  public Response get(@QueryParam(value = "q") final String q, @QueryParam(value = "type") final String type) {
    // The login and issue-read checks run before anything is read from the sprint; the project
    // comes from the sprint's agile board.
    IsLoggedInSecurityConstraint.check();
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "project"));

    ChartType ctype;
    // A sprint without a version always gets the cumulative flow chart, whatever type was
    // requested.
    if(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(sprint, "version"), null)) {
      ctype = ChartType.cumulativeFlow;
    } else {
      try {
        // A missing or unknown type makes valueOf throw (valueOf(null) throws
        // NullPointerException), and the catch falls back to burndown.
        ctype = ChartType.valueOf(type);
      } catch (Exception e) {
        ctype = ChartType.burndown;
      }
    }
    return ChartTemplate.build(ChartTemplate.ChartBuilder.create().type(ctype).sprint(sprint).query(q)).render();
  }
}
