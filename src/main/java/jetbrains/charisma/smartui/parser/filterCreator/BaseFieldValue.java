package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * A parsed keyword value holding what it names. Values are equal when they are of one class and
 * name the same thing, so a prefix tree holds each once.
 */
public abstract class BaseFieldValue<T> implements IFieldValue {
  private final T value;
  private final String presentation;

  /**
   * The field name and where the match ends serve the parser's suggestions, which come with the
   * search issue.
   */
  public BaseFieldValue(T value, String presentation, String fieldName, int matchEnd) {
    this.value = value;
    this.presentation = presentation;
  }

  public T getFieldValue() {
    return value;
  }

  /**
   * The field the value belongs to when it stands alone in a query, without "field:".
   */
  public abstract BaseField getAloneField();

  /**
   * The field named in the command, or, when none is named, the value's own field.
   */
  public BaseField getCommandField(BaseField field) {
    return (field != null ?
      field :
      getAloneField()
    );
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && (value == null ?
      ((BaseFieldValue) o).value == null :
      value.equals(((BaseFieldValue) o).value)
    );
  }

  @Override
  public int hashCode() {
    return (value == null ?
      0 :
      value.hashCode()
    );
  }

  @Override
  public String toString() {
    return presentation;
  }
}
