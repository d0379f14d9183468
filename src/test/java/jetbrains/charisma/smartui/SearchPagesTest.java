package jetbrains.charisma.smartui;

import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.URLEncoder;
import java.util.Arrays;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved searches, tags, the issues page with its companions and the search debug page of the
 * started program, as root and as Jane, who is no admin: "Alpha" has A-1 "Crash on start" (Open,
 * tagged "Secret" by Jane), A-2 "Slow search" (Fixed, tagged "Star" by root, with a description
 * and Jane's comment), A-3 "Parent task" with its subtask A-4 "Child task" and
 * "Filler"; root's saved search "Fixed ones" is "State: Fixed", root's tag "Old" is off his
 * toolbar.
 */
public class SearchPagesTest extends ProgramTestBase {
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
    waitForIndex();
  }

  @Test
  public void savedSearchesRunTheirQueriesAndTagsAreSearchesOfTheirIssues() throws Exception {
    String root = logIn(server, "root", "root");
    String filters = body(server, "/rest/user/root/filter", root);
    assertTrue(filters, filters.contains("<query name=\"Fixed ones\" query=\"State: Fixed\"/>"));
    String tags = body(server, "/rest/user/root/tag", root);
    assertTrue(tags, tags.contains("<search untagOnResolve=\"false\" name=\"Star\"/>"));
    _Txn.run(() -> {
      Entity user = root();
      assertEquals(Arrays.asList(slow), list(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(saved, "SavedQuery")).getIssues(user, null, true, saved)));
      assertEquals(Arrays.asList(slow), list(new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, "#Star", new Context()), new Context()).me(user).issues()));
    });
  }

  @Test
  public void didYouMeanOffersTheConvertedQueryOrTheSimilarSavedSearch() throws Exception {
    String root = logIn(server, "root", "root");
    String converted = body(server, "/Issues?q=" + URLEncoder.encode("open crash", "UTF-8"), root);
    assertTrue(converted, converted.contains("&quot;State: Open crash&quot;</a>?") && converted.contains("It matches 1 issue."));
    PageWindow similar = new PageWindow(server, "/Issues?q=" + URLEncoder.encode("State: Fixed", "UTF-8"), root);
    assertTrue(similar.getHtml(), similar.getHtml().contains("&quot;Fixed ones&quot;") && similar.getHtml().contains("Set it as a context?") && similar.getHtml().contains("Never suggest"));
    String context = similar.event("Issues.DidYouMean.setContext:click");
    String search = "/Search?id=" + URLEncoder.encode("Fixed ones-" + saved.getId().getLocalId(), "UTF-8").replace("+", "%20");
    assertTrue(context, context.contains("\"url\":\"" + search + "\""));
    String fixed = body(server, search, root);
    assertTrue(fixed, fixed.contains("<h1>Fixed ones | ") && fixed.contains("Slow search") && !(fixed.contains("Crash on start")));
    similar.event("Issues.DidYouMean.neverSuggest:click");
    _Txn.run(() -> assertTrue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(root(), "profile"), "disableDidYouMeanForSearches", Boolean.class, null)));
    String off = body(server, "/Issues?q=" + URLEncoder.encode("State: Fixed", "UTF-8"), root);
    assertTrue(off, !(off.contains("Fixed ones")));
  }

  @Test
  public void issueListShowsAPageAtATimeSubtasksUnderParentsResetsTheOrderAndTogglesEditMode() throws Exception {
    String root = logIn(server, "root", "root");
    String first = body(server, "/Issues?folderId=A", root);
    assertTrue(first, first.contains("Select all 12 issues") && first.contains("Page 1 of 2") && rows(first) == 10 && first.contains("reset-order hidden"));
    assertEquals(2, rows(body(server, "/Issues?folderId=A&p=2", root)));
    assertEquals(10, rows(body(server, "/Issues?folderId=A&p=two", root)));
    String rootId = _Txn.eval(() -> {
      Entity request = SearchRequestImpl.getSearchRequest(root());
      PrimitiveAssociationSemantics.set(request, "showHierarchy", true, Boolean.class);
      PrimitiveAssociationSemantics.setBlob(ProjectImpl.findProject("A"), "customOrder", "A-4");
      return request.toIdString();
    });
    PageWindow hierarchy = new PageWindow(server, "/Issues?folderId=A&q=Child", root);
    _Txn.run(() -> PrimitiveAssociationSemantics.set(DnqUtils.fromPersistentId(rootId), "showHierarchy", false, Boolean.class));
    assertTrue(hierarchy.getHtml(), hierarchy.getHtml().matches("(?s).*<li>\\s*<div[^>]*issue-item marked[^>]*><span class=\"issue-id\">A-3</span>.*<ul>\\s*<li class=\"found\">\\s*<div[^>]*><span class=\"issue-id\">A-4</span>.*") && !(hierarchy.getHtml().contains("reset-order hidden")));
    String reset = hierarchy.event("Issues.IssueList:methodCall_resetOrder");
    assertTrue(reset, reset.contains("reset-order hidden"));
    _Txn.run(() -> assertEquals(null, PrimitiveAssociationSemantics.getBlobAsString(ProjectImpl.findProject("A"), "customOrder")));
    PageWindow page = new PageWindow(server, "/Issues?q=Filler", root);
    String summary = "Issues.IssueList.i_" + filler.toIdString() + "-summary";
    String edit = page.event("Issues.IssueList:methodCall_toggleIssueEditMode", "__param__i", filler.toIdString());
    assertTrue(edit, edit.contains(summary + "\\\" value=\\\"Filler\\\""));
    String saved = page.event("Issues.IssueList:methodCall_toggleIssueEditMode", "__param__i", filler.toIdString(), summary, "Last filler");
    assertTrue(saved, saved.contains("<span class=\\\"summary\\\">Last filler</span>") && !(saved.contains(summary)));
  }

  @Test
  public void searchPageShowsTheTagItsIdNamesOrAllIssuesForAnUnknownId() throws Exception {
    String root = logIn(server, "root", "root");
    String tag = body(server, _Txn.eval(() -> SpecialFolders.getUrl(QueryOperations.getFirst(IssueTagImpl.findTags(root(), "Star")), null)), root);
    assertTrue(tag, tag.contains("<h1>Star | ") && tag.contains("Slow search") && !(tag.contains("Crash on start")));
    String unknown = body(server, "/Search?id=Star-9999", root);
    assertTrue(unknown, unknown.contains("Select all 12 issues"));
  }

  @Test
  public void tagsToolbarListsTheTagsTheUserSeesAndKeepsOnIt() throws Exception {
    String tags = new PageWindow(server, "/Issues", logIn(server, "root", "root")).event("Issues.UsersToolbarTags.toolbarUserWatchFoldersCombo:Load");
    assertTrue(tags, tags.contains("{text: \\\"Star\\\"") && !(tags.contains("Old")) && !(tags.contains("Secret")));
  }

  @Test
  public void notificationRulesToggleTheUsersRuleOfASavedSearch() throws Exception {
    String folderId = _Txn.eval(() -> SpecialFolders.getFqFolderId(saved));
    PageWindow page = new PageWindow(server, "/Issues?folderId=" + URLEncoder.encode(folderId, "UTF-8"), logIn(server, "root", "root"));
    assertTrue(page.getHtml(), page.getHtml().contains("<h4>Notify</h4>") && page.getHtml().contains(">Notify on change</a>") && !(page.getHtml().contains("Untag on resolve")));
    page.event("Issues.NotificationRules:methodCall_toggleRule", "__param__ruleType", "NOTIFY");
    _Txn.run(() -> assertTrue(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).isWatched(root(), RuleType.NOTIFY, saved)));
    String on = new PageWindow(server, "/Issues?folderId=" + URLEncoder.encode(folderId, "UTF-8"), logIn(server, "root", "root")).getHtml();
    assertTrue(on, on.contains("_NOTIFY\" class=\"selected\">") && on.contains("_NOTIFY\\\", \\\"selected\\\", false"));
    page.event("Issues.NotificationRules:methodCall_toggleRule", "__param__ruleType", "NOTIFY");
    _Txn.run(() -> assertTrue(!(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(saved, "WatchFolder")).isWatched(root(), RuleType.NOTIFY, saved))));
  }

  @Test
  public void releaseNotesViewRendersAnIssueThroughItsTemplate() throws Exception {
    String root = logIn(server, "root", "root");
    String plain = body(server, "/CustomReleaseNotesIssueView?issue=" + slow.toIdString(), root);
    assertTrue(plain, plain.contains("<span class=\"issue-id\">A-2</span> <span class=\"summary\">Slow search</span>") && !(plain.contains("Takes a minute")));
    String full = body(server, "/CustomReleaseNotesIssueView?issue=" + slow.toIdString() + "&showDescription=true&showComments=true", root);
    assertTrue(full, full.contains("<div class=\"description\">Takes a minute</div>") && full.contains("<span class=\"author\">Jane Doe</span>: Seen it too"));
  }

  @Test
  public void searchDebugRunsAQueryOrAHandleForAdminsOnly() throws Exception {
    assertEquals(403, request(server, "GET", "/SearchDebug", logIn(server, "jane", "secret")).getResponseCode());
    String root = logIn(server, "root", "root");
    String result = new PageWindow(server, "/SearchDebug?query=" + URLEncoder.encode("State: Fixed", "UTF-8"), root).event("SmartAdmin.SearchDebug.go:click");
    assertTrue(result, result.contains("A-2 Slow search") && !(result.contains("A-1")) && result.contains("filter data") && result.contains("1 issues"));
    String handle = new PageWindow(server, "/SearchDebug?handle=" + URLEncoder.encode("Issue?summary=Crash on start", "UTF-8"), root).event("SmartAdmin.SearchDebug.go:click");
    assertTrue(handle, handle.contains("Issue " + crash.getId()) && handle.contains("handle decode"));
    String unsecured = body(server, "/SearchDebug?secured=false", root);
    assertTrue(unsecured, unsecured.contains("SearchDebug-secured\" class=\"jt-input\" type=\"checkbox\"/>") && unsecured.contains("SearchDebug-sorted\" class=\"jt-input\" type=\"checkbox\" checked"));
  }

  private static int rows(String page) {
    return page.split("class=\"issue-item").length - 1;
  }
}
