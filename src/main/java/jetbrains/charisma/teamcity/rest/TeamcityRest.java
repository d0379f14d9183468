package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.exodus.database.Entity;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * REST client of one CI server (a "TeamcityServer" entity, whose url is the server's root): lists
 * of changes, changes and users, read as XML under <url>/app/rest.
 */
public class TeamcityRest {
  private static final Client CLIENT = Client.create();
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmssZ");
  private final Entity server;
  private final WebResource rest;

  private TeamcityRest(Entity server) {
    this.server = server;
    this.rest = CLIENT.resource(PrimitiveAssociationSemantics.get(server, "url", String.class, null)).path("app/rest");
  }

  /**
   * A client of the server, once the server has answered.
   */
  public static TeamcityRest createAndCheck(Entity server) {
    TeamcityRest teamcityRest = new TeamcityRest(server);
    teamcityRest.rest.path("server/version").get(String.class);
    return teamcityRest;
  }

  /**
   * Milliseconds of a date as the server writes it, e.g. 20240131T235959+0100.
   */
  public static Long toDatetime(String date) {
    return DATE_FORMAT.parseMillis(date);
  }

  public Entity getTeamcityServer() {
    return server;
  }

  public Change getChange(long id) {
    return rest.path("changes/id:" + id).accept(MediaType.APPLICATION_XML_TYPE).get(Change.class);
  }

  public Change getChange(ChangeRef ref) {
    return getChange(ref.id.longValue());
  }

  /**
   * One page of the changes after the change sinceId (by the committer username and of the build
   * configuration buildTypeId, each unless null), starting at the offset-th of them. Pages go from
   * the oldest changes on, each page listing its changes newest first; past the last change the
   * page is empty.
   */
  public Changes getChangesSince(long sinceId, long offset, String username, String buildTypeId) {
    String locator = "sinceChange:(id:" + sinceId + "),start:" + offset;
    if (username != null) {
      locator += ",username:" + username;
    }
    if (buildTypeId != null) {
      locator += ",buildType:(id:" + buildTypeId + ")";
    }
    return rest.path("changes").queryParam("locator", locator).accept(MediaType.APPLICATION_XML_TYPE).get(Changes.class);
  }

  /**
   * The user, or null when the server has no such user.
   */
  public User getUser(UserRef ref) {
    try {
      return rest.path("users/id:" + ref.id).accept(MediaType.APPLICATION_XML_TYPE).get(User.class);
    } catch (UniformInterfaceException e) {
      if (e.getResponse().getStatus() == 404) {
        return null;
      }
      throw e;
    }
  }
}
