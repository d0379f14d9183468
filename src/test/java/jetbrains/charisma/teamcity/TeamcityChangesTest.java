/*
 * Starts the program with a one-second CI fetch period, a CI server that lists two changes per
 * page, and a GreenMail SMTP server. The tests then check how CI changes attach to the issues
 * their comments name. Each test builds its own project, issues and build configuration mapping in
 * a transaction and registers changes on the CI server. Most tests then poll with waitFor or
 * mailTo until the background fetch or the notification mail shows up. The servers, the users made
 * in startServers and the shortened mail delay are shared by all tests and are restored in
 * stopServers.
 */
package jetbrains.charisma.teamcity;

import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.ProgramTestBase.as;
import static jetbrains.charisma.main.ProgramTestBase.field;
import static jetbrains.charisma.main.ProgramTestBase.issue;
import static jetbrains.charisma.main.ProgramTestBase.newEntity;
import static jetbrains.charisma.main.ProgramTestBase.project;
import static jetbrains.charisma.main.ProgramTestBase.root;
import static jetbrains.charisma.main.ProgramTestBase.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import jetbrains.buildServer.server.rest.CiServer;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.UserRef;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.teamcity.rest.TeamcityRestTest;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.NotificationData;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Changes of the stand-in CI server fetched onto issues by the started program (every second),
 * their commands, the changes panel and the mails. Each test has its own project and build
 * configuration; the CI server lists its changes two to a page.
 */
public class TeamcityChangesTest {
  /**
   * One mapper, used by event() to parse each page event's JSON answer.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  private static Server server;
  private static CiServer ci;
  private static String ciUrl;
  private static GreenMail mail;
  /**
   * The notification delay in force before this class ran, put back by stopServers.
   */
  private static long wait;

  @BeforeClass
  public static void startServers() throws Exception {
    // The property is set only while the program starts, so the program fetches every second
    // without the setting staying in the JVM afterwards.
    System.setProperty("ci.fetch.period", "1");
    server = ProgramTestBase.start();
    System.clearProperty("ci.fetch.period");
    ci = new CiServer(2);
    // start returns the port; ciUrl is stored on each server entity and is the prefix the panel's
    // links are checked against.
    ciUrl = "http://localhost:" + ci.start(0);
    mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    mail.start();
    wait = NotificationJobProcessor.getTimeToWaitBeforeSend();
    // A one-second delay lets the mail assertions see notifications quickly; without it mailTo
    // would wait on the original delay, up to the test timeout.
    NotificationJobProcessor.setTimeToWaitBeforeSend(1000);
    _Txn.run(() -> {
      // Sends the program's mail to GreenMail's dynamically chosen port from a fixed sender
      // address.
      NotificationData.smtp(true, mail.getSmtp().getPort(), "tracker@127.0.0.1");
      Entity administrator = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", "Administrator")));
      UserRoleImpl.createRoleForUser(user("jane", "jane@example.com"), administrator);
      user("rita", "rita@example.com");
      // twin1 and twin2 share one address, so the CI user "twin" with that email matches two
      // program users.
      user("twin1", "twin@example.com");
      user("twin2", "twin@example.com");
    });
    ci.addUser("jane", "jane@example.com");
    ci.addUser("rita", "rita@example.com");
    // The CI side has users without an email (nomail), with an email no program user has
    // (stranger), and with the shared twin address. The committers "bob" and "ghost" are not CI
    // users at all.
    ci.addUser("nomail", null);
    ci.addUser("stranger", "stranger@example.com");
    ci.addUser("twin", "twin@example.com");
  }

  @AfterClass
  public static void stopServers() throws Exception {
    // The delay is restored first, then the servers are stopped.
    NotificationJobProcessor.setTimeToWaitBeforeSend(wait);
    mail.stop();
    ci.stop();
    server.stop();
  }

