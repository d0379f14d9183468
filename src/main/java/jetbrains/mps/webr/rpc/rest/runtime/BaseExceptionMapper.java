/*
 * Common JAX-RS exception mapper. toResponse logs the failure with the current request URI, then
 * builds the response from four hooks: status, which every subclass must supply, plus headers,
 * entity and entity tag, which subclasses may override.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public abstract class BaseExceptionMapper<T extends Throwable> implements javax.ws.rs.ext.ExceptionMapper<T> {
  protected static Log log = LogFactory.getLog(BaseExceptionMapper.class);

  public BaseExceptionMapper() {
  }

  @Override
  public Response toResponse(T t) {
    if (log.isWarnEnabled()) {
      log.warn("REST exception for URL: " + BaseApplication.getRequest().getRequestURI(), t);
    }

    // Defaults are no headers, an ErrorBean holding the exception and the numeric status code, and
    // no tag. A null entity or an empty tag is left out of the response.
    Response.ResponseBuilder builder = Response.status(getStatus(t));
    for (IMapping<String, Object> header : MapSequence.fromMap(getHeaders(t))) {
      builder.header(header.key(), header.value());
    }
    Object entity = getEntity(t);
    if (entity != null) {
      builder.entity(entity);
    }
    String tag = getTag();
    if (tag != null && tag.length() > 0) {
      builder.tag(tag);
    }
    return builder.build();
  }

  public Object getEntity(T t) {
    return new ErrorBean(t, getStatus(t).getStatusCode());
  }

  public String getTag() {
    return null;
  }

  public abstract Response.StatusType getStatus(T t);

  public Map<String, Object> getHeaders(T t) {
    return MapSequence.fromMap(new HashMap<String, Object>());
  }
}
