/*
 * Drives the notification template pages over HTTP as root. A guest gets 403, the list is read,
 * and the "Issue change" link is followed by an action event whose JSON reply carries the editor's
 * URL. Editor events then preview, save, revert and reset the subject, and the stored template and
 * the issueChangeRenderer output are checked after each. get() and post() send the root cookie,
 * and find() fails the test when its pattern doesn't match.
 */
package jetbrains.youtrack.notifications.ui;

import static jetbrains.charisma.main.PageWindow.logIn;
import static jetbrains.charisma.main.PageWindow.postEvent;
import static jetbrains.charisma.main.PageWindow.request;
import static jetbrains.charisma.main.PageWindow.windowId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.main.ProgramTestBase;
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
  private Server server;
  /**
   * Set after root logs in; get() and post() send it with every request.
   */
  private String cookie;

  @Test
  public void editPreviewSaveRevertReset() throws Exception {
    server = ProgramTestBase.start();
    try {
      // No cookie, so no session, and the list is refused with 403.
      assertEquals(403, request(server, "GET", "/NotificationTemplates", null).getResponseCode());
      cookie = logIn(server, "root", "root");
      String list = get("/NotificationTemplates");
      assertTrue(list, list.contains(">Issue change</a>") && list.contains(">Issue notice</a>") && list.contains(">footer.ftl</a>"));
      // The link's p0 value is scraped from the list HTML and posted back with the click event.
      String redirect = post(windowId(list), "NotificationTemplates.actionLink:click", "p0", find("p0=\"([^\"]*)\"[^>]*>Issue change</a>", list));
      // The click reply is JSON whose "url" leads to the editor page.
      String editor = get(find("\"url\":\"([^\"]*)\"", redirect));
      String window = windowId(editor);
      String defaultSubject = find("name=\"" + EDITOR + "-subjectInput\"[^>]*value=\"([^\"]*)\"", editor).replace("&quot;", "\"");
      // The default body from the classpath is sent with every save, so only the subject changes.
      String body = IOUtils.toString(getClass().getClassLoader().getResourceAsStream("templates/email/issue_change_email_body.ftl"), StandardCharsets.UTF_8);

      // An unknown path such as issue.nothing.here renders as [error] in place, while the rest of
      // the preview still renders with the sample data ("Sample issue").
      String preview = post(window, EDITOR + ".previewButton:click", EDITOR + "-subjectInput", "Re: ${issue.summary}", EDITOR + "-bodyInput", "<p>${issue.nothing.here}</p>");
      assertTrue(preview, preview.contains("Re: Sample issue") && preview.contains("<p>[error]</p>"));
      // The unterminated "${" fails to parse, so the save answers with an error and the stored
      // subject stays the default.
      assertTrue(post(window, EDITOR + ".saveButton:click", EDITOR + "-subjectInput", "Re: ${", EDITOR + "-bodyInput", body).contains("\"error\":true"));
      assertEquals(defaultSubject, templates().getPersistentTemplateContent(SUBJECT));

      assertTrue(post(window, EDITOR + ".saveButton:click", EDITOR + "-subjectInput", "Re: ${issue.summary}", EDITOR + "-bodyInput", body).contains("sucessfully saved"));
      assertEquals("Re: ${issue.summary}", templates().getPersistentTemplateContent(SUBJECT));
      // renderSubject() renders with TestDataBuilder's sample data, so the saved template yields
      // "Re: Sample issue".
      assertEquals("Re: Sample issue", renderSubject());
      // Revert ignores the posted "unsaved" and returns the stored subject inside escaped JSON.
      assertTrue(post(window, EDITOR + ".revertButton:click", EDITOR + "-subjectInput", "unsaved", EDITOR + "-bodyInput", body).contains("value=\\\"Re: ${issue.summary}\\\""));

      post(window, EDITOR + ":methodCall_resetToDefault");
      assertEquals(defaultSubject, templates().getPersistentTemplateContent(SUBJECT));
      // After the reset the default subject renders the sample issue as "SP-1 Sample issue".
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

  private static String find(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    // The failure message carries both the pattern and the text searched; group 1 of the first
    // match is returned.
    assertTrue(regex + " in " + text, matcher.find());
    return matcher.group(1);
  }

  private String get(String path) throws Exception {
    HttpURLConnection connection = request(server, "GET", path, cookie);
    // get() requires status 200, while post() reads the reply whatever its status.
    assertEquals(200, connection.getResponseCode());
    return read(connection.getInputStream());
  }

  private String post(String windowId, String eventName, String... fields) throws Exception {
    return read(postEvent(server, cookie, windowId, eventName, fields).getInputStream());
  }

  private static String read(InputStream in) throws Exception {
    return IOUtils.toString(in, StandardCharsets.UTF_8);
  }
}
