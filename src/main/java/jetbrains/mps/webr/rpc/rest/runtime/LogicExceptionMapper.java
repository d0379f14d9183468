/*
 * Maps LogicException to 400. Its getEntity builds the same ErrorBean the base default would, and
 * the class carries no @Provider annotation.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

public class LogicExceptionMapper extends BaseExceptionMapper<LogicException> {
  public LogicExceptionMapper() {
  }

  @Override
  public Response.Status getStatus(LogicException t) {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(LogicException t) {
    return new ErrorBean(t, getStatus(t).getStatusCode());
  }
}
