/*
 * Runs the started program against a local repository host. Tests drive the repository dialog
 * through page events, check the redirects of /rest/gitHub/checkCommit, and wait for hooks to
 * change. start() starts the host on a free port and points "github.api.url" at it before the
 * program is started. It then sets the base URL that the hooks carry. The host and the program are
 * shared by all tests and never reset, so each test uses its own repository and project names.
 */
package jetbrains.youtrack.integration.github;

import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static jetbrains.charisma.main.ProgramTestBase.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;

import org.eclipse.egit.github.core.RepositoryHook;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import repohost.RepoHostServer;

/**
 * The repository-hosting integration of the started program against the stand-in hosting
 * service: the repository dialog and its service hook, the commit lookup, and the hooks following
 * group renames and the base URL.
 */
public class GithubIntegrationTest {
  /**
   * DIALOG is both the page path and the prefix of the dialog's events. CONTENT prefixes the
   * content's events and field ids; field ids use "-" where event names use ".".
   */
  private static final String DIALOG = "EditGithubRepoDialog";
  private static final String CONTENT = DIALOG + ".content";
  private static RepoHostServer host;
  private static Server server;

  @BeforeClass
  public static void start() throws Exception {
    host = new RepoHostServer();
    // Port 0 lets the host pick a free port. The port it returns goes into the API URL.
    System.setProperty("github.api.url", "http://127.0.0.1:" + host.start(0));
    host.addAccount("jane", "secret");
    server = ProgramTestBase.start();
    // The first test expects the hook's "base_url" to equal this value.
    _Txn.run(() -> PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", "http://tracker.test", String.class));
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    host.stop();
  }

  @Test
  public void theDialogLinksTheProjectToAChosenRepositoryWhoseHookIsCreatedThenDeleted() throws Exception {
    host.addRepository("jane", "app");
    host.addRepository("jane", "lib");
    // The array lets the transaction lambda hand its entities out, since captured locals must be
    // effectively final.
    final Entity[] data = new Entity[2];
    _Txn.run(() -> {
      data[0] = project("Dialog", "DLG");
      data[1] = InitialData.createGroup("Developers");
    });
    PageWindow page = new PageWindow(server, "/" + DIALOG + "?project=" + data[0].toIdString(), logIn(server, "root", "root"));
    assertTrue(page.getHtml(), page.getHtml().contains("Repository of Dialog"));
    // Each event sends one field id with its value; event() fails the test on an error answer.
    event(page, CONTENT + ".login:change", CONTENT + "-login", "jane");
    event(page, CONTENT + ".password:change", CONTENT + "-password", "secret");
    String repos = event(page, CONTENT + ".rs.selectRepo:Load");
    // The loaded list is JSON quoted inside a string, hence the escaped quotes in the expected
    // text.
    assertTrue(repos, repos.contains("{text: \\\"app\\\"") && repos.contains("{text: \\\"lib\\\""));
    event(page, CONTENT + ".rs.selectRepo:change", CONTENT + ".rs-selectRepo", "app");
    // Turning the hook on must bring up the committers part of the dialog.
    assertTrue(event(page, CONTENT + ".isHookActive:click", CONTENT + "-isHookActive", "true").contains("Committers"));
    // Saving with the group chosen creates one hook on jane/app. Its config holds the committers,
    // the base URL and the API key.
    event(page, DIALOG + ".save:click", CONTENT + "-groupSelector", data[1].toIdString());
    List<RepositoryHook> hooks = host.getHooks("jane", "app");
    assertEquals(1, hooks.size());
    Map<String, String> config = hooks.get(0).getConfig();
    // The key is read from the first GithubRepo linked to the project, through its "apiKey"
    // entity's "key".
    String apiKey = _Txn.eval(() -> PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(QueryOperations.getFirst(QueryOperations.query(null, "GithubRepo", new LinkEqual("project", data[0]))), "apiKey"), "key", String.class, null));
    assertTrue(hooks.get(0).isActive());
    assertEquals("Developers", config.get("committers"));
    assertEquals(_Txn.eval(() -> PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null)), config.get("base_url"));
    assertTrue(apiKey != null && apiKey.equals(config.get("api_key")));
    // Saving again with the hook turned off deletes the hook.
    event(page, DIALOG + ".save:click", CONTENT + "-isHookActive", "false");
    assertTrue(host.getHooks("jane", "app").isEmpty());
  }

  @Test
  public void aCommitOfTheProjectsRepositoryIsRedirectedToElseCommitNotFoundIsShown() throws Exception {
    host.addRepository("jane", "web");
    host.addCommit("jane", "web", "1a2b3c", "#WEB-1 Fixed");
    final Entity bare = _Txn.eval(() -> {
      Entity project = project("Web", "WEB");
      IssueImpl.constructor(UserImpl.findByLogin(UserImpl.ROOT_LOGIN), project);
      // Only WEB gets a repository (without committers); BARE has none.
      linkedRepo(project, "web", null);
      project = project("Bare", "BARE");
      IssueImpl.constructor(UserImpl.findByLogin(UserImpl.ROOT_LOGIN), project);
      return project;
    });
    // a dialog opened and left links no repository
    new PageWindow(server, "/" + DIALOG + "?project=" + bare.toIdString(), logIn(server, "root", "root"));
    // An issue whose project has no repository is answered with a 303.
    assertEquals(303, unfollowed("/rest/gitHub/checkCommit?issueId=BARE-1&sha=1a2b3c").getResponseCode());
    HttpURLConnection found = unfollowed("/rest/gitHub/checkCommit?issueId=WEB-1&sha=1a2b3c");
    assertEquals(302, found.getResponseCode());
    // A commit that is found redirects with 302 to the hosting site's commit page, built from
    // owner, repository and sha.
    assertEquals("http://github.com/jane/web/commit/1a2b3c", found.getHeaderField("Location"));
    HttpURLConnection notFound = unfollowed("/rest/gitHub/checkCommit?issueId=WEB-1&sha=4d5e6f");
    assertEquals(303, notFound.getResponseCode());
    assertEquals("/CommitNotFound?issueId=WEB-1&sha=4d5e6f", notFound.getHeaderField("Location"));
    // The CommitNotFound page is fetched by hand, since redirects are not followed.
    String page = body(unfollowed(notFound.getHeaderField("Location")));
    assertTrue(page, page.contains("Commit 4d5e6f of issue WEB-1 is in no repository"));
  }

  @Test
  public void hooksFollowTheRenameOfTheirCommittersGroupAndTheBaseUrl() throws Exception {
    host.addRepository("jane", "tools");
    final Entity group = _Txn.eval(() -> InitialData.createGroup("QA"));
    _Txn.run(() -> {
      Entity repo = linkedRepo(project("Tools", "TLS"), "tools", group);
      PrimitiveAssociationSemantics.set(repo, "isHookActive", true, Boolean.class);
      // The hook is turned on before createHook, inside the same transaction.
      GitHubRest.getInstance().createHook(repo);
    });
    assertEquals("QA", host.getHooks("jane", "tools").get(0).getConfig().get("committers"));
    _Txn.run(() -> PrimitiveAssociationSemantics.set(group, "name", "Testers", String.class));
    // The hook is updated after the rename commits and not at once, so the test polls.
    waitFor(() -> "Testers".equals(host.getHooks("jane", "tools").get(0).getConfig().get("committers")));
    _Txn.run(() -> PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", "http://tracker2.test", String.class));
    waitFor(() -> "http://tracker2.test".equals(host.getHooks("jane", "tools").get(0).getConfig().get("base_url")));
  }

  private static Entity linkedRepo(Entity project, String name, Entity committers) {
    Entity repo = GithubRepoImpl.constructor(project);
    PrimitiveAssociationSemantics.set(repo, "login", "jane", String.class);
    PrimitiveAssociationSemantics.set(repo, "password", "secret", String.class);
    PrimitiveAssociationSemantics.set(repo, "repoOwnerName", "jane", String.class);
    PrimitiveAssociationSemantics.set(repo, "repoName", name, String.class);
    // A null group leaves the committers link unset.
    if (committers != null) {
      DirectedAssociationSemantics.setToOne(repo, "committers", committers);
    }
    return repo;
  }

  /**
   * Polls up to 100 times, 100 ms apart, for about ten seconds. It then checks once more, so a
   * timeout fails the test.
   */
  private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
    for (int i = 0; i < 100 && !(condition.get()); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.get());
  }

  /**
   * The answer to the event, which must tell no error.
   */
  private static String event(PageWindow page, String eventName, String... fields) throws Exception {
    // An answer holding "\"error\":true" fails the test, with the answer as the message.
    String answer = page.event(eventName, fields);
    assertFalse(answer, answer.contains("\"error\":true"));
    return answer;
  }

  /**
   * A GET whose redirect is not followed.
   */
  private static HttpURLConnection unfollowed(String path) throws Exception {
    HttpURLConnection connection = request(server, "GET", path, null);
    // Turning off redirects lets the test read the 302 or 303 status and the Location header
    // instead of the target page.
    connection.setInstanceFollowRedirects(false);
    return connection;
  }
}
