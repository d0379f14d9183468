package jetbrains.youtrack.notifications.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.DatabaseTemplateController;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * Job 4: the administrator lists the notification templates, edits the subject of one, previews,
 * saves (the renderer uses it from then on), reverts and resets it to the default.
 */
public class NotificationTemplatesPageTest {
  private static final String EDITOR = "TypedNotificationTemplates.editor";
  private static final String SUBJECT = "issue_change_email_subject.ftl";
  private String base;
  private String cookie;

  @Test
  public void editPreviewSaveRevertReset() throws Exception {
    Server server = YouTrackInit.start(0, Files.createTempDirectory("store").toFile());
    try {
      base = "http://localhost:" + YouTrackInit.getPort(server);
      assertEquals(403, connect("/NotificationTemplates", null).getResponseCode());
      cookie = connect("/rest/user/login?login=root&password=root", "").getHeaderField("Set-Cookie").split(";")[0];
      String list = get("/NotificationTemplates");
      assertTrue(list, list.contains(">Issue change</a>") && list.contains(">Issue notice</a>") && list.contains(">footer.ftl</a>"));
      String redirect = post(windowId(list), "NotificationTemplates.actionLink:click", "p0", find("p0=\"([^\"]*)\"[^>]*>Issue change</a>", list));
      String editor = get(find("\"url\":\"([^\"]*)\"", redirect));
      String window = windowId(editor);
      String defaultSubject = find("name=\"" + EDITOR + "-subjectInput\"[^>]*value=\"([^\"]*)\"", editor).replace("&quot;", "\"");
      String body = IOUtils.toString(getClass().getClassLoader().getResourceAsStream("templates/email/issue_change_email_body.ftl"), StandardCharsets.UTF_8);

      String preview = post(window, EDITOR + ".previewButton:click", EDITOR + "-subjectInput", "Re: ${issue.summary}", EDITOR + "-bodyInput", "<p>${issue.nothing.here}</p>");
      assertTrue(preview, preview.contains("Re: Sample issue") && preview.contains("<p>[error]</p>"));
      assertTrue(post(window, EDITOR + ".saveButton:click", EDITOR + "-subjectInput", "Re: ${", EDITOR + "-bodyInput", body).contains("\"error\":true"));
      assertEquals(defaultSubject, templates().getPersistentTemplateContent(SUBJECT));

      assertTrue(post(window, EDITOR + ".saveButton:click", EDITOR + "-subjectInput", "Re: ${issue.summary}", EDITOR + "-bodyInput", body).contains("sucessfully saved"));
      assertEquals("Re: ${issue.summary}", templates().getPersistentTemplateContent(SUBJECT));
      assertEquals("Re: Sample issue", renderSubject());
      assertTrue(post(window, EDITOR + ".revertButton:click", EDITOR + "-subjectInput", "unsaved", EDITOR + "-bodyInput", body).contains("value=\\\"Re: ${issue.summary}\\\""));

      post(window, EDITOR + ":methodCall_resetToDefault");
      assertEquals(defaultSubject, templates().getPersistentTemplateContent(SUBJECT));
      assertEquals("SP-1 Sample issue", renderSubject());
    } finally {
      server.stop();
    }
  }

  private static DatabaseTemplateController templates() {
    return (DatabaseTemplateController) ServiceLocator.getBean("dbTemplateController");
  }

  private static String renderSubject() {
    FreemarkerTemplateRenderer renderer = (FreemarkerTemplateRenderer) ServiceLocator.getBean("issueChangeRenderer");
    return renderer.render(new TestDataBuilder().getTemplateDataFor(renderer), NotificationComponentType.EMAIL_SUBJECT);
  }

  private static String windowId(String page) {
    return find("Webr\\.init\\(\"([^\"]+)\"", page);
  }

  private static String find(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    assertTrue(regex + " in " + text, matcher.find());
    return matcher.group(1);
  }

  private String get(String path) throws Exception {
    HttpURLConnection connection = connect(path, null);
    assertEquals(200, connection.getResponseCode());
    return read(connection.getInputStream());
  }

  private String post(String windowId, String eventName, String... fields) throws Exception {
    StringBuilder form = new StringBuilder("windowId=" + windowId + "&eventName=" + URLEncoder.encode(eventName, "UTF-8"));
    for (int i = 0; i < fields.length; i += 2) {
      form.append('&').append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
    }
    return read(connect("/_event", form.toString()).getInputStream());
  }

  private HttpURLConnection connect(String path, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    return connection;
  }

  private static String read(InputStream in) throws Exception {
    return IOUtils.toString(in, StandardCharsets.UTF_8);
  }
}
