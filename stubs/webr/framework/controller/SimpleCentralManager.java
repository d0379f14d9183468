// Stand-in implementation of the web framework's application descriptor bean "centralManager".
package webr.framework.controller;

public class SimpleCentralManager implements CentralManager {
  private final String applicationName;
  private final boolean appDebugMode;

  public SimpleCentralManager(String applicationName, boolean appDebugMode) {
    this.applicationName = applicationName;
    this.appDebugMode = appDebugMode;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public boolean isAppDebugMode() {
    return appDebugMode;
  }
}
