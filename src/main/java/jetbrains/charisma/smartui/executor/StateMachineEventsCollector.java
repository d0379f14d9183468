package jetbrains.charisma.smartui.executor;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

/**
 * The state-machine events a command sends, kept until its other changes are made, then sent to
 * each issue by handleEvents.
 */
public class StateMachineEventsCollector {
  private final List<Tuples._2<String, String>> events = new ArrayList<Tuples._2<String, String>>();

  public StateMachineEventsCollector() {
  }

  /**
   * A null field name stands for the machine of the issue's project that knows the event.
   */
  public void addEvent(String prototypeName, String eventName) {
    events.add(MultiTuple.<String, String>from(prototypeName, eventName));
  }

  public void handleEvents(Entity issue) {
    for (Tuples._2<String, String> fieldAndEvent : events) {
      Event event = new Event(fieldAndEvent._1());
      StateMachine machine = (fieldAndEvent._0() == null ?
        WorkflowRuleImpl.getStateMachine(issue, event) :
        WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), CustomFieldPrototypeImpl.findPrototype(fieldAndEvent._0()))
      );
      if (machine != null) {
        StateMachine.handleEvent(issue, machine, event);
      }
    }
  }
}
