/*
 * Runs a local prosody XMPP server on a free port with the accounts "tracker" (used by the program
 * to send) and "wendy". Wendy logs in through Smack, and every message body she receives is
 * queued. The program is then configured with Jabber on and SMTP off, and data is made so that
 * wendy's saved search covers a new issue. The test waits for the creation notice and then for the
 * notice of a summary change. The processor's wait is cut to 500 ms and restored in finally, where
 * the XMPP connection, Jetty and prosody are also shut down.
 */
package jetbrains.youtrack.notifications;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.eclipse.jetty.server.Server;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/**
 * Job 2: the change of a watched issue reaches a user with a Jabber account by XMPP (a prosody
 * server on loopback, started here), and no mail goes out while SMTP is off.
 */
public class IssueChangeJabberTest {
  @Test(timeout = 60000)
  public void watcherGetsTheChangeByJabber() throws Exception {
    // assumeTrue makes JUnit skip the test, not fail it, where the prosody binary is absent.
    assumeTrue("prosody is installed", new File("/usr/bin/prosody").exists());
    File dir = Files.createTempDirectory("prosody").toFile();
    // Port 0 lets the OS pick a free port; the socket is closed on return so that prosody can bind
    // it.
    int port = freePort();
    Process prosody = startProsody(dir, port);
    // The wait is a static setting shared with other tests, so its old value is kept for the
    // finally block.
    long wait = NotificationJobProcessor.getTimeToWaitBeforeSend();
    // 500 ms keeps each notice well inside the 20-second polls below.
    NotificationJobProcessor.setTimeToWaitBeforeSend(500);
    Server server = ProgramTestBase.start();
    XMPPConnection wendy = null;
    try {
      // The host and the service name are both "localhost" to match prosody's VirtualHost.
      wendy = new XMPPConnection(new ConnectionConfiguration("localhost", port, "localhost"));
      wendy.connect();
      wendy.login("wendy", "secret");
      final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
      // The listener runs on Smack's thread; the blocking queue hands each body over to the test
      // thread.
      wendy.addPacketListener(packet -> received.add(((Message) packet).getBody()), new PacketTypeFilter(Message.class));
      // SMTP is off, so port 25 is never used; Jabber is on at prosody's port.
      NotificationData.configure(false, 25, true, port);
      _Txn.run(() -> PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "jabberServer", "localhost", String.class));
      // The array lets the lambda hand the alex user and the issue out, since a lambda can only
      // capture effectively final locals.
      final Entity[] data = new Entity[2];
      _Txn.run(() -> {
        data[0] = NotificationData.user("alex", "alex@test", null);
        data[1] = NotificationData.issue(data[0], "P", "Crash");
        Entity watcher = NotificationData.user("wendy", "wendy@test", null);
        // The account must name the prosody user wendy at host localhost, or the notice has no
        // address.
        PrimitiveAssociationSemantics.set(watcher, "jabberAccountName", "wendy@localhost", String.class);
        NotificationData.watchedSearch(watcher, "Bugs", "project: P");
      });
      // poll gives null after 20 seconds, and the startsWith call then fails the test.
      String created = received.poll(20, TimeUnit.SECONDS);
      // The creation happened outside as(), so it is reported as made by Guest.
      assertTrue(created, created.startsWith("Guest changed P-1 Crash"));
      NotificationData.change(data[0], data[1], "summary", "Crash on start");
      String changed = received.poll(20, TimeUnit.SECONDS);
      assertTrue(changed, changed.contains("summary: Crash -> Crash on start") && changed.contains("Because you watch \"Bugs\" saved search."));
      // only Jabber: the issue records no mail notification
      _Txn.run(() -> assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(data[1], "notifiedUsers"))));
    } finally {
      // The static wait is restored first, before anything that might throw.
      NotificationJobProcessor.setTimeToWaitBeforeSend(wait);
      if (wendy != null) {
        wendy.disconnect();
      }
      server.stop();
      prosody.destroy();
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Prosody on loopback with the program's account "tracker" and the user "wendy".
   */
  private static Process startProsody(File dir, int port) throws Exception {
    // The config, pid file, data and logs all live in the temporary directory.
    File config = new File(dir, "prosody.cfg.lua");
    Files.write(config.toPath(), ("pidfile = \"" + dir + "/prosody.pid\"\n" +
        "data_path = \"" + dir + "\"\n" +
        "run_as_root = true\n" +
        "interfaces = { \"127.0.0.1\" }\n" +
        "c2s_ports = { " + port + " }\n" +
        "modules_disabled = { \"s2s\" }\n" +
        "modules_enabled = { \"roster\", \"saslauth\", \"disco\" }\n" +
        "c2s_require_encryption = false\n" +
        "allow_unencrypted_plain_auth = true\n" +
        "authentication = \"internal_plain\"\n" +
        "log = { error = \"" + dir + "/prosody.err\" }\n" +
        "VirtualHost \"localhost\"\n").getBytes(StandardCharsets.UTF_8));
    // Both accounts are registered, and waitFor makes each registration finish before the server
    // starts.
    for (String user : new String[]{"tracker", "wendy"}) {
      new ProcessBuilder("prosodyctl", "--config", config.getPath(), "register", user, "localhost", "secret").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "register.log")).start().waitFor();
    }
    Process prosody = new ProcessBuilder("prosody", "--config", config.getPath(), "-F").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "prosody.log")).start();
    // Tries a TCP connect up to 100 times at 100 ms intervals, about 10 seconds in all, and
    // returns the process as soon as one succeeds.
    for (int i = 0; i < 100; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return prosody;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("prosody didn't start");
  }
}
