// Stand-in for the web framework's response action (the maker's page runtime is not published).
package webr.framework.runtime.response;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ResponseAction {
  // Writes this result to the response; an action with nothing to write answers 204.
  default void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }
}