  @Test(timeout = 60000)
  public void aChangeNamingAnIssueIsFetchedOnceAndItsCommandsRunAsItsAuthor() throws Exception {
    final Entity[] issues = new Entity[2];
    _Txn.run(() -> {
      Entity project = projectWithState("Alpha", "ABC");
      // The project leader receives the mail about bob's change, whose committer cannot be
      // resolved.
      DirectedAssociationSemantics.setToOne(project, "leader", user("lead", "lead@example.com"));
      issues[0] = issue(project, "Crash");
      issues[1] = issue(project, "Hang");
      mapping(project, server(), "bt1");
    });
    // The first comment line carries the issue and command, and the second line becomes the issue
    // comment. The two paths give a files count of 2.
    long fixed = ci.addChange(TeamcityRestTest.change("1a2b3c", "jane", null, "#ABC-1 Fixed\nSolved the crash", "src/A.java", "src/B.java"), Arrays.asList("bt1")).id;
    ci.addChange(TeamcityRestTest.change("4d5e6f", "rita", null, "#ABC-2 Fixed"), Arrays.asList("bt1"));
    ci.addChange(TeamcityRestTest.change("7a8b9c", "bob", null, "#ABC-2 Fixed"), Arrays.asList("bt1"));
    // The 2.5 s pause lets more one-second fetch cycles run, so single() below also proves that
    // jane's change was not fetched again.
    waitFor(() -> size(TCIntegrationMethods.getChanges(issues[1])) == 2);
    Thread.sleep(2500);

    _Txn.run(() -> {
      Entity change = single(TCIntegrationMethods.getChanges(issues[0]));
      assertEquals(Long.valueOf(fixed), PrimitiveAssociationSemantics.get(change, "id", Long.class, null));
      assertEquals(2, (int) PrimitiveAssociationSemantics.get(change, "files", Integer.class, null));
      assertEquals(UserImpl.findByLogin("jane"), AssociationSemantics.getToOne(change, "user"));
      assertEquals("Fixed", state(issues[0]));
      Entity comment = single(AssociationSemantics.getToMany(issues[0], "comments"));
      assertEquals("Solved the crash", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
      assertEquals(UserImpl.findByLogin("jane"), AssociationSemantics.getToOne(comment, "author"));
      assertEquals(Arrays.asList("ok"), errors(change));
      // Both ABC-2 commands failed, so that issue's state stays unset.
      assertEquals(null, state(issues[1]));
      // A TreeMap orders the entries by version, so the toString comparison is stable.
      Map<String, List<String>> failed = new TreeMap<String, List<String>>();
      for (Entity other : TCIntegrationMethods.getChanges(issues[1])) {
        failed.put(PrimitiveAssociationSemantics.get(other, "version", String.class, null), errors(other));
      }
      assertEquals("{4d5e6f=[Unknown command: Fixed], 7a8b9c=[Could not resolve Youtrack user]}", failed.toString());
    });
    // mailTo blocks until the matching mail arrives; only the 60 s test timeout bounds it.
    String toRita = body(mailTo("rita@example.com", "4d5e6f"));
    assertTrue(toRita, toRita.contains("could not be applied to issue ABC-2") && toRita.contains("Fixed: Unknown command: Fixed"));
    String toLead = body(mailTo("lead@example.com", "7a8b9c"));
    assertTrue(toLead, toLead.contains("by bob were not applied to issue ABC-2: No user information provided by TeamCity"));
  }

  @Test(timeout = 60000)
  public void committersAreMatchedByEmailOrGiveTheReason() throws Exception {
    final Entity[] issue = new Entity[1];
    _Txn.run(() -> {
      Entity project = project("Matching", "MAT");
      issue[0] = issue(project, "Who");
      mapping(project, server(), "bt-match");
    });
    // Only the committer with a null name (m6) carries a user reference, with id 99, which no CI
    // user has. The others carry no user reference at all.
    UserRef missing = new UserRef();
    missing.id = 99L;
    // The cases are: jane (email matches one program user), nomail (no email), stranger (email
    // without a program user), twin (email of two program users), ghost (no CI user) and null
    // (unknown user id).
    for (String[] committer : new String[][]{{"m1", "jane"}, {"m2", "nomail"}, {"m3", "stranger"}, {"m4", "twin"}, {"m5", "ghost"}, {"m6", null}}) {
      Change change = TeamcityRestTest.change(committer[0], committer[1], null, "Cleanup for MAT-1");
      change.user = (committer[1] == null ? missing : null);
      ci.addChange(change, Arrays.asList("bt-match"));
    }
    waitFor(() -> size(TCIntegrationMethods.getChanges(issue[0])) == 6);
    _Txn.run(() -> {
      Map<String, Byte> reasons = new TreeMap<String, Byte>();
      for (Entity change : TCIntegrationMethods.getChanges(issue[0])) {
        reasons.put(PrimitiveAssociationSemantics.get(change, "version", String.class, null), PrimitiveAssociationSemantics.get(change, "userNotFoundReason", Byte.class, null));
      }
      // Only m1, matched to jane, gets -1; each other case gets its own reason code.
      assertEquals("{m1=-1, m2=3, m3=4, m4=5, m5=1, m6=2}", reasons.toString());
    });
  }

  @Test(timeout = 60000)
  public void aChangeReachedTwiceOrRepeatedIsAddedOnce() throws Exception {
    final Entity[] issue = new Entity[1];
    _Txn.run(() -> {
      Entity project = project("Twice", "TWO");
      issue[0] = issue(project, "Again");
      Entity server = server();
      mapping(project, server, "bt-two-a");
      // Two mappings on one server, so d1 is reached through both build types yet must be stored
      // once.
      mapping(project, server, "bt-two-b");
    });
    ci.addChange(TeamcityRestTest.change("d1", "jane", null, "TWO-1 in both", "a"), Arrays.asList("bt-two-a", "bt-two-b"));
    // The short version d2 is added twice with different messages and files, and both are kept.
    // The long version added twice is kept only once, as the sorted list below expects.
    ci.addChange(TeamcityRestTest.change("d2", "jane", null, "TWO-1 short version", "a"), Arrays.asList("bt-two-a"));
    ci.addChange(TeamcityRestTest.change("d2", "jane", null, "TWO-1 short version, other files", "a", "b"), Arrays.asList("bt-two-a"));
    ci.addChange(TeamcityRestTest.change("0123456789abcdef", "jane", null, "TWO-1 long version", "a"), Arrays.asList("bt-two-a"));
    ci.addChange(TeamcityRestTest.change("0123456789abcdef", "jane", null, "TWO-1 long version again", "b"), Arrays.asList("bt-two-a"));
    long last = ci.addChange(TeamcityRestTest.change("d3", "jane", null, "TWO-1 last"), Arrays.asList("bt-two-a")).id;
    waitFor(() -> Sequence.fromIterable(TCIntegrationMethods.getChanges(issue[0])).any((Entity it) -> PrimitiveAssociationSemantics.get(it, "id", Long.class, null) == last));
    // d3 is the last change, so once it is stored every earlier one has been fetched. The extra
    // pause covers one more cycle that must add no duplicates.
    Thread.sleep(1500);
    _Txn.run(() -> {
      List<String> versions = new ArrayList<String>();
      for (Entity change : TCIntegrationMethods.getChanges(issue[0])) {
        versions.add(PrimitiveAssociationSemantics.get(change, "version", String.class, null));
      }
      Collections.sort(versions);
      assertEquals(Arrays.asList("0123456789abcdef", "d1", "d2", "d2", "d3"), versions);
    });
  }

  @Test(timeout = 60000)
  public void theManualSearchPagesThroughTheChangesOfTheDays() throws Exception {
    final Entity[] issue = new Entity[1];
    _Txn.run(() -> {
      Entity project = project("Old", "OLD");
      issue[0] = issue(project, "History");
      mapping(project, server(), "bt-old");
    });
    for (int day = 1; day <= 7; day++) {
      // Change oldN is dated day N at noon. Day 3 alone has a distinct message, and day 4 alone is
      // committed by stranger.
      ci.addChange(TeamcityRestTest.change("old" + day, (day == 4 ? "stranger" : "jane"), "2024030" + day + "T120000+0000", (day == 3 ? "Parser rewritten" : "Work of day " + day)), Arrays.asList("bt-old"));
    }
    // There is no waiting here: getChanges with a date range and text is called directly, run as
    // root.
    as(_Txn.eval(() -> root()), () -> {
      // The range covers day 2 through the end of day 5, so old2 to old5 are returned. With two
      // changes per page this needs more than one CI page.
      assertEquals(Arrays.asList("old2", "old3", "old4", "old5"), versions(TCIntegrationMethods.getChanges(issue[0], null, TeamcityRest.toDatetime("20240302T000000+0000"), TeamcityRest.toDatetime("20240305T235959+0000"), null)));
      assertEquals(Arrays.asList("old5", "old6", "old7"), versions(TCIntegrationMethods.getChanges(issue[0], null, TeamcityRest.toDatetime("20240305T000000+0000"), TeamcityRest.toDatetime("20240309T000000+0000"), null)));
      // " PARSER " still finds old3, so the text match ignores case and surrounding spaces.
      assertEquals(Arrays.asList("old3"), versions(TCIntegrationMethods.getChanges(issue[0], null, TeamcityRest.toDatetime("20240301T000000+0000"), TeamcityRest.toDatetime("20240309T000000+0000"), " PARSER ")));
      // A committer login used as the text finds that committer's change, old4.
      assertEquals(Arrays.asList("old4"), versions(TCIntegrationMethods.getChanges(issue[0], null, TeamcityRest.toDatetime("20240301T000000+0000"), TeamcityRest.toDatetime("20240309T000000+0000"), "stranger")));
      return null;
    });
  }

  @Test(timeout = 60000)
  public void thePanelListsTheChangesAndDetachesAttachesMovesAndAttachesFoundOnes() throws Exception {
    final Entity[] issues = new Entity[2];
    _Txn.run(() -> {
      Entity project = projectWithState("Web", "WEB");
      issues[0] = issue(project, "Login fails");
      issues[1] = issue(project, "Logout fails");
      mapping(project, server(), "bt-web");
    });
    // The panel shows this version shortened to ".." plus its last eight characters, "..7d6c5b4a".
    ci.addChange(TeamcityRestTest.change("9f8e7d6c5b4a", "jane", "20240101T120000+0000", "#WEB-1 Fixed", "a", "b"), Arrays.asList("bt-web"));
    // This change names no issue, so it is attached only through the manual search below.
    ci.addChange(TeamcityRestTest.change("55aa", "stranger", "20240203T120000+0000", "Parser rewritten"), Arrays.asList("bt-web"));
    waitFor(() -> size(TCIntegrationMethods.getChanges(issues[0])) == 1);
    String change = _Txn.eval(() -> single(TCIntegrationMethods.getChanges(issues[0])).toIdString());
    PageWindow page = new PageWindow(server, "/TeamcityChanges?issue=" + issues[0].toIdString(), logIn(server, "root", "root"));
    String html = page.getHtml();
    assertTrue(html, html.contains("..7d6c5b4a") && html.contains("(2 files)") && html.contains("<u>Fixed</u>") && html.contains("title=\"Jane Doe (jane)\">Jane Doe</span>") && html.contains("The command you specified was successfully applied.") && html.contains(ciUrl + "/viewModification.html?modId="));
    // Panel rows are addressed by the change's id string, and each action event is the row name
    // plus ".action:click".
    String row = "TeamcityChanges.tc_" + change;

    // Detaching stores DETACHED and offers an Attach link; attaching restores DEFAULT.
    String detached = event(page, row + ".detach:click");
    assertTrue(detached, detached.contains("has been detached from this issue") && detached.contains(">Attach</a>"));
    assertEquals(Byte.valueOf(TeamcityChangeImpl.DETACHED), changeState(change));
    event(page, row + ".attach:click");
    assertEquals(Byte.valueOf(TeamcityChangeImpl.DEFAULT), changeState(change));

    assertTrue(event(page, row + ".move:click").contains("Move Change"));
    // For the query "web" with the caret at 3, the only suggestion is WEB-2.
    String suggested = event(page, "TeamcityChanges.mDlg:methodCall_checkAndSuggestIssueId", "__param__query", "web", "__param__caretPos", "3");
    assertTrue(suggested, suggested.contains("\"items\":[\"WEB-2\"]"));
    // The spaces around the target id are accepted. Moving leaves the original change DETACHED on
    // WEB-1 and adds a MANUALLY_ATTACHED change on WEB-2.
    event(page, "TeamcityChanges.mDlg:methodCall_move", "TeamcityChanges.mDlg-targetIssueId", " WEB-2 ");
    assertEquals(Byte.valueOf(TeamcityChangeImpl.DETACHED), changeState(change));
    _Txn.run(() -> assertEquals(Byte.valueOf(TeamcityChangeImpl.MANUALLY_ATTACHED), PrimitiveAssociationSemantics.get(single(TCIntegrationMethods.getChanges(issues[1])), "state", Byte.class, null)));

    String found = event(page, "TeamcityChanges.sc.search:click", "TeamcityChanges.sc-text", "parser", "TeamcityChanges.sc-from", "2024-02-01", "TeamcityChanges.sc-to", "2024-02-05");
    assertTrue(found, found.contains("Found 1 change") && found.contains("Parser rewritten"));
    // The search is limited to the answer after the found change's text, so the matched Attach
    // link belongs to that row and not to an earlier one.
    Matcher attach = Pattern.compile("cn=\"(TeamcityChanges\\.tc_[^\"]+\\.attach)\"").matcher(found.substring(found.indexOf("Parser rewritten")));
    assertTrue(attach.find());
    event(page, attach.group(1) + ":click");
    // WEB-1 now holds the found change next to the change it originally had.
    _Txn.run(() -> assertEquals(Arrays.asList("55aa", "9f8e7d6c5b4a"), versions(TCIntegrationMethods.getChanges(issues[0]))));
    // A "from" value not in yyyy-mm-dd form is rejected with a message instead of searching.
    assertTrue(event(page, "TeamcityChanges.sc.search:click", "TeamcityChanges.sc-from", "soon").contains("Enter a day as yyyy-mm-dd"));
  }

  @Test(timeout = 60000)
  public void issueMailsShowTheChangesPanel() throws Exception {
    final Entity[] issue = new Entity[1];
    _Txn.run(() -> {
      Entity project = projectWithState("Mail", "MAIL");
      issue[0] = issue(project, "Typo");
      mapping(project, server(), "bt-mail");
      // The watcher's saved search over project MAIL is what makes the program mail them about
      // MAIL-1.
      NotificationData.watchedSearch(user("watcher", "watcher@example.com"), "Mail issues", "project: MAIL");
    });
    ci.addChange(TeamcityRestTest.change("c0ffee", "jane", null, "#MAIL-1 Fixed", "README"), Arrays.asList("bt-mail"));
    String body = body(mailTo("watcher@example.com", "c0ffee"));
    // The mailed panel shows the change and its command but no Detach link.
    assertTrue(body, body.contains("tc-changes") && body.contains("<u>Fixed</u>") && body.contains("Jane Doe") && !(body.contains(">Detach</a>")));
  }

  private static Entity user(String login, String email) {
    // The full name is the capitalised login plus " Doe", e.g. "jane" gives "Jane Doe", which the
    // panel and mail checks expect.
    Entity user = InitialData.createUser(login, "secret", login.substring(0, 1).toUpperCase() + login.substring(1) + " Doe", email);
    Entity profile = newEntity("UserProfile");
    // tcCCCNotificationsEnabled is set to true on every user made here.
    PrimitiveAssociationSemantics.set(profile, "tcCCCNotificationsEnabled", true, Boolean.class);
    DirectedAssociationSemantics.setToOne(user, "profile", profile);
    return user;
  }

  private static Entity projectWithState(String name, String shortName) {
    // Only these projects get a State field, which the tests applying "Fixed" use.
    Entity project = project(name, shortName);
    field(project, "State", "stateFieldType");
    return project;
  }

  /**
   * A server entity of its own for each test: the manual search starts from the changes stored of
   * the server.
   */
  private static Entity server() {
    Entity server = newEntity("TeamcityServer");
    // The url is ciUrl, the CI server started in startServers.
    PrimitiveAssociationSemantics.set(server, "url", ciUrl, String.class);
    PrimitiveAssociationSemantics.set(server, "enabled", true, Boolean.class);
    return server;
  }

  /**
   * An enabled link from a project to a server for one CI build type id; the fetch in these tests
   * goes through such links.
   */
  private static Entity mapping(Entity project, Entity server, String buildTypeId) {
    Entity mapping = newEntity("TeamcityBuildConfMapping");
    PrimitiveAssociationSemantics.set(mapping, "teamcityBuildTypeId", buildTypeId, String.class);
    PrimitiveAssociationSemantics.set(mapping, "enabled", true, Boolean.class);
    DirectedAssociationSemantics.setToOne(mapping, "project", project);
    DirectedAssociationSemantics.setToOne(mapping, "server", server);
    return mapping;
  }

  private static List<String> errors(Entity change) {
    List<String> errors = new ArrayList<String>();
    for (CommandExecutionInfo info : ((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(change, "TeamcityChange")).getCommandExecutionInfos(change)) {
      // One entry per command result: "ok" on success, otherwise its error text.
      errors.add(info.getIsError() ? info.getErrorText() : "ok");
    }
    return errors;
  }

  private static List<String> versions(Iterable<Entity> changes) {
    List<String> versions = new ArrayList<String>();
    for (Entity change : Sequence.fromIterable(changes)) {
      versions.add(PrimitiveAssociationSemantics.get(change, "version", String.class, null));
    }
    // Sorting makes the comparison independent of the order the query returns.
    Collections.sort(versions);
    return versions;
  }

  /**
   * Runs in its own transaction because it is called between page events, outside any _Txn.
   */
  private static Byte changeState(String change) {
    return _Txn.eval(() -> PrimitiveAssociationSemantics.get(DnqUtils.fromPersistentId(change), "state", Byte.class, null));
  }

  private static int size(Iterable<Entity> entities) {
    return QueryOperations.getSize(entities);
  }

  private static Entity single(Iterable<Entity> entities) {
    List<Entity> list = Sequence.fromIterable(entities).toListSequence();
    // On failure the message lists the entities actually found.
    assertEquals(list.toString(), 1, list.size());
    return list.get(0);
  }

  /**
   * Each check runs in a fresh transaction so it sees what the background fetch has committed.
   * Checked exceptions are rethrown unchecked; there is no limit besides the test timeout.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    while (!(_Txn.eval(() -> {
      try {
        return condition.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }))) {
      Thread.sleep(100);
    }
  }

  /**
   * The first mail to the address whose text has the words.
   */
  private static MimeMessage mailTo(String address, String words) throws Exception {
    while (true) {
      for (MimeMessage message : mail.getReceivedMessages()) {
        // Only the first TO recipient is compared with the address.
        if (message.getRecipients(Message.RecipientType.TO)[0].toString().contains(address) && GreenMailUtil.getBody(message).contains(words)) {
          return message;
        }
      }
      Thread.sleep(100);
    }
  }

  private static String body(MimeMessage message) {
    // Undoes quoted-printable soft line breaks and "=3D", so that e.g. title=3D"Jane" becomes
    // title="Jane" for the HTML checks.
    return GreenMailUtil.getBody(message).replaceAll("=\r?\n", "").replace("=3D", "=");
  }

  /**
   * The messages and refreshed HTML of the event's answer.
   */
  private static String event(PageWindow page, String eventName, String... fields) throws Exception {
    StringBuilder answer = new StringBuilder();
    // Each entry of "commands" adds its "html" text if it has one, otherwise its JSON, one per
    // line.
    for (JsonNode command : JSON.readTree(page.event(eventName, fields)).get("commands")) {
      answer.append(command.has("html") ? command.get("html").getTextValue() : command.toString()).append("\n");
    }
    return answer.toString();
  }
}
