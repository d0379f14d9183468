package jetbrains.charisma.workflow.exceptions;

/**
 * A workflow rule refused a change; the message says why.
 */
public class WorkflowException extends RuntimeException {
  public WorkflowException(String message) {
    super(message);
  }
}
