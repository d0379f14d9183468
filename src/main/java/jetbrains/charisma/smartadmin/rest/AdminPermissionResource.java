/*
 * Lists every Permission entity as a read-only REST collection at /admin/permission, running
 * inside the transactional resource filter like the other admin resources.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

@Path("/admin/permission")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminPermissionResource implements RestResource {
  public AdminPermissionResource() {
  }

  @GET
  @Path("")
  public List<Permission> get() {
    // Each entity is wrapped in a Permission object and copied into a new ArrayList. Nothing is
    // sorted, so the order is whatever queryGetAll yields.
    return ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.fromIterable(QueryOperations.queryGetAll("Permission"))
      .select(new ISelector<Entity, Permission>() {
        public Permission select(Entity it) {
          return new Permission(it);
        }
      }));
  }
}
