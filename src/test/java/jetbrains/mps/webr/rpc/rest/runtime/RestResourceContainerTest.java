/*
 * Sends a real HTTP request through the REST layer and checks that a resource throwing
 * RESTNotFoundException is answered 404 with an XML error body. The container gets its exception
 * mappers and its one resource, and is registered with ServiceLocator as restResourceContainer.
 * Only after that is a Jetty server started with BaseApplication on every path. The request goes
 * to the port Jetty actually bound.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import webr.framework.controller.BaseApplication;

public class RestResourceContainerTest {
  /**
   * Answers every GET with the not-found exception, so any body the request gets comes from a
   * mapper.
   */
  @Path("/missing")
  public static class MissingResource implements RestResource {
    @GET
    public String get() {
      throw new RESTNotFoundException("No such thing");
    }
  }

  @Test
  public void notFoundIsAnswered404WithErrorBody() throws Exception {
    RestResourceContainer container = new RestResourceContainer();
    // A LinkedHashMap iterates in insertion order, so the not-found mapper comes before the
    // catch-all Exception mapper.
    Map<Class, javax.ws.rs.ext.ExceptionMapper> mappers = new LinkedHashMap<Class, javax.ws.rs.ext.ExceptionMapper>();
    mappers.put(RESTNotFoundException.class, new RESTNotFoundExceptionMapper());
    mappers.put(Exception.class, new ExceptionMapper());
    container.setExceptionMappers(mappers);
    container.setRestResources(Arrays.<RestResource>asList(new MissingResource()));
    ServiceLocator.setBean("restResourceContainer", container);

    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(new ServletHolder(new BaseApplication()), "/*");
    server.setHandler(context);
    server.start();
    try {
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      // The resource's path is /missing; the request reaches it under the /rest prefix.
      HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/rest/missing").openConnection();
      connection.setRequestProperty("Accept", "application/xml");
      assertEquals(404, connection.getResponseCode());
      // For a 4xx answer, HttpURLConnection gives the body through getErrorStream; getInputStream
      // would throw.
      try (InputStream body = connection.getErrorStream()) {
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("<error code=\"404\">No such thing</error>"));
      }
    } finally {
      // Stopped in finally, so a failed assertion does not leave the server running.
      server.stop();
    }
  }
}
