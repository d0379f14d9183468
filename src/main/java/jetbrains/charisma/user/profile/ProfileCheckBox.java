package jetbrains.charisma.user.profile;

/**
 * A check box of the user's profile page, bound to a Boolean property of the user's profile.
 */
public class ProfileCheckBox {
  private final String fieldName;

  public ProfileCheckBox(String fieldName) {
    this.fieldName = fieldName;
  }

  /**
   * The profile property the check box sets.
   */
  public String getFieldName() {
    return fieldName;
  }
}
