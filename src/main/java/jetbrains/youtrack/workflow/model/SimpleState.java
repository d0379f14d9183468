package jetbrains.youtrack.workflow.model;

import java.util.Map;

/**
 * A state of a state machine: the value of the machine's field it stands for, and its
 * transitions, from the event's name to the name of the state it leads to.
 */
public class SimpleState {
  private final String name;
  private final Map<String, String> transitions;

  public SimpleState(String name, Map<String, String> transitions) {
    this.name = name;
    this.transitions = transitions;
  }

  public String getName() {
    return name;
  }

  public Map<String, String> getTransitions() {
    return transitions;
  }
}
