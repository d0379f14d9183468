package jetbrains.charisma.admin;

/**
 * A user to import: the login it is found or created by, and the details set on it (null: not
 * given).
 */
public abstract class UserStub {
  public UserStub() {
  }

  public abstract String getLogin();

  public abstract String getFullName();

  public abstract String getEmail();

  public abstract String getJabber();
}
