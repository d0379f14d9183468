/*
 * Catch-all mapper that turns any other Exception into a 500 response. Its own log field hides the
 * base one, so a failure is logged at warn level by the base toResponse and again at error level
 * in getEntity.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
public class ExceptionMapper extends BaseExceptionMapper<Exception> {
  protected static Log log = LogFactory.getLog(ExceptionMapper.class);

  public ExceptionMapper() {
  }

  @Override
  public Response.Status getStatus(Exception e) {
    return Response.Status.INTERNAL_SERVER_ERROR;
  }

  @Override
  public Object getEntity(Exception t) {
    if (log.isErrorEnabled()) {
      log.error("Exception while processing rest request", t);
    }
    return new ErrorBean(t, getStatus(t).getStatusCode());
  }
}
