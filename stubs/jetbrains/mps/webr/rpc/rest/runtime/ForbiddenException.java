// Stand-in for a REST error of the maker's REST runtime (not published); answered with HTTP 403.
package jetbrains.mps.webr.rpc.rest.runtime;

public class ForbiddenException extends RuntimeException {
  public ForbiddenException() {
  }

  public ForbiddenException(String message) {
    super(message);
  }
}
