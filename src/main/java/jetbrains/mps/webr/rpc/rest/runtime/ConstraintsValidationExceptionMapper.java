/*
 * Maps ConstraintsValidationException to 400 with an ErrorBean. It has no @Provider annotation;
 * RestResourceContainer.setExceptionMappers registers mapper instances taken from its map.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;

public class ConstraintsValidationExceptionMapper extends BaseExceptionMapper<ConstraintsValidationException> {
  public ConstraintsValidationExceptionMapper() {
  }

  @Override
  public Response.Status getStatus(ConstraintsValidationException t) {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(ConstraintsValidationException t) {
    return new ErrorBean(t, Response.Status.BAD_REQUEST.getStatusCode());
  }
}
