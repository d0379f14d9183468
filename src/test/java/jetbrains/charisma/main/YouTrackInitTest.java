package jetbrains.charisma.main;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class YouTrackInitTest {
  @Test
  public void restRequestsAreAnsweredByJersey() throws Exception {
    File databaseDir = Files.createTempDirectory("store").toFile();
    Server server = YouTrackInit.start(0, databaseDir);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + YouTrackInit.getPort(server) + "/rest/nothing").openConnection();
      assertEquals(404, connection.getResponseCode());
    } finally {
      server.stop();
    }
  }
}
