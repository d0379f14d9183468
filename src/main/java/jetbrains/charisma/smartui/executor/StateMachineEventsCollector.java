package jetbrains.charisma.smartui.executor;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

/**
 * The workflow events that commands send while an executor runs them, in order, to be handled
 * once the commands are done: each the name of the field (prototype) of its state machine and the
 * event's name.
 */
public class StateMachineEventsCollector {
  private final List<Tuples._2<String, String>> events = new ArrayList<Tuples._2<String, String>>();

  public StateMachineEventsCollector() {
  }

  public void addEvent(String prototypeName, String eventName) {
    events.add(MultiTuple.<String, String>from(prototypeName, eventName));
  }

  public List<Tuples._2<String, String>> getEvents() {
    return events;
  }
}
