/*
 * Handles Jersey's ParamException for request parameters. When the exception has a cause, the
 * mapper registered in the restResourceContainer bean for that cause's exact class answers
 * instead. For example, a LogicException thrown by a converter gets that mapper's response. A
 * subclass of a mapped exception, or an unmapped cause, falls back to 400 with a ParamErrorBean.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.ParamException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Provider
public class ParamExceptionMapper extends BaseExceptionMapper<ParamException> {
  @Override
  public Response toResponse(ParamException t) {
    Throwable cause = t.getCause();
    if (cause != null && cause != t) {
      javax.ws.rs.ext.ExceptionMapper exceptionMapper = MapSequence.fromMap(((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).getExceptionMappers()).get(cause.getClass());
      if (exceptionMapper != null) {
        return exceptionMapper.toResponse(cause);
      }
    }
    return super.toResponse(t);
  }

  @Override
  public Response.Status getStatus(ParamException e) {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(ParamException t) {
    return new ParamErrorBean(t);
  }
}
