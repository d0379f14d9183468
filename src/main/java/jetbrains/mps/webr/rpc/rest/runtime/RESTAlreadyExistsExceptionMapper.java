package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class RESTAlreadyExistsExceptionMapper extends BaseExceptionMapper<RESTAlreadyExistsException> {
  @Override
  public Response.Status getStatus(RESTAlreadyExistsException e) {
    return Response.Status.CONFLICT;
  }
}
