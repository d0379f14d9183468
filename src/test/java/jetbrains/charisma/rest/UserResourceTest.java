/*
 * Creates a second user and a saved search owned by root once, then calls the user REST endpoints
 * of the started program over HTTP through the XML helper. Sessions come from logging in and are
 * passed on as a cookie string; a null cookie makes the request without a session. Each test
 * checks status codes and attribute text in the XML answers.
 */
package jetbrains.charisma.rest;

import static jetbrains.charisma.main.PageWindow.body;
import static jetbrains.charisma.main.PageWindow.xmlRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.HttpURLConnection;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user REST API of the started program: log in, current user, profiles, saved searches.
 */
public class UserResourceTest extends ProgramTestBase {
  @BeforeClass
  public static void createData() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        InitialData.createUser("jane", "secret", "Jane Doe", "jane@example.com");
        // The search request is owned by root and aggregates one saved query, which the
        // saved-searches test later finds under root.
        Entity searchRequest = newEntity("SearchRequest");
        DirectedAssociationSemantics.setToOne(searchRequest, "owner", root());
        Entity savedQuery = newEntity("SavedQuery");
        PrimitiveAssociationSemantics.set(savedQuery, "name", "Open bugs", String.class);
        PrimitiveAssociationSemantics.set(savedQuery, "query", "#Unresolved", String.class);
        AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", savedQuery);
      }
    });
  }

  @Test
  public void logIn() throws Exception {
    // Credentials travel as query parameters: a good pair answers 200 with '<login>ok</login>' and
    // sets a session cookie, a wrong password gives 403 and a missing password 400.
    HttpURLConnection ok = request("POST", "/rest/user/login?login=root&password=root", null);
    assertEquals(200, ok.getResponseCode());
    assertEquals("<login>ok</login>", body(ok));
    assertNotNull(ok.getHeaderField("Set-Cookie"));
    HttpURLConnection wrong = request("POST", "/rest/user/login?login=root&password=wrong", null);
    assertEquals(403, wrong.getResponseCode());
    assertTrue(body(wrong).contains("Incorrect login or password."));
    assertEquals(400, request("POST", "/rest/user/login?login=root", null).getResponseCode());
  }

  @Test
  public void equalPasswordsAreStoredApartAndAnEarlierStoresHashStillLogsIn() throws Exception {
    String[] stored = _Txn.eval(() -> {
      // Created with no password, then given a fixed stored value; the test requires this value to
      // accept 'secret' at login, so the login check still reads values stored in that form.
      Entity old = InitialData.createUser("old", null, null, null);
      PrimitiveAssociationSemantics.set(old, "password", "2bb1b87d13acad6621975845e70f331de99e587ba9d7a8235e210fccde5a0411", String.class);
      // Both users were created with the password 'secret', yet their stored values must differ,
      // so a stored value depends on more than the password.
      return new String[]{PrimitiveAssociationSemantics.get(InitialData.createUser("joe", "secret", null, null), "password", String.class, null), PrimitiveAssociationSemantics.get(UserImpl.findByLogin("jane"), "password", String.class, null)};
    });
    assertTrue(stored[0], !(stored[0].equals(stored[1])));
    for (String login : new String[]{"joe", "old"}) {
      assertEquals(200, request("POST", "/rest/user/login?login=" + login + "&password=secret", null).getResponseCode());
      // A single letter in another case is refused, for the newly stored form as well as the fixed
      // one.
      assertEquals(403, request("POST", "/rest/user/login?login=" + login + "&password=secreT", null).getResponseCode());
    }
  }

  @Test
  public void currentUserIsTheLoggedInOneElseTheGuest() throws Exception {
    String current = body(request("GET", "/rest/user/current", logIn("jane", "secret")));
    assertTrue(current, current.contains("login=\"jane\"") && current.contains("email=\"jane@example.com\"") && current.contains("fullName=\"Jane Doe\""));
    // Without a cookie the current user is the guest account.
    assertTrue(body(request("GET", "/rest/user/current", null)).contains("login=\"guest\""));
  }

  @Test
  public void profilesNeedASessionAndTheRightToReadThem() throws Exception {
    String root = logIn("root", "root");
    assertTrue(body(request("GET", "/rest/user/jane", root)).contains("fullName=\"Jane Doe\""));
    assertTrue(body(request("GET", "/rest/user/bylogin/jane", root)).contains("login=\"jane\""));
    // An unknown login answers 404, and with no session even an existing profile answers 403.
    assertEquals(404, request("GET", "/rest/user/nobody", root).getResponseCode());
    assertEquals(403, request("GET", "/rest/user/jane", null).getResponseCode());
    String jane = logIn("jane", "secret");
    // A session of the second user alone is enough to read that user's own profile.
    assertEquals(200, request("GET", "/rest/user/jane", jane).getResponseCode());
    // Without READ_USER only one's own profile may be read.
    assertEquals(403, request("GET", "/rest/user/bylogin/root", jane).getResponseCode());
  }

  @Test
  public void savedSearchesOfAUser() throws Exception {
    String root = logIn("root", "root");
    // Both URL forms answer with root's saved query, so either one lists a user's saved searches.
    for (String path : new String[]{"/rest/user/root/filter", "/rest/user/filters/root"}) {
      String queries = body(request("GET", path, root));
      assertTrue(queries, queries.contains("name=\"Open bugs\"") && queries.contains("query=\"#Unresolved\""));
    }
  }

  private static String logIn(String login, String password) throws Exception {
    // Logs in through the REST API and returns the cookie string the other requests pass along.
    return PageWindow.logIn(server, login, password);
  }

  private static HttpURLConnection request(String method, String path, String cookie) throws Exception {
    return xmlRequest(server, method, path, cookie);
  }
}
