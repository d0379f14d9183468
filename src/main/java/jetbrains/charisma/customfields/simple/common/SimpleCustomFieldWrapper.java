package jetbrains.charisma.customfields.simple.common;

/**
 * What a stateless editor shows of a simple field's value on an issue.
 */
public interface SimpleCustomFieldWrapper {
  String getString();

  String getFieldName();

  String getPresentation();

  String getFullPresentation();

  String getEmptyElementText();

  String getCssClass();
}
