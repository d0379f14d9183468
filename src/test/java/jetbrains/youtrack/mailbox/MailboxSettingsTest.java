/*
 * Starts the program in debug mode, adds a second user who is not an administrator, and drives the
 * Settings page through its event calls. Root sees the mail settings block hidden on the page,
 * opens the dialog, has a fetch period of 0 rejected and 30 accepted. The test then checks that 30
 * reached both the running lifecycle bean and the store's setting. Jane's save of 5 is refused and
 * leaves the period at 30, and the server is stopped in finally whatever the assertions do.
 */
package jetbrains.youtrack.mailbox;

import static jetbrains.charisma.main.PageWindow.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.main.PageWindow;
import jetbrains.charisma.main.ProgramTestBase;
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
  /**
   * The dialog's event names are built from this prefix, and its input is addressed as "id_" +
   * prefix + "-fetchPeriod".
   */
  private static final String DIALOG = "Settings.settingsDialog";
  /**
   * Set by the test before settings() is called, because settings() opens each page window against
   * it.
   */
  private Server server;

  @Test
  public void theLinkOpensTheDialogWhereAdministratorsSetTheFetchPeriod() throws Exception {
    // Set before ProgramTestBase.start(), so the program started below runs in debug mode.
    System.setProperty("app.debug", "true");
    server = ProgramTestBase.start();
    try {
      _Txn.run(() -> InitialData.createUser("jane", "secret", "Jane", null));
      PageWindow page = settings("root", "root");
      assertTrue(page.getHtml(), page.getHtml().contains(">Common Settings</a>") && page.getHtml().contains("<a href=\"/MailboxSeenMessages\">Processed Messages</a>"));
      // The dialog markup is already in the page but hidden until the click event returns it.
      assertTrue(page.getHtml(), page.getHtml().contains("style=\"display: none\""));
      String dialog = page.event("Settings.settings:click");
      // The event reply escapes quotes with backslashes, hence the escaped value; 60 is the period
      // shown before any save.
      assertTrue(dialog, dialog.contains("Mail Settings") && dialog.contains("value=\\\"60\\\"") && !(dialog.contains("display: none")));
      assertTrue(page.event(DIALOG + ".save:click", "id_" + DIALOG + "-fetchPeriod", "0").contains("at least 1"));
      assertTrue(page.event(DIALOG + ".save:click", "id_" + DIALOG + "-fetchPeriod", "30").contains("Mail is fetched every 30 seconds."));
      // The new period must reach both the lifecycle bean in memory and the store, where it is
      // kept as the string "30" under FETCH_PERIOD.
      assertEquals(30, ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getFetchPeriod());
      assertEquals("30", ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getSetting(MailboxLifecycle.FETCH_PERIOD));
      PageWindow janes = settings("jane", "secret");
      janes.event("Settings.settings:click");
      String refused = janes.event(DIALOG + ".save:click", "id_" + DIALOG + "-fetchPeriod", "5");
      assertTrue(refused, refused.contains("Only administrators"));
      // Jane's refused save of 5 leaves root's 30 in place.
      assertEquals(30, ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getFetchPeriod());
    } finally {
      // Stopped in finally so a failed assertion does not leave Jetty holding its port.
      server.stop();
    }
  }

  /**
   * The page "Settings" opened by a user in a window of its own.
   */
  private PageWindow settings(String login, String password) throws Exception {
    // logIn returns the session cookie that the window then sends; any page showing "Internal
    // error" fails the test before the window is returned.
    PageWindow page = new PageWindow(server, "/Settings", logIn(server, login, password));
    assertFalse(page.getHtml().contains("Internal error"));
    return page;
  }
}
