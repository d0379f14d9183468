package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class RESTNotFoundExceptionMapper extends BaseExceptionMapper<RESTNotFoundException> {
  @Override
  public Response.Status getStatus(RESTNotFoundException e) {
    return Response.Status.NOT_FOUND;
  }
}
