package jetbrains.charisma.smartui.keyword;

import jetbrains.charisma.plugins.CustomFieldType;

/**
 * The field of a value that stands alone in a query and names no prototype of its own (a number,
 * say): presented by its type's name.
 */
public class AloneCustomField extends BaseField {
  private final CustomFieldType type;

  public AloneCustomField(CustomFieldType type) {
    this.type = type;
  }

  public String getPresentation() {
    return type.getName();
  }
}
