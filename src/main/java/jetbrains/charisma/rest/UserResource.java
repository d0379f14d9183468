/*
 * Serves REST endpoints under /user that return users and their saved queries as XML or JSON, plus
 * a login action; every resource method runs through TransactionalResourceFilter. Each method that
 * takes a user path segment has it turned into an entity by the "userByLogin" transformer. It then
 * checks IsLoggedInSecurityConstraint before CanReadProfileSecurityConstraint. Results are built
 * by the User and Query constructors.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/user")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class UserResource implements RestResource
{
	// JAX-RS prefers the literal path /current over the /{user} template, so this method handles
	// that request; it runs no security check and converts the current resident.
	@GET
	@Path("/current")
	public User get_Current()
	{
		return new User(CurrentUserResidence.getResident());
	}

	@GET
	@Path("/{user}")
	public User get_User(@Transformer("userByLogin")
	@PathParam("user") Entity user)
	{
		// The login check runs first, so an anonymous caller fails there before the profile-read
		// check sees user.
		IsLoggedInSecurityConstraint.check();
		CanReadProfileSecurityConstraint.check(user);
		return new User(user);
	}

	@GET
	@Path("/{user}/filter")
	public List<Query> get_UserFilter(@Transformer("userByLogin")
	@PathParam("user") Entity user)
	{
		IsLoggedInSecurityConstraint.check();
		CanReadProfileSecurityConstraint.check(user);
		// Maps each saved query entity of user to a Query in a new ArrayList; a user with none
		// gets an empty list.
		final List<Query> result = ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).select(new ISelector<Entity, Query>()
		{
			public Query select(Entity it)
			{
				return new Query(it);
			}
		}));
		return result;
	}

	@POST
	@Path("/login")
	public String post_Login(@QueryParam("login")
	String login, @QueryParam("password")
	String password)
	{
		// Both parameters go through ResponseUtil.isRequired before authorization is attempted.
		ResponseUtil.isRequired("login", login);
		ResponseUtil.isRequired("password", password);
		final Entity user = ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(login, password));
		// Only a non-null user from authorize is logged in through the securityNavigator bean,
		// with true as the second argument.
		if (login != null && !EntityOperations.equals(user, null)) {
			((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);

			return "<login>ok</login>";
		}
		// A null user from authorize ends here with a ForbiddenException carrying a fixed message.
		throw new ForbiddenException("Incorrect login or password.");
	}

	/**
	 * Read user profile by user (login).
	 */
	@GET
	@Path("/bylogin/{user}")
	public User get_ByloginUser(@Transformer("userByLogin")
	@PathParam("user") Entity user)
	{
		// Same checks and result as get_User, under the /bylogin/{user} path.
		IsLoggedInSecurityConstraint.check();
		CanReadProfileSecurityConstraint.check(user);
		return new User(user);
	}

	/**
	 * Read saved queries of the user.
	 */
	@GET
	@Path("/filters/{user}")
	public List<Query> get_FiltersUser(@Transformer("userByLogin")
	@PathParam("user") Entity user)
	{
		// Same steps as get_UserFilter, under the /filters/{user} path.
		IsLoggedInSecurityConstraint.check();
		CanReadProfileSecurityConstraint.check(user);
		final List<Query> result = ListSequence.fromListWithValues(new ArrayList<Query>(), Sequence.fromIterable(SavedQueryImpl.getSavedQueries(user)).select(new ISelector<Entity, Query>()
		{
			public Query select(Entity it)
			{
				return new Query(it);
			}
		}));
		return result;
	}

	// JAX-RS needs this public no-argument constructor to create the resource.
	public UserResource()
	{
	}
}
