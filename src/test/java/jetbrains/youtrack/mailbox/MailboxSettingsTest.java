package jetbrains.youtrack.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * Job 5: the settings block of mail to issue, in debug mode, and its dialog.
 */
public class MailboxSettingsTest {
  private static final String DIALOG = "Settings.settingsDialog";
  private Server server;

  @Test
  public void theLinkOpensTheDialogWhereAdministratorsSetTheFetchPeriod() throws Exception {
    System.setProperty("app.debug", "true");
    server = YouTrackInit.start(0, Files.createTempDirectory("store").toFile());
    try {
      _Txn.run(() -> InitialData.createUser("jane", "secret", "Jane", null));
      Page page = new Page("root", "root");
      assertTrue(page.html, page.html.contains(">Common Settings</a>") && page.html.contains("<a href=\"/MailboxSeenMessages\">Processed Messages</a>"));
      assertTrue(page.html, page.html.contains("style=\"display: none\""));
      String dialog = page.event("Settings.settings:click");
      assertTrue(dialog, dialog.contains("Mail Settings") && dialog.contains("value=\\\"60\\\"") && !(dialog.contains("display: none")));
      assertTrue(page.event(DIALOG + ".save:click", "id_" + DIALOG + "-fetchPeriod", "0").contains("at least 1"));
      assertTrue(page.event(DIALOG + ".save:click", "id_" + DIALOG + "-fetchPeriod", "30").contains("Mail is fetched every 30 seconds."));
      assertEquals(30, ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getFetchPeriod());
      assertEquals("30", ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getSetting(MailboxLifecycle.FETCH_PERIOD));
      Page janes = new Page("jane", "secret");
      janes.event("Settings.settings:click");
      String refused = janes.event(DIALOG + ".save:click", "id_" + DIALOG + "-fetchPeriod", "5");
      assertTrue(refused, refused.contains("Only administrators"));
      assertEquals(30, ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getFetchPeriod());
    } finally {
      server.stop();
    }
  }

  /**
   * The page "Settings" opened by a user in a window of its own, and the events sent to it.
   */
  private class Page {
    private final String cookie;
    private final String html;
    private final String windowId;

    private Page(String login, String password) throws Exception {
      String setCookie = request("POST", "/rest/user/login?login=" + login + "&password=" + password, null, null).getHeaderField("Set-Cookie");
      cookie = setCookie.substring(0, setCookie.indexOf(';'));
      html = body(request("GET", "/Settings", cookie, null));
      Matcher matcher = Pattern.compile("Webr.init\\(\"([^\"]+)\"").matcher(html);
      assertTrue(html, matcher.find());
      windowId = matcher.group(1);
      assertFalse(html.contains("Internal error"));
    }

    private String event(String eventName, String... fields) throws Exception {
      StringBuilder form = new StringBuilder("windowId=" + windowId + "&eventName=" + URLEncoder.encode(eventName, "UTF-8"));
      for (int i = 0; i < fields.length; i += 2) {
        form.append('&').append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
      }
      return body(request("POST", "/_event", cookie, form.toString()));
    }
  }

  private HttpURLConnection request(String method, String path, String cookie, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + YouTrackInit.getPort(server) + path).openConnection();
    connection.setRequestMethod(method);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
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
