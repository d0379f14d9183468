package jetbrains.charisma.customfields.ui.master;

/**
 * A custom-field wizard's choice that cannot be applied; the message says why.
 */
public class MasterException extends Exception {
  public MasterException(String message) {
    super(message);
  }
}
