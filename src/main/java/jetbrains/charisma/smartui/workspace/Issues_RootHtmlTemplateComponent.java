/*
 * Builds the Issues and Search pages in two phases. onEnter reads folderId (or resolves a Search
 * id), q and p from the URL, runs the query through the current user's search request, and creates
 * the child components. renderTemplate then writes the title, those children and a pager.
 * renderTemplate reads only fields that onEnter sets, so onEnter must run first. The pager counts
 * every found issue to work out the page total and whether to show the previous and next links.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.content.IssueList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.UsersToolbarTags_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.NotificationRules_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The page "Issues": the issues of the query q in the folder folderId (a project's short name, or
 * the id SpecialFolders.getFqFolderId gives a saved search or tag; none: all issues), page p (from
 * 1) of PAGE_SIZE issues. Above the list: the user's tags toolbar, the notification rules of a saved
 * search or tag and the "did you mean" block. The page "Search" is this page for the saved search or
 * tag that id names as SpecialFolders.getFolderId writes it.
 */
public class Issues_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Issues per page, used both for the list's offset and for the pager's page count.
   */
  public static final int PAGE_SIZE = 10;
  private String folderId;
  private String query;
  private int page;
  private FilterData filterData;
  private TemplateComponent tagsToolbar;
  private TemplateComponent notificationRules;
  private TemplateComponent didYouMean;
  private TemplateComponent issueList;

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  protected void onEnter() {
    // the list's toggler of a sidebar: this page has none
    BaseApplication.setSessionField("sidebarHidden", true, true);
    Map<String, Object> url = templateActionController.getActionParameters();
    // For Search, the id is resolved to a prefixed folder id, which is null when no saved search
    // or tag matches; otherwise folderId comes straight from the URL and is null when absent.
    folderId = ("Search".equals(getTemplateName()) ?
      getFqFolderId((String) url.get("id")) :
      (String) url.get("folderId")
    );
    // A missing q becomes the empty query.
    query = (url.get("q") == null ?
      "" :
      (String) url.get("q")
    );
    // p is at least 1, and an unparsable value also gives 1: p=0 or p=-3 gives 1, p=abc gives 1,
    // p=4 gives 4.
    try {
      page = (url.get("p") == null ?
        1 :
        Math.max(1, Integer.parseInt((String) url.get("p")))
      );
    } catch (NumberFormatException e) {
      page = 1;
    }
    Entity user = CurrentUserResidence.getResident();
    Entity folder = IssueFolderImpl.findById(folderId);
    Entity searchRequest = SearchRequestImpl.getSearchRequest(user);
    // filterData is shared by the title, the did-you-mean block, the issue list and the pager.
    filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).search(query, folder, searchRequest);
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("user", user);
    tagsToolbar = new UsersToolbarTags_HtmlTemplateComponent(this, "UsersToolbarTags", parameters);
    // Rules are shown only for a watch folder and a user who is not a guest. getRule creates an
    // empty rule when the user has none, so just viewing the page can store a new rule.
    if (folder != null && DnqUtils._instanceOf(folder, "WatchFolder") && !(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user))) {
      // A fresh map per child, so later puts never land in the map an earlier child was given.
      parameters = new HashMap<String, Object>();
      parameters.put("watchFolder", folder);
      parameters.put("rule", WatchRuleImpl.getRule(user, folder));
      notificationRules = new NotificationRules_HtmlTemplateComponent(this, "NotificationRules", parameters);
    }
    parameters = new HashMap<String, Object>();
    parameters.put("filterData", filterData);
    didYouMean = new DidYouMean_HtmlTemplateComponent(this, "DidYouMean", parameters);
    parameters = new HashMap<String, Object>();
    parameters.put("searchRequest", searchRequest);
    parameters.put("filterData", filterData);
    // Offset of the page's first issue: page 3 gives (3 - 1) * 10 = 20, with a limit of 10.
    parameters.put("pagerInfo", new PagerInfo((page - 1) * PAGE_SIZE, PAGE_SIZE));
    parameters.put("createdIssues", Collections.<Entity>emptyList());
    issueList = new IssueList_HtmlTemplateComponent(this, "IssueList", parameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"issues-page\">");
    builderContext.appendNewLine();
    builderContext.append("<h1>");
    // The title comes from the searched folder, the query and the application name, and is escaped
    // for HTML.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getPageTitle(filterData.getFolder(), query, ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    renderChild(tagsToolbar, builderContext);
    // Null unless onEnter found a watch folder and a non-guest user.
    if (notificationRules != null) {
      renderChild(notificationRules, builderContext);
    }
    renderChild(didYouMean, builderContext);
    renderChild(issueList, builderContext);
    // found is the number of issues that getIssues(true, false) returns for the search, and it
    // drives the pager below.
    int found = QueryOperations.getSize(filterData.getIssues(true, false));
    builderContext.append("<div class=\"pager\">");
    if (page > 1) {
      builderContext.append("<a class=\"previous\" href=\"" + HtmlStringUtil.html(getPageUrl(page - 1)) + "\">Previous</a> ");
    }
    // The page total is found / PAGE_SIZE rounded up, and at least 1: found 0 gives 1, found 10
    // gives 1, found 11 gives (11 + 9) / 10 = 2.
    builderContext.append(HtmlStringUtil.html("Page " + page + " of " + Math.max(1, (found + PAGE_SIZE - 1) / PAGE_SIZE)));
    // Next appears only while issues remain beyond this page: page 2 with found 20 shows none (20
    // < 20 is false); with found 21 it shows.
    if (page * PAGE_SIZE < found) {
      builderContext.append(" <a class=\"next\" href=\"" + HtmlStringUtil.html(getPageUrl(page + 1)) + "\">Next</a>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Each child gets its template name as its ref name and is registered with this component before
   * being built into the output.
   */
  private void renderChild(TemplateComponent child, TBuilderContext builderContext) {
    child.setRefName(child.getTemplateName());
    addChildTemplateComponent(child.getTemplateName(), child);
    TemplateComponent.buildTemplateComponent(child, builderContext);
  }

  /**
   * The id carries no type prefix and a saved search and a tag may share a local id: the name tells
   * them apart.
   */
  private static String getFqFolderId(String id) {
    // The saved-search prefix is tried before the tag prefix, so when both match, the saved search
    // wins.
    for (String prefix : new String[]{"$s$-", "$t$-"}) {
      Entity folder = IssueFolderImpl.findById(prefix + id);
      if (folder != null && SpecialFolders.getFolderId(folder).equals(id)) {
        return prefix + id;
      }
    }
    return null;
  }

  /**
   * Pager links always point at the Issues template with the prefixed folderId, even when the page
   * was reached as Search.
   */
  private String getPageUrl(int page) {
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", folderId), new QueryParameter("q", query), new QueryParameter("p", String.valueOf(page)));
  }
}
