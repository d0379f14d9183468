// Stand-in for the web framework's application descriptor bean (the maker's page runtime is not published).
package webr.framework.controller;

public interface CentralManager {
  String getApplicationName();
  boolean isAppDebugMode();
}
