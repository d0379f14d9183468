package jetbrains.youtrack.workflow.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;

/**
 * A rule that drives a custom field through states: a new issue gets the initial state, and an
 * event moves the field from its state to the state the state's transition for the event names.
 */
public class StateMachine extends Rule {
  private final String fieldName;
  private final String initialState;
  private final Map<String, SimpleState> states;
  private final Map<String, Event> events = new LinkedHashMap<String, Event>();

  public StateMachine(String fqName, String fieldName, String initialState, Map<String, SimpleState> states) {
    super(fqName);
    this.fieldName = fieldName;
    this.initialState = initialState;
    this.states = states;
    this.fieldNames = Collections.singletonList(fieldName);
    for (SimpleState state : states.values()) {
      for (String event : state.getTransitions().keySet()) {
        events.put(event, new Event(event));
      }
    }
  }

  public String getFieldName() {
    return fieldName;
  }

  public Map<String, Event> getEvents() {
    return events;
  }

  public boolean canHandleEvent(EventContext context, Event event) {
    SimpleState state = states.get(context.get(fieldName));
    return state != null && state.getTransitions().containsKey(event.getName());
  }

  private void handle(EventContext context, Event event) {
    if (Event.TO_INITIAL.equals(event)) {
      context.set(fieldName, initialState);
    } else if (canHandleEvent(context, event)) {
      context.set(fieldName, states.get(context.get(fieldName)).getTransitions().get(event.getName()));
    } else {
      throw new WorkflowException("Event \"" + event.getName() + "\" is not allowed in state \"" + context.get(fieldName) + "\" of " + fieldName + ".");
    }
  }

  public static void handleEvent(Entity issue, StateMachine machine, Event event) {
    machine.handle(new EventContext(issue), event);
  }

  /**
   * Each machine that knows the event handles it; every machine sets its initial state.
   */
  public static void handleEvent(Entity issue, Iterable<StateMachine> machines, Event event) {
    for (StateMachine machine : machines) {
      if (Event.TO_INITIAL.equals(event) || machine.events.containsKey(event.getName())) {
        machine.handle(new EventContext(issue), event);
      }
    }
  }
}
