/*
 * Manages the custom fields a project carries and their per-project settings. A project field
 * links a project to a global CustomFieldPrototype: getPrototype finds the prototype by name, and
 * getField finds the project's field by its prototype's name. Listing needs only a login and hides
 * unreadable fields. Reading one field checks read permission on that field, while create, update
 * and delete need UPDATE_PROJECT. Create and update set nullValueText from emptyFieldText and pass
 * the whole query string to setAdditionalParameters.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project/{project}/customfield")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminProjectProjectCustomfieldResource implements RestResource {
  public AdminProjectProjectCustomfieldResource() {
  }

  @GET
  @Path("")
  public List<ProjectCustomFieldRef> get(@PathParam("project") String project) {
    IsLoggedInSecurityConstraint.check();

    // getSortedFields is called on the project's persistent class instance with the project entity
    // as its argument. Because getProject runs twice here, the project is looked up twice.
    return ListSequence.fromListWithValues(new ArrayList<ProjectCustomFieldRef>(), Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(getProject(project), "Project")).getSortedFields(getProject(project)))
      .where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Only fields whose isReadAccessible returns true are kept, so a caller gets a shorter
          // list rather than an error for fields they may not read.
          return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).isReadAccessible(it);
        }
      })
      .select(new ISelector<Entity, ProjectCustomFieldRef>() {
        public ProjectCustomFieldRef select(Entity it) {
          return new ProjectCustomFieldRef(it);
        }
      }));
  }

  @GET
  @Path("/{customFieldName}")
  public ProjectCustomField get_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireReadPermissionToProjectFieldSecurityConstraint.check(project, customFieldName);

    return new ProjectCustomField(this.getField(getProject(project), customFieldName, true));
  }

  @PUT
  @Path("/{customFieldName}")
  public Response put_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName, @QueryParam("emptyFieldText") String emptyFieldText, @Context UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
    Entity p = getProject(project);
    // The result is discarded: with shouldExist false this checks that the project does not yet
    // carry a field with this prototype name.
    getField(p, customFieldName, false);
    Entity prototype = getPrototype(customFieldName);
    // The prototype's type creates the project field through getProjectCustomField, so the kind of
    // entity made depends on that type, not on this resource.
    Entity projectField = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(p, prototype);
    // emptyFieldText is applied only when it is sent. The full query string, emptyFieldText
    // included, is then reduced to single values by RestEntities.getSingleValuedMap and handed to
    // setAdditionalParameters.
    if (emptyFieldText != null) {
      PrimitiveAssociationSemantics.set(projectField, "nullValueText", emptyFieldText, String.class);
    }
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).setAdditionalParameters(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), projectField);
    return ResponseUtil.created(RestAdminUrls.getProjectCustomFieldUrl(project, customFieldName));
  }

  @POST
  @Path("/{customFieldName}")
  public Response post_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName, @QueryParam("emptyFieldText") String emptyFieldText, @Context UriInfo uriInfo) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
    Entity field = getField(getProject(project), customFieldName, true);
    if (emptyFieldText != null) {
      PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
    }
    ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setAdditionalParameters(RestEntities.getSingleValuedMap(uriInfo.getQueryParameters()), field);
    // This handler cannot rename, so the same name is passed as both the old and the new name.
    return ResponseUtil.updated(RestAdminUrls.getProjectCustomFieldUrl(project, customFieldName), customFieldName, customFieldName);
  }

  @DELETE
  @Path("/{customFieldName}")
  public Response delete_CustomFieldName(@PathParam("project") String project, @PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT.get(), project);
    Entity field = getField(getProject(project), customFieldName, true);
    // A field that still holds values in any issue is not deleted. The request answers 412
    // Precondition Failed, and the message is carried in the ETag header set by tag(), not in a
    // body.
    if (QueryOperations.getSize((((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getIssuesWithValues(field))) > 0) {
      return Response.status(Response.Status.PRECONDITION_FAILED).tag("Custom field has usages. Can't delete it").build();
    }
    return ResponseUtil.deleted(field);
  }

  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }

  private Entity getPrototype(String name) {
    // Unlike getField, this always demands existence, so a field can only be added for an existing
    // prototype.
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(name);
    ResponseUtil.assertExist("Custom field", prototype, name, true);
    return prototype;
  }

  private Entity getField(Entity project, String name, boolean shouldExist) {
    // Walks the project's fields links, keeps ProjectCustomField entities whose prototype link
    // points to a CustomFieldPrototype with this name, and takes the first. The result is null
    // when nothing matches, and assertExist then judges it against shouldExist.
    Entity field = QueryOperations.getFirst((QueryOperations.query((AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", name), "CustomFieldPrototype"))));
    ResponseUtil.assertExist("Project custom field", field, name, shouldExist);
    return field;
  }
}
