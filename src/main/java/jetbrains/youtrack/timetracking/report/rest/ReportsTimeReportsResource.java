/*
 * Serves a logged-in-only REST GET that lists the custom field names a time report could group by.
 * It walks every Project entity and expands each into its sorted project custom fields. It keeps
 * only the fields the current user can read, maps each kept field to its prototype's name and
 * removes repeated names.
 */
package jetbrains.youtrack.timetracking.report.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/reports/timeReports")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class ReportsTimeReportsResource implements RestResource {
  public ReportsTimeReportsResource() {
  }

  @GET
  @Path("/possibleGroupByFields")
  public List<String> get_PossibleGroupByFields(@QueryParam("folderId") String folderId, @QueryParam("query") String query) {
    // Runs before any query so that a request with no logged-in user never reaches the project
    // scan.
    IsLoggedInSecurityConstraint.check();
    // translate flattens the results: each project yields zero or more fields, so a project with
    // no readable fields adds nothing to the list.
    return Sequence.fromIterable(QueryOperations.queryGetAll("Project")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(final Entity it) {
        return Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).getSortedFields(it)).where(new IWhereFilter<Entity>() {
          public boolean accept(final Entity f) {
            // The read check is made per field, so one project can contribute some of its fields
            // and not others.
            return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(f, "ProjectCustomField")).isReadAccessible(f);
          }
        });
      }
    }).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        // The name comes from the shared prototype rather than the per-project field, so two
        // projects that both expose a readable field on prototype "Priority" yield one "Priority"
        // entry after distinct.
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, null);
      }
    }).distinct().toListSequence();
  }
}
