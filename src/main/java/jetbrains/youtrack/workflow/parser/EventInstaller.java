/*
 * Keeps the EVENT prefix tree in step with the event names declared by state machines. install
 * registers an empty tree, adds every existing state machine, and listens for state-machine rules
 * being added or removed. The events map counts machines per event name. A name enters the tree
 * when its first machine is added and leaves it when its last machine is removed.
 */
package jetbrains.youtrack.workflow.parser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.PrefixTreeInstaller;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class EventInstaller extends PrefixTreeInstaller<Event, EventFieldValue> implements IPrefixTreeInstaller {

  /**
   * Maps event name to the machines declaring it; a name whose last machine was removed keeps a
   * null entry.
   */
  private Map<String, Set<StateMachine>> events = MapSequence.fromMap(new HashMap<String, Set<StateMachine>>());
  private String myName;

  public EventInstaller() {
    super(EventFieldValue.EVENT, false);
  }

  @Override
  public void install() {
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).putTree(EventFieldValue.EVENT, new PrefixTree<EventFieldValue>(), PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    // Existing machines are added before the listener is registered.
    Sequence.fromIterable(WorkflowRuleImpl.getStateMachines()).visitAll(new IVisitor<StateMachine>() {
      public void visit(StateMachine it) {
        EventInstaller.this.add(it);
      }
    });
    WorkflowRuleImpl.addRuleListener(new RuleListener() {
      public void addedRule(Rule rule) {
        if (rule instanceof StateMachine) {
          EventInstaller.this.add((StateMachine) rule);
        }
      }

      public void removedRule(Rule rule) {
        if (rule instanceof StateMachine) {
          EventInstaller.this.remove((StateMachine) rule);
        }
      }
    });
  }

  public void add(StateMachine machine) {
    for (IMapping<String, Event> event : MapSequence.fromMap(machine.getEvents())) {
      Set<StateMachine> stateMachines = MapSequence.fromMap(events).get(event.key());
      // Only the first machine with a given event name inserts into the tree, so the tree holds
      // that machine's Event object. Later machines are only recorded in the set.
      if (stateMachines == null) {
        stateMachines = SetSequence.fromSet(new HashSet<StateMachine>());
        MapSequence.fromMap(events).put(event.key(), stateMachines);
        add(event.value());
      }
      SetSequence.fromSet(stateMachines).addElement(machine);
    }
  }

  public void remove(StateMachine machine) {
    for (IMapping<String, Event> event : MapSequence.fromMap(machine.getEvents())) {
      Set<StateMachine> stateMachines = MapSequence.fromMap(events).get(event.key());
      // Acts only when the name currently has machines, so removing a machine twice does not
      // remove the tree entry twice.
      if (SetSequence.fromSet(stateMachines).isNotEmpty()) {
        SetSequence.fromSet(stateMachines).removeElement(machine);
        if (SetSequence.fromSet(stateMachines).isEmpty()) {
          remove(event.value());
          // A null entry counts as absent in add, so a machine added later with the same event
          // name reinserts it.
          MapSequence.fromMap(events).put(event.key(), null);
        }
      }
    }
  }

  private void remove(Event event) {
    // Removes every key that getKey produces, mirroring the keys under which the event was
    // inserted.
    Iterable<Tuples._2<String, Integer>> keyPairs = getKey(event);
    for (Tuples._2<String, Integer> key : Sequence.fromIterable(keyPairs)) {
      remove(treeKey, key._0(), null, plural);
    }
  }

  @Override
  protected EventFieldValue createFieldValue(Event entity, int matchEnd) {
    return new EventFieldValue(entity, matchEnd);
  }

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(Event event) {
    // Keys are the words of the event name as split by splitWords starting at offset 0.
    return splitWords(event.getName(), 0);
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
