// Stand-in for a REST error of the maker's REST runtime (not published); answered with HTTP 400.
package jetbrains.mps.webr.rpc.rest.runtime;

public class BadRequestException extends RuntimeException {
  public BadRequestException() {
  }

  public BadRequestException(String message) {
    super(message);
  }
}
