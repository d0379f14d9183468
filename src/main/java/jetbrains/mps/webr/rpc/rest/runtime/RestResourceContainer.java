/*
 * Jersey resource configuration built by setter injection and served through one lazily created
 * WebComponent. Each setter adds its resources, string reader providers, exception mappers,
 * filters or body providers to the singleton set, and filters also to the request or response
 * chain. getWebComponent initializes Jersey against this same object, taking servlet settings from
 * BaseApplication's current servlet. The setters must therefore have run before the first call.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.StringReaderProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.servlet.WebComponent;
import com.sun.jersey.spi.container.servlet.WebConfig;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import webr.framework.controller.BaseApplication;

public class RestResourceContainer extends DefaultResourceConfig {
  private volatile WebComponent webComponent;
  /**
   * Maps each exception class to its mapper. ParamExceptionMapper looks entries up by exact class.
   * The map is empty until setExceptionMappers replaces it.
   */
  private Map<Class, javax.ws.rs.ext.ExceptionMapper> exceptionMappers = MapSequence.fromMap(new LinkedHashMap<Class, javax.ws.rs.ext.ExceptionMapper>(16, (float) 0.75, false));

  public RestResourceContainer() {
  }

  public void setRestResources(List<RestResource> restResources) {
    getSingletons().addAll(restResources);
  }

  public void setStringReaderProviders(List<StringReaderProvider> stringReaderProviders) {
    getSingletons().addAll(stringReaderProviders);
  }

  /**
   * Keeps the caller's own map for later lookups and registers its values as singletons; the keys
   * serve only ParamExceptionMapper's lookup.
   */
  public void setExceptionMappers(Map<Class, javax.ws.rs.ext.ExceptionMapper> exceptionMappers) {
    this.exceptionMappers = exceptionMappers;
    getSingletons().addAll(Sequence.fromIterable(MapSequence.fromMap(exceptionMappers).values()).toListSequence());
  }

  public void setDefaultResponseFilters(List<ContainerResponseFilter> filters) {
    getContainerResponseFilters().addAll(filters);
    getSingletons().addAll(filters);
  }

  public void setDefaultRequestFilters(List<ContainerRequestFilter> filters) {
    getContainerRequestFilters().addAll(filters);
    getSingletons().addAll(filters);
  }

  public void setMessageReaderWriterProvider(List<?> providers) {
    getSingletons().addAll(providers);
  }

  /**
   * Double-checked locking on the volatile field creates the component once, even under concurrent
   * first requests. If init throws, the field stays null and the next call retries.
   */
  public WebComponent getWebComponent() {
    if (webComponent == null) {
      synchronized (this) {
        if (webComponent == null) {
          webComponent = createWebComponent();
        }
      }
    }
    return webComponent;
  }

  private WebComponent createWebComponent() {
    WebComponent webComponent = new WebComponent(this);
    // Silences Jersey's application logger before init, and the WebComponent logger after it,
    // through java.util.logging.
    Logger.getLogger("com.sun.jersey.server.impl.application.WebApplicationImpl").setLevel(Level.OFF);
    try {
      webComponent.init(new WebConfig() {
        public String getName() {
          return BaseApplication.getServlet().getServletName();
        }

        public String getInitParameter(String name) {
          return BaseApplication.getServlet().getInitParameter(name);
        }

        @SuppressWarnings({"unchecked"})
        public Enumeration getInitParameterNames() {
          return BaseApplication.getServlet().getInitParameterNames();
        }

        public ServletContext getServletContext() {
          return BaseApplication.getServlet().getServletContext();
        }

        // Returning this container makes Jersey use the singletons and filters collected by the
        // setters.
        public ResourceConfig getDefaultResourceConfig(Map<String, Object> properties) {
          return RestResourceContainer.this;
        }

        public ConfigType getConfigType() {
          return ConfigType.ServletConfig;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Logger.getLogger("com.sun.jersey.spi.container.servlet.WebComponent").setLevel(Level.OFF);
    return webComponent;
  }

  public Map<Class, javax.ws.rs.ext.ExceptionMapper> getExceptionMappers() {
    return exceptionMappers;
  }
}
