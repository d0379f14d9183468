// Stand-in for the bean locator's listener base of the maker's Spring configuration runtime (not published).
package jetbrains.springframework.configuration.runtime;

public class ServiceLocatorAdapter {
  public ServiceLocatorAdapter() {
    ServiceLocator.addListener(this);
  }

  public void onAfterInit() {
  }
}
