/*
 * Administers issue link types over REST: list, read, create, update and delete, each gated by
 * IsRootSecurityConstraint.check() before any lookup. Every handler resolves the type by name
 * through find, which pairs IssueLinkPrototypeImpl.find with ResponseUtil.assertExist, so one call
 * both looks up the entity and checks whether it is expected to exist. Reads wrap entities in
 * IssueLinkPrototype objects. Writes set the persistent properties directly, with outwardName and
 * inwardName stored as sourceToTarget and targetToSource.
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

import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

@Path("/admin/issueLinkType")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminIssueLinkTypeResource implements RestResource {
  public AdminIssueLinkTypeResource() {
  }

  @GET
  @Path("")
  public List<IssueLinkPrototype> get() {
    IsRootSecurityConstraint.check();
    // Queries every IssueLinkPrototype entity sorted by its name property, wraps each one in an
    // IssueLinkPrototype and copies the results into a new ArrayList.
    return ListSequence.fromListWithValues(new ArrayList<IssueLinkPrototype>(), Sequence.fromIterable(QueryOperations.query(QueryOperations.queryGetAll("IssueLinkPrototype"), "IssueLinkPrototype", new SortByProperty(null, "name", true)))
      .select(new ISelector<Entity, IssueLinkPrototype>() {
        public IssueLinkPrototype select(Entity it) {
          return new IssueLinkPrototype(it);
        }
      }));
  }

  @GET
  @Path("/{name}")
  public IssueLinkPrototype get_Name(@PathParam("name") String name) {
    IsRootSecurityConstraint.check();
    return new IssueLinkPrototype(this.find(name, true));
  }

  @PUT
  @Path("/{name}")
  public Response put_Name(@PathParam("name") String name, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") boolean directed, @QueryParam("aggregation") Boolean aggregation) {
    IsRootSecurityConstraint.check();
    // The result is discarded: with shouldExist false this call only checks that no link type
    // already uses this name.
    find(name, false);
    // Validation comes before the constructor, so any rejection it raises happens before an entity
    // exists. inwardName is required only for directed types, so for an undirected one null may be
    // stored in targetToSource.
    ResponseUtil.isRequired("outwardName", outwardName);
    if (directed) {
      ResponseUtil.isRequired("inwardName", inwardName);
    }

    if (aggregation == null) {
      aggregation = false;
    }

    Entity result = IssueLinkPrototypeImpl.constructor();
    PrimitiveAssociationSemantics.set(result, "name", name, String.class);
    PrimitiveAssociationSemantics.set(result, "sourceToTarget", outwardName, String.class);
    PrimitiveAssociationSemantics.set(result, "targetToSource", inwardName, String.class);
    PrimitiveAssociationSemantics.set(result, "directed", directed, Boolean.class);
    PrimitiveAssociationSemantics.set(result, "aggregation", aggregation, Boolean.class);

    return ResponseUtil.created(RestAdminUrls.getIssueLinkType(name));
  }

  @POST
  @Path("/{name}")
  public Response post_Name(@PathParam("name") String name, @QueryParam("newName") String newName, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") Boolean directed, @QueryParam("aggregation") Boolean aggregation) {
    IsRootSecurityConstraint.check();
    Entity issueLinkPrototype = find(name, true);
    // A null flag means the parameter was not sent, so it is left unchanged. Names are likewise
    // skipped when absent or empty, which lets a POST change any subset of properties.
    if (directed != null) {
      PrimitiveAssociationSemantics.set(issueLinkPrototype, "directed", directed, Boolean.class);
    }
    if (aggregation != null) {
      PrimitiveAssociationSemantics.set(issueLinkPrototype, "aggregation", aggregation, Boolean.class);
    }
    if (outwardName != null && outwardName.length() > 0) {
      PrimitiveAssociationSemantics.set(issueLinkPrototype, "sourceToTarget", outwardName, String.class);
    }
    if (inwardName != null && inwardName.length() > 0) {
      PrimitiveAssociationSemantics.set(issueLinkPrototype, "targetToSource", inwardName, String.class);
    }
    String oldName = PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null);
    // The rename happens only when newName is non-empty and differs from the stored name, and
    // find(newName, false) first checks that the target name is free. For example, POST
    // .../Duplicate?newName=Duplicate skips both steps.
    if (newName != null && newName.length() > 0 && notEqual(newName, oldName)) {
      find(newName, false);
      PrimitiveAssociationSemantics.set(issueLinkPrototype, "name", newName, String.class);
    }
    // The URL is built from the name read back after any rename, and the response receives both
    // the old name and the requested one.
    return ResponseUtil.updated(RestAdminUrls.getIssueLinkType(PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null)), oldName, newName);
  }

  @DELETE
  @Path("/{name}")
  public Response delete_Name(@PathParam("name") String name) {
    IsRootSecurityConstraint.check();
    // With shouldExist true, find checks that the type exists, and the entity is then handed to
    // ResponseUtil.deleted to build the response.
    return ResponseUtil.deleted(find(name, true));
  }

  // Shared lookup: shouldExist is true for handlers that need the type, and false for create and
  // rename, which need the name to be free.
  private Entity find(String name, boolean shouldExist) {
    Entity issueLinkPrototype = IssueLinkPrototypeImpl.find(name);
    ResponseUtil.assertExist("Issue link type", issueLinkPrototype, name, shouldExist);
    return issueLinkPrototype;
  }

  // Null-safe inequality: notEqual("a", "b") and notEqual("a", null) are true, while
  // notEqual(null, null) is false.
  private static boolean notEqual(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}
