package jetbrains.charisma.main;

/**
 * The features the program's licence grants. No licence can be installed in this program, so the
 * licensed features stay off.
 */
public class CharismaLicenseChecker {
  public CharismaLicenseChecker() {
  }

  public static boolean isAgileEnabled() {
    return false;
  }
}
