package jetbrains.youtrack.workflow.parser;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * The field of a workflow event written without a field's name: the event goes to the state
 * machine that can take it.
 */
public class EventAloneCustomField extends BaseField {
  public EventAloneCustomField() {
  }

  public String getPresentation() {
    return "event";
  }
}
