// Stand-in for a REST error of the maker's REST runtime (not published); answered with HTTP 409.
package jetbrains.mps.webr.rpc.rest.runtime;

public class RESTAlreadyExistsException extends RuntimeException {
  public RESTAlreadyExistsException() {
  }

  public RESTAlreadyExistsException(String message) {
    super(message);
  }
}
