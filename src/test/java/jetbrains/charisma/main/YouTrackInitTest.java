/*
 * Checks that the started program answers an unknown REST path with 404.
 */
package jetbrains.charisma.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YouTrackInitTest extends ProgramTestBase {
  @Test
  public void restRequestsAreAnsweredByJersey() throws Exception {
    assertEquals(404, PageWindow.request(server, "GET", "/rest/nothing", null).getResponseCode());
  }
}
