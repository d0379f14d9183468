/*
 * Serves GET /user/{user}/tag: the "userByLogin" transformer turns the path login into a user
 * entity, two security checks run, and the user's sidebar tag folders are mapped one by one into
 * Tag objects.
 */
package jetbrains.charisma.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.smartui.watchFolder.TagsSidebarSettings;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;

/**
 * The tags a user sees: own ones, then those shared with a group of the user, each by name.
 */
@Path("/user/{user}/tag")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class UserUserTagResource implements RestResource
{
	@GET
	public List<Tag> get_Tags(@Transformer("userByLogin")
	@PathParam("user") Entity user)
	{
		// The logged-in check runs first, so a guest is refused before the profile rule is
		// weighed.
		IsLoggedInSecurityConstraint.check();
		CanReadProfileSecurityConstraint.check(user);
		List<Tag> result = new ArrayList<Tag>();
		// getFolders(true) supplies the tags, and their order is kept in the result.
		for (Entity tag : Sequence.fromIterable(new TagsSidebarSettings(user).getFolders(true)))
		{
			result.add(new Tag(tag));
		}
		return result;
	}
}
