package jetbrains.charisma.customfields.ui.commonMaster;

/**
 * What the page that opened a custom-field wizard hands through its steps; the steps only pass it
 * on.
 */
public class MasterCallContainer {
  public MasterCallContainer() {
  }
}
