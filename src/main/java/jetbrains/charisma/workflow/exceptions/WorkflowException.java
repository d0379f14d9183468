package jetbrains.charisma.workflow.exceptions;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

/**
 * A workflow rule refused a change; the message says why. As a LogicException it reaches the user
 * as such.
 */
public class WorkflowException extends LogicException {
  public WorkflowException(String message) {
    super(message);
  }
}
