/*
 * Runs the enter action of a controller whose page refuses access, one request at a time on
 * separate threads. It reads the status each ResponseAction sets through a proxy response. The
 * first case sends two such requests; the second makes the first rendering throw and then checks
 * that a later request still gets its forbidden answer. Every wait is bounded by five seconds, so
 * a request that cannot start shows up as a timeout, not a hang.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A window whose page denies access answers forbidden, and the next request on it is still
 * served: a denied or failed rendering releases the controller's turn.
 */
public class TemplateActionControllerForbiddenTest {

  /** Like the root controllers' actions: the page component refuses access, so no component is returned. */
  private static class DeniedAction extends TemplateActionController {
    DeniedAction() {
      super("Denied", "window-1", null);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      TemplateComponent page = new TemplateComponent(this, null, "Denied") {
        @Override
        public boolean hasAccess(TBuilderContext builderContext) {
          return false;
        }
      };
      // The page is pushed on the builder context before access is checked, as a real rendering
      // does; since hasAccess is false, null is returned.
      builderContext.pushCurrentTemplateComponent(page);
      return page.hasAccess(builderContext) ? page : null;
    }
  }

  @Test(timeout = 20000)
  public void twoRequestsOnDeniedWindowBothAnswerForbidden() throws Exception {
    final DeniedAction action = new DeniedAction();
    // The second request runs only if the first one gave up the controller; otherwise get times
    // out after five seconds and the case fails.
    for (int request = 0; request < 2; request++) {
      // Each request comes on its own thread, as servlet requests do.
      FutureTask<ResponseAction> task = new FutureTask<ResponseAction>(action::doEnterAction);
      new Thread(task, "request-" + request).start();
      assertEquals(HttpServletResponse.SC_FORBIDDEN, statusOf(task.get(5, TimeUnit.SECONDS)));
    }
  }

  @Test(timeout = 20000)
  public void aRequestAfterAFailedRenderingIsServed() throws Exception {
    final AtomicInteger renderings = new AtomicInteger();
    final DeniedAction action = new DeniedAction() {
      @Override
      public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
        // Only the first call throws: getAndIncrement leaves the counter at 1, so later calls go
        // on to the denied page.
        if (renderings.getAndIncrement() == 0) {
          throw new IllegalStateException("the page can't be made");
        }
        return super.createTemplateComponent(builderContext);
      }
    };
    FutureTask<ResponseAction> failing = new FutureTask<ResponseAction>(action::doEnterAction);
    new Thread(failing, "request-0").start();
    try {
      failing.get(5, TimeUnit.SECONDS);
      fail();
    } catch (ExecutionException e) {
      // The exception from createTemplateComponent reaches the caller unchanged, as the cause of
      // the ExecutionException.
      assertEquals("the page can't be made", e.getCause().getMessage());
    }
    FutureTask<ResponseAction> next = new FutureTask<ResponseAction>(action::doEnterAction);
    new Thread(next, "request-1").start();
    assertEquals(HttpServletResponse.SC_FORBIDDEN, statusOf(next.get(5, TimeUnit.SECONDS)));
  }

  private static int statusOf(ResponseAction responseAction) throws Exception {
    final AtomicInteger status = new AtomicInteger();
    // Only sendError and setStatus are recorded, with their first argument taken as the code;
    // every other call does nothing and returns null.
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(TemplateActionControllerForbiddenTest.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
      if (method.getName().equals("sendError") || method.getName().equals("setStatus")) {
        status.set((Integer) args[0]);
      }
      return null;
    });
    // respond gets no request; a result of 0 means neither method was called.
    responseAction.respond(null, response);
    return status.get();
  }
}
