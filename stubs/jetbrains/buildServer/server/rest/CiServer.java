// Stand-in for the CI server (an outside server): on loopback, it answers the REST calls of the
// client jetbrains.charisma.teamcity.rest.TeamcityRest from the users and changes it holds, which
// tries add with POST and tests with addUser/addChange. Start: main, settings ci.stub.port (8111)
// and ci.stub.pageSize (100, changes per page of a list).
package jetbrains.buildServer.server.rest;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.User;
import jetbrains.buildServer.server.rest.data.UserRef;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.joda.time.format.DateTimeFormat;

public class CiServer {
  private final int pageSize;
  // in the order they were added, which is the order of their ids
  private final List<Change> changes = new ArrayList<Change>();
  private final Map<Long, List<String>> buildTypes = new HashMap<Long, List<String>>();
  private final Map<Long, User> users = new LinkedHashMap<Long, User>();
  private Server server;

  public CiServer(int pageSize) {
    this.pageSize = pageSize;
  }

  public static void main(String[] args) throws Exception {
    CiServer ci = new CiServer(Integer.getInteger("ci.stub.pageSize", 100));
    ci.start(Integer.getInteger("ci.stub.port", 8111));
    ci.server.join();
  }

  // Serves on the loopback port (0: any free one) and returns the port.
  public int start(int port) throws Exception {
    DefaultResourceConfig config = new DefaultResourceConfig();
    config.getSingletons().add(new Resource(this));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    server.setHandler(context);
    server.start();
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public void stop() throws Exception {
    server.stop();
  }

  public synchronized User addUser(String username, String email) {
    User user = new User();
    user.id = (long) users.size() + 1;
    user.username = username;
    user.email = email;
    users.put(user.id, user);
    return user;
  }

  // Stores the change under the next id, dated now unless dated, its committer the user of its
  // username unless it names one; buildTypeIds are the build configurations it belongs to.
  public synchronized Change addChange(Change change, List<String> buildTypeIds) {
    change.id = (long) changes.size() + 1;
    if (change.date == null) {
      change.date = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmssZ").print(System.currentTimeMillis());
    }
    if (change.user == null) {
      for (User user : users.values()) {
        if (user.username.equals(change.username)) {
          change.user = new UserRef();
          change.user.id = user.id;
          break;
        }
      }
    }
    changes.add(change);
    buildTypes.put(change.id, new ArrayList<String>(buildTypeIds));
    return change;
  }

  // The changes after sinceId, filtered, from the start-th on: the oldest page first, each page
  // listed newest first (the order the client pages in).
  synchronized Changes getChanges(long sinceId, int start, String username, String buildTypeId) {
    // Pages are counted from the oldest match and each page is then reversed, whereas the real
    // server sorts the whole list newest first, so its start=0 page holds the newest changes.
    List<ChangeRef> matching = new ArrayList<ChangeRef>();
    for (Change change : changes) {
      if (change.id > sinceId && (username == null || username.equals(change.username)) && (buildTypeId == null || buildTypes.get(change.id).contains(buildTypeId))) {
        matching.add(new ChangeRef(change.id));
      }
    }
    Changes page = new Changes();
    page.changes.addAll(matching.subList(Math.min(start, matching.size()), Math.min(start + pageSize, matching.size())));
    Collections.reverse(page.changes);
    return page;
  }

  synchronized Change getChange(long id) {
    return (id < 1 || id > changes.size() ? null : changes.get((int) id - 1));
  }

  synchronized User getUser(long id) {
    return users.get(id);
  }

  // "a:1,b:(c:2)" -> {a=1, b=(c:2)}
  static Map<String, String> parseLocator(String locator) {
    Map<String, String> dimensions = new HashMap<String, String>();
    int depth = 0;
    int from = 0;
    for (int i = 0; i <= locator.length(); i++) {
      char c = (i < locator.length() ? locator.charAt(i) : ',');
      depth += (c == '(' ? 1 : (c == ')' ? -1 : 0));
      if (c == ',' && depth == 0 && i > from) {
        String dimension = locator.substring(from, i);
        int colon = dimension.indexOf(':');
        dimensions.put(dimension.substring(0, colon), dimension.substring(colon + 1));
        from = i + 1;
      }
    }
    return dimensions;
  }

  // the id of "(id:X)", or null
  static String idOf(String value) {
    return (value == null ? null : parseLocator(value.substring(1, value.length() - 1)).get("id"));
  }

  /**
   * No credentials are checked, so every call is served, while the real server's REST API refuses
   * unauthenticated calls unless guest access is on.
   */
  @Path("/app/rest")
  public static class Resource {
    private final CiServer ci;

    public Resource(CiServer ci) {
      this.ci = ci;
    }

    /**
     * Always answers the fixed "1.0", while the real server reports its own version and build.
     */
    @GET
    @Path("server/version")
    @Produces(MediaType.TEXT_PLAIN)
    public String version() {
      return "1.0";
    }

    @GET
    @Path("changes")
    @Produces(MediaType.APPLICATION_XML)
    public Changes changes(@QueryParam("locator") String locator) {
      Map<String, String> dimensions = parseLocator(locator == null ? "" : locator);
      String since = idOf(dimensions.get("sinceChange"));
      // The count dimension is never read and the page size comes from the constructor, while the
      // real server takes it from the locator.
      String start = dimensions.get("start");
      return ci.getChanges((since == null ? 0 : Long.parseLong(since)), (start == null ? 0 : Integer.parseInt(start)), dimensions.get("username"), idOf(dimensions.get("buildType")));
    }

    @GET
    @Path("changes/id:{id}")
    @Produces(MediaType.APPLICATION_XML)
    public Change change(@PathParam("id") long id) {
      return found(ci.getChange(id));
    }

    @POST
    @Path("changes")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public Change addChange(Change change, @QueryParam("buildType") List<String> buildTypeIds) {
      return ci.addChange(change, buildTypeIds);
    }

    @GET
    @Path("users/id:{id}")
    @Produces(MediaType.APPLICATION_XML)
    public User user(@PathParam("id") long id) {
      return found(ci.getUser(id));
    }

    @POST
    @Path("users")
    @Consumes(MediaType.APPLICATION_XML)
    @Produces(MediaType.APPLICATION_XML)
    public User addUser(User user) {
      return ci.addUser(user.username, user.email);
    }

    private static <T> T found(T value) {
      if (value == null) {
        throw new WebApplicationException(404);
      }
      return value;
    }
  }
}
