// Stand-in for a REST error of the maker's REST runtime (not published); answered with HTTP 404.
package jetbrains.mps.webr.rpc.rest.runtime;

public class RESTNotFoundException extends RuntimeException {
  public RESTNotFoundException() {
  }

  public RESTNotFoundException(String message) {
    super(message);
  }
}
