// Stand-in for the bean locator of the maker's Spring configuration runtime (not published).
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class ServiceLocator {
  private static final Map<String, Object> beans = new ConcurrentHashMap<String, Object>();
  private static final List<ServiceLocatorAdapter> listeners = new ArrayList<ServiceLocatorAdapter>();

  public static Object getBean(String name) {
    Object bean = beans.get(name);
    if (bean == null) {
      throw new IllegalStateException("No bean named '" + name + "'");
    }
    return bean;
  }

  public static void setBean(String name, Object bean) {
    beans.put(name, bean);
  }

  /**
   * Says that all beans are registered: every listener created so far gets onAfterInit() once.
   */
  public static void afterInit() {
    List<ServiceLocatorAdapter> ready;
    synchronized (listeners) {
      ready = new ArrayList<ServiceLocatorAdapter>(listeners);
      listeners.clear();
    }
    for (ServiceLocatorAdapter listener : ready) {
      listener.onAfterInit();
    }
  }

  static void addListener(ServiceLocatorAdapter listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public static Resource[] getResources(String pattern) {
    try {
      return new PathMatchingResourcePatternResolver(ServiceLocator.class.getClassLoader()).getResources(pattern);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
