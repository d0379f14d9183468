// Stand-in for the repository-hosting service (an outside server): on loopback, it answers under
// /api/v3 the calls that the client library org.eclipse.egit.github.core makes for
// jetbrains.youtrack.integration.github.rest.GitHubRest (an owner's repositories, a repository,
// its service hooks: list, create, edit, delete, and a commit), for accounts given by basic auth,
// from the accounts, repositories and commits that tries add under /stub and tests with
// addAccount/addRepository/addCommit. Start: main, setting github.stub.port (8112).
package repohost;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.core.util.Base64;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.eclipse.egit.github.core.Commit;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.RepositoryHook;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GsonUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class RepoHostServer {
  private final Map<String, String> passwords = new HashMap<String, String>();
  // by "owner/name", in the order they were added
  private final Map<String, Repo> repos = new LinkedHashMap<String, Repo>();
  private long lastHookId;
  private Server server;

  private static class Repo {
    private final Repository repository;
    private final Map<String, RepositoryCommit> commits = new HashMap<String, RepositoryCommit>();
    private final Map<Long, RepositoryHook> hooks = new LinkedHashMap<Long, RepositoryHook>();

    private Repo(Repository repository) {
      this.repository = repository;
    }
  }

  public static void main(String[] args) throws Exception {
    RepoHostServer host = new RepoHostServer();
    host.start(Integer.getInteger("github.stub.port", 8112));
    host.server.join();
  }

  // Serves on the loopback port (0: any free one) and returns the port.
  public int start(int port) throws Exception {
    DefaultResourceConfig config = new DefaultResourceConfig();
    config.getSingletons().add(new Api(this));
    config.getSingletons().add(new Data(this));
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

  public synchronized void addAccount(String login, String password) {
    passwords.put(login, password);
  }

  public synchronized void addRepository(String owner, String name) {
    repos.put(owner + "/" + name, new Repo(new Repository().setOwner(new User().setLogin(owner)).setName(name).setId(repos.size() + 1)));
  }

  public synchronized void addCommit(String owner, String name, String sha, String message) {
    repo(owner, name).commits.put(sha, new RepositoryCommit().setSha(sha).setCommit(new Commit().setSha(sha).setMessage(message)));
  }

  // The service hooks of the repository, as they are now.
  public synchronized List<RepositoryHook> getHooks(String owner, String name) {
    List<RepositoryHook> copies = new ArrayList<RepositoryHook>();
    for (RepositoryHook hook : repo(owner, name).hooks.values()) {
      copies.add(GsonUtils.fromJson(GsonUtils.toJson(hook), RepositoryHook.class));
    }
    return copies;
  }

  // The login of the account whose basic-auth credentials the header carries.
  synchronized String authenticate(String authorization) {
    // Only basic auth with a login and password is accepted here, and every API call below
    // requires it. GitHub also takes tokens and answers public reads such as an owner's
    // repositories without any credentials.
    if (authorization != null && authorization.startsWith("Basic ")) {
      String[] credentials = new String(Base64.decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
      if (credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0]))) {
        return credentials[0];
      }
    }
    throw error(401, "Bad credentials");
  }

  synchronized List<Repository> getRepositories(String owner) {
    List<Repository> result = new ArrayList<Repository>();
    // The whole list is returned in one response with no paging, and query parameters are ignored.
    // An unknown owner gets an empty list here, while GitHub pages its results and answers 404 for
    // a user who does not exist.
    for (Repo repo : repos.values()) {
      if (repo.repository.getOwner().getLogin().equals(owner)) {
        result.add(repo.repository);
      }
    }
    return result;
  }

  synchronized Repo repo(String owner, String name) {
    Repo repo = repos.get(owner + "/" + name);
    if (repo == null) {
      throw error(404, "Not Found");
    }
    return repo;
  }

  synchronized RepositoryHook saveHook(Repo repo, long id, RepositoryHook hook) {
    if (id == 0) {
      id = ++lastHookId;
    } else if (!(repo.hooks.containsKey(id))) {
      throw error(404, "Not Found");
    }
    hook.setId(id);
    // The posted hook is stored as sent, with only its id set. On an edit it wholly replaces the
    // stored hook, whereas GitHub keeps the fields an edit leaves out and adds its own fields,
    // such as timestamps and URLs.
    repo.hooks.put(id, hook);
    return hook;
  }

  synchronized void deleteHook(Repo repo, long id) {
    if (repo.hooks.remove(id) == null) {
      throw error(404, "Not Found");
    }
  }

  synchronized RepositoryCommit getCommit(Repo repo, String sha) {
    // Only an exact full sha that was added through addCommit is found, and the result carries
    // just the sha and message. GitHub also resolves abbreviated shas and branch names, and
    // returns authors, files and stats.
    RepositoryCommit commit = repo.commits.get(sha);
    if (commit == null) {
      throw error(404, "Not Found");
    }
    return commit;
  }

  static WebApplicationException error(int status, String message) {
    return new WebApplicationException(Response.status(status).type(MediaType.APPLICATION_JSON).entity(GsonUtils.toJson(Collections.singletonMap("message", message))).build());
  }

  // The hosting service's API, as the client library calls it on a host of its own.
  @Path("/api/v3")
  @Produces({"application/vnd.github.beta+json", MediaType.APPLICATION_JSON})
  public static class Api {
    private final RepoHostServer host;

    public Api(RepoHostServer host) {
      this.host = host;
    }

    @GET
    @Path("users/{owner}/repos")
    public String repositories(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner) {
      // Any registered account may read or change any repository's hooks, since no ownership or
      // permission is checked. GitHub requires admin rights on the repository and answers 404
      // otherwise.
      host.authenticate(authorization);
      return GsonUtils.toJson(host.getRepositories(owner));
    }

    @GET
    @Path("repos/{owner}/{name}")
    public String repository(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner, @PathParam("name") String name) {
      host.authenticate(authorization);
      return GsonUtils.toJson(host.repo(owner, name).repository);
    }

    @GET
    @Path("repos/{owner}/{name}/hooks")
    public String hooks(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner, @PathParam("name") String name) {
      host.authenticate(authorization);
      return GsonUtils.toJson(host.getHooks(owner, name));
    }

    @POST
    @Path("repos/{owner}/{name}/hooks")
    public Response createHook(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner, @PathParam("name") String name, String hook) {
      host.authenticate(authorization);
      return Response.status(201).entity(GsonUtils.toJson(host.saveHook(host.repo(owner, name), 0, GsonUtils.fromJson(hook, RepositoryHook.class)))).build();
    }

    @POST
    @Path("repos/{owner}/{name}/hooks/{id}")
    public String editHook(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner, @PathParam("name") String name, @PathParam("id") long id, String hook) {
      host.authenticate(authorization);
      return GsonUtils.toJson(host.saveHook(host.repo(owner, name), id, GsonUtils.fromJson(hook, RepositoryHook.class)));
    }

    @DELETE
    @Path("repos/{owner}/{name}/hooks/{id}")
    public void deleteHook(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner, @PathParam("name") String name, @PathParam("id") long id) {
      host.authenticate(authorization);
      host.deleteHook(host.repo(owner, name), id);
    }

    @GET
    @Path("repos/{owner}/{name}/commits/{sha}")
    public String commit(@HeaderParam("Authorization") String authorization, @PathParam("owner") String owner, @PathParam("name") String name, @PathParam("sha") String sha) {
      host.authenticate(authorization);
      return GsonUtils.toJson(host.getCommit(host.repo(owner, name), sha));
    }
  }

  // What tries add: accounts, repositories and their commits.
  @Path("/stub")
  public static class Data {
    private final RepoHostServer host;

    public Data(RepoHostServer host) {
      this.host = host;
    }

    @POST
    @Path("accounts")
    public void addAccount(@QueryParam("login") String login, @QueryParam("password") String password) {
      host.addAccount(login, password);
    }

    @POST
    @Path("repos")
    public void addRepository(@QueryParam("owner") String owner, @QueryParam("name") String name) {
      host.addRepository(owner, name);
    }

    @POST
    @Path("repos/{owner}/{name}/commits")
    public void addCommit(@PathParam("owner") String owner, @PathParam("name") String name, @QueryParam("sha") String sha, @QueryParam("message") String message) {
      host.addCommit(owner, name, sha, message);
    }
  }
}
