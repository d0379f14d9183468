// Stand-in for the web framework's browser kinds (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.util;

public enum UserBrowser {
  INTERNET_EXPLORER,
  FIREFOX,
  CHROME,
  SAFARI,
  OPERA,
  UNKNOWN
}
