/*
 * Maps ForbiddenException to a 403 response with the base ErrorBean entity.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ForbiddenExceptionMapper extends BaseExceptionMapper<ForbiddenException> {
  @Override
  public Response.Status getStatus(ForbiddenException e) {
    return Response.Status.FORBIDDEN;
  }
}
