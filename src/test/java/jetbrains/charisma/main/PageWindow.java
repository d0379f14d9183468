package jetbrains.charisma.main;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;

/**
 * A page of the started program opened by a logged-in user in a window of its own, and the
 * widget events posted to it as the client script posts them; the HTTP requests of the tests.
 */
public class PageWindow {
  public static final String FORM = "application/x-www-form-urlencoded";
  private final Server server;
  private final String cookie;
  private final String html;
  private final String windowId;

  public PageWindow(Server server, String path, String cookie) throws Exception {
    this.server = server;
    this.cookie = cookie;
    html = body(server, path, cookie);
    windowId = windowId(html);
  }

  public String getHtml() {
    return html;
  }

  public String getCookie() {
    return cookie;
  }

  public String getWindowId() {
    return windowId;
  }

  /**
   * The answer to the event with the form fields given as name, value, ...
   */
  public String event(String eventName, String... fields) throws Exception {
    return body(postEvent(server, cookie, windowId, eventName, fields));
  }

  /**
   * The event posted to the window with the form fields given as name, value, ...
   */
  public static HttpURLConnection postEvent(Server server, String cookie, String windowId, String eventName, String... fields) throws Exception {
    StringBuilder form = new StringBuilder("windowId=" + windowId + "&eventName=" + URLEncoder.encode(eventName, "UTF-8"));
    for (int i = 0; i < fields.length; i += 2) {
      form.append('&').append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
    }
    return send(request(server, "POST", "/_event", cookie), FORM, form.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The id of the page's window, as its script starts it.
   */
  public static String windowId(String html) {
    Matcher matcher = Pattern.compile("Webr.init\\(\"([^\"]+)\"").matcher(html);
    assertTrue(html, matcher.find());
    return matcher.group(1);
  }

  /**
   * The session cookie of the user.
   */
  public static String logIn(Server server, String login, String password) throws Exception {
    String cookie = request(server, "POST", "/rest/user/login?login=" + login + "&password=" + password, null).getHeaderField("Set-Cookie");
    return cookie.substring(0, cookie.indexOf(';'));
  }

  public static String url(Server server, String path) {
    return "http://localhost:" + YouTrackInit.getPort(server) + path;
  }

  /**
   * The request, not sent yet: the caller may still set it up or send content.
   */
  public static HttpURLConnection request(Server server, String method, String path, String cookie) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url(server, path)).openConnection();
    connection.setRequestMethod(method);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    return connection;
  }

  /**
   * A request of the REST API for an answer in XML.
   */
  public static HttpURLConnection xmlRequest(Server server, String method, String path, String cookie) throws Exception {
    HttpURLConnection connection = request(server, method, path, cookie);
    connection.setRequestProperty("Accept", "application/xml");
    return connection;
  }

  public static HttpURLConnection send(HttpURLConnection connection, String contentType, byte[] content) throws Exception {
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", contentType);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(content);
    }
    return connection;
  }

  /**
   * The body of the answer to a GET of the path.
   */
  public static String body(Server server, String path, String cookie) throws Exception {
    return body(request(server, "GET", path, cookie));
  }

  public static String body(HttpURLConnection connection) throws Exception {
    try (InputStream in = (connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
