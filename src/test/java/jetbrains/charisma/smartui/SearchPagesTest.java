package jetbrains.charisma.smartui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.customfields.CustomFieldsTestBase;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.workspace.DidYouMean_HtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.BeforeClass;
import org.junit.Test;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Saved searches, tags, "did you mean" and the search debug page of the started program, as root
 * and as Jane, who is no admin: "Alpha" has A-1 "Crash on start" (Open) and A-2 "Slow search"
 * (Fixed, tagged "Star" by root); root's saved search "Fixed ones" is "State: Fixed".
 */
public class SearchPagesTest extends CustomFieldsTestBase {
  private static Entity crash;
  private static Entity slow;
  private static Entity saved;

  @BeforeClass
  public static void createData() {
    _Txn.run(() -> {
      InitialData.createUser("jane", "secret", "Jane Doe", null);
      Entity alpha = project("Alpha", "A");
      field(alpha, "State", "stateFieldType");
      crash = issue(alpha, "Crash on start");
      set(crash, "State", type("stateFieldType").createValueFromString("Open"));
      slow = issue(alpha, "Slow search");
      set(slow, "State", type("stateFieldType").createValueFromString("Fixed"));
      Entity root = UserImpl.findByLogin("root");
      IssueTagImpl.addTag(slow, root, "Star");
      saved = SavedQueryImpl.constructor("Fixed ones", "State: Fixed");
      AggregationAssociationSemantics.setManyToOne(SearchRequestImpl.getSearchRequest(root), "savedQueries", "searchRequest", saved);
    });
    ((TextIndexManagerImpl) ServiceLocator.getBean("textIndexManager")).waitForPendingDocs();
    // a page of the "did you mean" block alone, for the search in its query string
    BaseApplication.registerController("DidYouMeanPage", new RootTemplateController("DidYouMeanPage") {
      public ActionController createAction(String idParameterValue, String windowId) {
        return new TemplateActionController("DidYouMeanPage", windowId, this) {
          public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            Entity request = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("filterData", ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(request, "SearchRequest")).search((String) getActionParameters().get("q"), null, request));
            TemplateComponent component = new DidYouMean_HtmlTemplateComponent(this, "DidYouMean", parameters);
            component.setRefName("DidYouMean");
            return component;
          }
        };
      }
    });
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
    String converted = body(request("/DidYouMeanPage?q=" + URLEncoder.encode("open crash", "UTF-8"), root, null));
    assertTrue(converted, converted.contains("&quot;State: Open crash&quot;</a>?") && converted.contains("It matches 1 issue."));
    String similar = body(request("/DidYouMeanPage?q=" + URLEncoder.encode("State: Fixed", "UTF-8"), root, null));
    assertTrue(similar, similar.contains("&quot;Fixed ones&quot;") && similar.contains("Set it as a context?") && similar.contains("Never suggest"));
    event(similar, root, "DidYouMean.neverSuggest:click");
    _Txn.run(() -> assertTrue(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(UserImpl.findByLogin("root"), "profile"), "disableDidYouMeanForSearches", Boolean.class, null)));
    String off = body(request("/DidYouMeanPage?q=" + URLEncoder.encode("State: Fixed", "UTF-8"), root, null));
    assertTrue(off, !(off.contains("Fixed ones")));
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

  private static String event(String page, String cookie, String eventName) throws Exception {
    Matcher matcher = Pattern.compile("Webr.init\\(\"([^\"]+)\"").matcher(page);
    assertTrue(page, matcher.find());
    return body(request("/_event", cookie, "windowId=" + matcher.group(1) + "&eventName=" + URLEncoder.encode(eventName, "UTF-8")));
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
