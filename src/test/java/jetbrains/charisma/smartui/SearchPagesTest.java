package jetbrains.charisma.smartui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.customfields.CustomFieldsTestBase;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved searches, tags, the issues page with its companions and the search debug page of the
 * started program, as root and as Jane, who is no admin: "Alpha" has A-1 "Crash on start" (Open,
 * tagged "Secret" by Jane), A-2 "Slow search" (Fixed, tagged "Star" by root, with a description
 * and Jane's comment), A-3 "Parent task" with its subtask A-4 "Child task" and A-5 to A-12
 * "Filler"; root's saved search "Fixed ones" is "State: Fixed", root's tag "Old" is off his
 * toolbar.
 */
public class SearchPagesTest extends CustomFieldsTestBase {
  private static Entity crash;
  private static Entity slow;
  private static Entity saved;
  private static Entity filler;

  @BeforeClass
  public static void createData() {
    _Txn.run(() -> {
      Entity jane = InitialData.createUser("jane", "secret", "Jane Doe", null);
      Entity alpha = project("Alpha", "A");
      field(alpha, "State", "stateFieldType");
      crash = issue(alpha, "Crash on start");
      set(crash, "State", type("stateFieldType").createValueFromString("Open"));
      slow = issue(alpha, "Slow search");
      set(slow, "State", type("stateFieldType").createValueFromString("Fixed"));
      PrimitiveAssociationSemantics.setBlob(slow, "description", "Takes a minute");
      ((IssueImpl) DnqUtils.getPersistentClassInstance(slow, "Issue")).addComment("Seen it too", jane, 0L, slow);
      Entity parent = issue(alpha, "Parent task");
      Entity subtask = ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask();
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtask, "IssueLinkPrototype")).addLink(parent, issue(alpha, "Child task"), subtask);
      for (int i = 5; i <= 12; i++) {
        filler = issue(alpha, "Filler");
      }
      Entity root = UserImpl.findByLogin("root");
      IssueTagImpl.addTag(slow, root, "Star");
      IssueTagImpl.addTag(crash, jane, "Secret");
      DirectedAssociationSemantics.createToMany(IssueTagImpl.constructor("Old", root), "unpinnedBy", root);
      saved = SavedQueryImpl.constructor("Fixed ones", "State: Fixed");
      AggregationAssociationSemantics.setManyToOne(SearchRequestImpl.getSearchRequest(root), "savedQueries", "searchRequest", saved);
    });
    ((TextIndexManagerImpl) ServiceLocator.getBean("textIndexManager")).waitForPendingDocs();
  }

  @Test
  public void savedSearchesRunTheirQueriesAndTagsAreSearchesOfTheirIssues() throws Exception {
    String root = logIn("root", "root");
    String filters = body(request("/rest/user/root/filter", root, null));
    assertTrue(filters, filters.contains("<query name=\"Fixed ones\" query=\"State: Fixed\"/>"));
    String tags = body(request("/rest/user/root/tag", root, null));
    assertTrue(tags, tags.contains("<search untagOnResolve=\"false\" name=\"Star\"/>"));
    _Txn.run(() -> {
      Entity user = UserImpl.findByLogin("root");
      assertEquals(Arrays.asList(slow), list(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(saved, "SavedQuery")).getIssues(user, null, true, saved)));
      assertEquals(Arrays.asList(slow), list(new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, "#Star", new Context()), new Context()).me(user).issues()));
    });
  }

  @Test
  public void didYouMeanOffersTheConvertedQueryOrTheSimilarSavedSearch() throws Exception {
    String root = logIn("root", "root");
    String converted = body(request("/Issues?q=" + URLEncoder.encode("open crash", "UTF-8"), root, null));
    assertTrue(converted, converted.contains("&quot;State: Open crash&quot;</a>?") && converted.contains("It matches 1 issue."));
    String similar = body(request("/Issues?q=" + URLEncoder.encode("State: Fixed", "UTF-8"), root, null));
    assertTrue(similar, similar.contains("&quot;Fixed ones&quot;") && similar.contains("Set it as a context?") && similar.contains("Never suggest"));
    event(similar, root, "Issues.DidYouMean.neverSuggest:click");
    _Txn.run(() -> assertTrue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(UserImpl.findByLogin("root"), "profile"), "disableDidYouMeanForSearches", Boolean.class, null)));
    String off = body(request("/Issues?q=" + URLEncoder.encode("State: Fixed", "UTF-8"), root, null));
    assertTrue(off, !(off.contains("Fixed ones")));
  }

  @Test
  public void issueListShowsAPageAtATimeSubtasksUnderParentsResetsTheOrderAndTogglesEditMode() throws Exception {
    String root = logIn("root", "root");
    String first = body(request("/Issues?folderId=A", root, null));
    assertTrue(first, first.contains("Select all 12 issues") && first.contains("Page 1 of 2") && rows(first) == 10 && first.contains("reset-order hidden"));
    assertEquals(2, rows(body(request("/Issues?folderId=A&p=2", root, null))));
    String rootId = _Txn.eval(() -> {
      Entity request = SearchRequestImpl.getSearchRequest(UserImpl.findByLogin("root"));
      PrimitiveAssociationSemantics.set(request, "showHierarchy", true, Boolean.class);
      PrimitiveAssociationSemantics.setBlob(ProjectImpl.findProject("A"), "customOrder", "A-4");
      return request.toIdString();
    });
    String hierarchy = body(request("/Issues?folderId=A&q=Child", root, null));
    _Txn.run(() -> PrimitiveAssociationSemantics.set(DnqUtils.fromPersistentId(rootId), "showHierarchy", false, Boolean.class));
    assertTrue(hierarchy, hierarchy.matches("(?s).*<li>\\s*<div[^>]*issue-item marked[^>]*><span class=\"issue-id\">A-3</span>.*<ul>\\s*<li class=\"found\">\\s*<div[^>]*><span class=\"issue-id\">A-4</span>.*") && !(hierarchy.contains("reset-order hidden")));
    String reset = event(hierarchy, root, "Issues.IssueList:methodCall_resetOrder");
    assertTrue(reset, reset.contains("reset-order hidden"));
    _Txn.run(() -> assertEquals(null, PrimitiveAssociationSemantics.getBlobAsString(ProjectImpl.findProject("A"), "customOrder")));
    String page = body(request("/Issues?q=Filler", root, null));
    String summary = "Issues.IssueList.i_" + filler.toIdString() + "-summary";
    String edit = event(page, root, "Issues.IssueList:methodCall_toggleIssueEditMode", "__param__i", filler.toIdString());
    assertTrue(edit, edit.contains(summary + "\\\" value=\\\"Filler\\\""));
    String saved = event(page, root, "Issues.IssueList:methodCall_toggleIssueEditMode", "__param__i", filler.toIdString(), summary, "Last filler");
    assertTrue(saved, saved.contains("<span class=\\\"summary\\\">Last filler</span>") && !(saved.contains(summary)));
  }

  @Test
  public void tagsToolbarListsTheTagsTheUserSeesAndKeepsOnIt() throws Exception {
    String root = logIn("root", "root");
    String tags = event(body(request("/Issues", root, null)), root, "Issues.UsersToolbarTags.toolbarUserWatchFoldersCombo:Load");
    assertTrue(tags, tags.contains("{text: \\\"Star\\\"") && !(tags.contains("Old")) && !(tags.contains("Secret")));
  }

  @Test
  public void notificationRulesToggleTheUsersRuleOfASavedSearch() throws Exception {
    String root = logIn("root", "root");
    String folderId = _Txn.eval(() -> SpecialFolders.getFqFolderId(saved));
    String page = body(request("/Issues?folderId=" + URLEncoder.encode(folderId, "UTF-8"), root, null));
    assertTrue(page, page.contains("<h4>Notify</h4>") && page.contains(">Notify on change</a>") && !(page.contains("Untag on resolve")));
    event(page, root, "Issues.NotificationRules:methodCall_toggleRule", "__param__ruleType", "NOTIFY");
    _Txn.run(() -> assertTrue(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).isWatched(UserImpl.findByLogin("root"), RuleType.NOTIFY, saved)));
    event(page, root, "Issues.NotificationRules:methodCall_toggleRule", "__param__ruleType", "NOTIFY");
    _Txn.run(() -> assertTrue(!(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).isWatched(UserImpl.findByLogin("root"), RuleType.NOTIFY, saved))));
  }

  @Test
  public void releaseNotesViewRendersAnIssueThroughItsTemplate() throws Exception {
    String root = logIn("root", "root");
    String plain = body(request("/CustomReleaseNotesIssueView?issue=" + slow.toIdString(), root, null));
    assertTrue(plain, plain.contains("<span class=\"issue-id\">A-2</span> <span class=\"summary\">Slow search</span>") && !(plain.contains("Takes a minute")));
    String full = body(request("/CustomReleaseNotesIssueView?issue=" + slow.toIdString() + "&showDescription=true&showComments=true", root, null));
    assertTrue(full, full.contains("<div class=\"description\">Takes a minute</div>") && full.contains("<span class=\"author\">Jane Doe</span>: Seen it too"));
  }

  @Test
  public void searchDebugRunsAQueryOrAHandleForAdminsOnly() throws Exception {
    assertEquals(403, request("/SearchDebug", logIn("jane", "secret"), null).getResponseCode());
    String root = logIn("root", "root");
    String result = event(body(request("/SearchDebug?query=" + URLEncoder.encode("State: Fixed", "UTF-8"), root, null)), root, "SmartAdmin.SearchDebug.go:click");
    assertTrue(result, result.contains("A-2 Slow search") && !(result.contains("A-1")) && result.contains("filter data") && result.contains("1 issues"));
    String handle = event(body(request("/SearchDebug?handle=" + URLEncoder.encode("Issue?summary=Crash on start", "UTF-8"), root, null)), root, "SmartAdmin.SearchDebug.go:click");
    assertTrue(handle, handle.contains("Issue " + crash.getId()) && handle.contains("handle decode"));
  }

  /**
   * The event of the page's window, with the form fields given as name, value, ...
   */
  private static String event(String page, String cookie, String eventName, String... fields) throws Exception {
    Matcher matcher = Pattern.compile("Webr.init\\(\"([^\"]+)\"").matcher(page);
    assertTrue(page, matcher.find());
    StringBuilder form = new StringBuilder("windowId=" + matcher.group(1) + "&eventName=" + URLEncoder.encode(eventName, "UTF-8"));
    for (int i = 0; i + 1 < fields.length; i += 2) {
      form.append('&').append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
    }
    return body(request("/_event", cookie, form.toString()));
  }

  private static int rows(String page) {
    return page.split("class=\"issue-item").length - 1;
  }

  private static String logIn(String login, String password) throws Exception {
    String cookie = request("/rest/user/login?login=" + login + "&password=" + password, null, "").getHeaderField("Set-Cookie");
    return cookie.substring(0, cookie.indexOf(';'));
  }

  /**
   * A GET, or a POST of the form.
   */
  private static HttpURLConnection request(String path, String cookie, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    return connection;
  }

  private static String body(HttpURLConnection connection) throws Exception {
    try (InputStream in = (connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
