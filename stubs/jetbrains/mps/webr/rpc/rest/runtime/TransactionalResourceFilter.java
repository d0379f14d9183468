// Stand-in for the transactional REST filter of the maker's REST runtime (not published).
package jetbrains.mps.webr.rpc.rest.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Runs a REST call in a store session: the request filter begins it, the response filter commits
 * it, or aborts it when the call ended in a mapped exception or the commit fails.
 */
public class TransactionalResourceFilter implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {
  public ContainerRequestFilter getRequestFilter() {
    return this;
  }

  public ContainerResponseFilter getResponseFilter() {
    return this;
  }

  public ContainerRequest filter(ContainerRequest request) {
    DnqUtils.beginTransientSession();
    return request;
  }

  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      return response;
    }
    if (response.getMappedThrowable() != null) {
      abort(response.getMappedThrowable(), session);
      return response;
    }
    try {
      TransientStoreUtil.commit(session);
    } catch (RuntimeException e) {
      abort(e, session);
      if (!response.mapException(e)) {
        throw e;
      }
    }
    return response;
  }

  private static void abort(Throwable cause, TransientStoreSession session) {
    try {
      TransientStoreUtil.abort(cause, session);
    } catch (RuntimeException rethrown) {
      // abort rethrows the cause; here it has been answered already
    }
  }
}
