package jetbrains.youtrack.workflow.model;

import java.util.Map;

/**
 * A state of a state machine (the machine keeps it under the value of its field it stands for):
 * its transitions, from the event's name to the name of the state it leads to.
 */
public class SimpleState {
  private final Map<String, String> transitions;

  public SimpleState(Map<String, String> transitions) {
    this.transitions = transitions;
  }

  public Map<String, String> getTransitions() {
    return transitions;
  }
}
