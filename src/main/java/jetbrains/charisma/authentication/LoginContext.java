/*
 * An immutable login and password pair handed to an authentication manager to check.
 */
package jetbrains.charisma.authentication;

public class LoginContext {
  private final String login;
  private final String password;

  public LoginContext(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }
}
