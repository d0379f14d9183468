/*
 * Maps BadRequestException to a 400 response with the base class's ErrorBean entity.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class BadRequestExceptionMapper extends BaseExceptionMapper<BadRequestException> {
  @Override
  public Response.Status getStatus(BadRequestException e) {
    return Response.Status.BAD_REQUEST;
  }
}
