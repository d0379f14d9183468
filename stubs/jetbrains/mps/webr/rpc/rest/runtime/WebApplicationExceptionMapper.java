// Stand-in of the maker's REST runtime (not published): keeps Jersey's own answers (e.g. 404 for an unknown path) from the catch-all ExceptionMapper.
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class WebApplicationExceptionMapper implements javax.ws.rs.ext.ExceptionMapper<WebApplicationException> {
  public Response toResponse(WebApplicationException e) {
    return e.getResponse();
  }
}
