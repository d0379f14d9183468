package jetbrains.youtrack.integration.github.rest;

/**
 * A failure of a call to the repository-hosting service, or a call it cannot make.
 */
public class GithubException extends RuntimeException {
  public GithubException(Throwable cause) {
    super(cause);
  }

  public GithubException(String message) {
    super(message);
  }
}
