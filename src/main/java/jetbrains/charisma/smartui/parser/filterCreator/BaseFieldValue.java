package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;

/**
 * A parsed keyword value holding what it names. Values are equal when they are of one class and
 * name the same thing, so a prefix tree holds each once.
 */
public abstract class BaseFieldValue<T> implements IFieldValue {
  private final T value;
  private final String presentation;
  private final String fieldName;
  private final int matchStart;

  /**
   * The field name describes the value's suggestions; the last argument is where in the
   * presentation the key the value was filed under starts (a value is filed by each of its last
   * words).
   */
  public BaseFieldValue(T value, String presentation, String fieldName, int matchStart) {
    this.value = value;
    this.presentation = presentation;
    this.fieldName = fieldName;
    this.matchStart = matchStart;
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

  /**
   * The value as a completion of the typed text s, replacing the text from replaceStart to
   * replaceEnd; a value with spaces is written in braces.
   */
  public Suggestion getSuggestion(Context context, String s, int replaceStart, int replaceEnd) {
    String option = Parser.braced(presentation);
    int start = matchStart + option.indexOf(presentation);
    return new Suggestion(option, fieldName, "value", replaceStart, replaceEnd, start, Math.min(start + s.length(), option.length()));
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
