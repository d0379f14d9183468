/*
 * Keeps a process-wide cache of loaded Rule objects, keyed by WorkflowRule entity id. getRule
 * loads a rule's script through the "ruleLoader" bean on first request and tells every listener;
 * unload drops it and tells them again. Project lookups all go through getActive, which keeps
 * attached rules that CheckerExtensions.isValid accepts, and then pick out the StateMachine rules.
 * The static helpers reach instance methods through rules(), the instance that run() registers, so
 * run must have happened before they are used.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.RhinoRuleLoader;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;

/**
 * Persistent class of "WorkflowRule": a rule of a workflow ("workflow"), its name and script
 * (blob "script"), and the projects it is attached to ("projects"). A rule is loaded once, on first
 * use, and kept until its workflow is updated; the rule listeners hear both.
 */
public class WorkflowRuleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WorkflowRule";
  /**
   * Shared by all threads; each access holds its monitor, so a rule is loaded at most once per id
   * until it is unloaded.
   */
  private static final Map<EntityId, Rule> RULES = new HashMap<EntityId, Rule>();
  /**
   * Copy-on-write lets listeners be added while getRule or unload iterates, without taking the
   * RULES lock.
   */
  private static final List<RuleListener> LISTENERS = new CopyOnWriteArrayList<RuleListener>();

  public WorkflowRuleImpl() {
  }

  public void run() {
    // Registers this instance under the entity type so constructor and rules() can find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, String script) {
    return DnqUtils.<WorkflowRuleImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(name, script, __ENTITY_TYPE__);
  }

  protected Entity _constructor(String name, String script, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    // Stored as a blob; getRule reads it back as a string to load the rule.
    PrimitiveAssociationSemantics.setBlob(entity, "script", script);
    return entity;
  }

  /**
   * The rule's name with its workflow's, e.g. "checks (sample)".
   */
  public String print(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, null) + " (" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "workflow"), "name", String.class, null) + ")";
  }

  /**
   * The user the rule acts for: the owner of its workflow.
   */
  public Entity getOwner(Entity entity) {
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "workflow"), "owner");
  }

  public Rule getRule(Entity entity) {
    // Loading and listener calls happen under the lock, so a first load of any rule makes other
    // threads' getRule and unload wait.
    synchronized (RULES) {
      Rule rule = RULES.get(entity.getId());
      if (rule == null) {
        // Joins workflow and rule names, e.g. workflow "sample" and rule "checks" give
        // "sample/checks", which names the script in errors.
        String fqName = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "workflow"), "name", String.class, null) + "/" + PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
        // If loading throws, nothing is cached and no listener is told, so the next call tries
        // again.
        rule = ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).load(fqName, PrimitiveAssociationSemantics.getBlobAsString(entity, "script"), entity);
        RULES.put(entity.getId(), rule);
        // Listeners hear a rule on its first load only, not on cache hits.
        for (RuleListener listener : LISTENERS) {
          listener.addedRule(rule);
        }
      }
      return rule;
    }
  }

  static void unload(Entity entity) {
    synchronized (RULES) {
      // Removing an id that was never loaded notifies nobody.
      Rule rule = RULES.remove(entity.getId());
      if (rule != null) {
        for (RuleListener listener : LISTENERS) {
          listener.removedRule(rule);
        }
      }
    }
  }

  public static void addRuleListener(RuleListener listener) {
    LISTENERS.add(listener);
  }

  /**
   * Every rule of every workflow, loaded.
   */
  public static List<Rule> getRules() {
    List<Rule> result = new ArrayList<Rule>();
    // Loads every rule not yet cached, so one bad script makes the whole call fail.
    for (Entity rule : QueryOperations.queryGetAll(__ENTITY_TYPE__)) {
      result.add(rules().getRule(rule));
    }
    return result;
  }

  /**
   * The rules attached to the project that are valid there.
   */
  public static Iterable<Entity> getActive(Entity project) {
    List<Entity> result = new ArrayList<Entity>();
    // Only rules linked to this project through "projects"; those that fail isValid for the
    // project are left out.
    for (Entity rule : QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("projects", project))) {
      if (CheckerExtensions.isValid(rules().getRule(rule), project)) {
        result.add(rule);
      }
    }
    return result;
  }

  public static Iterable<StateMachine> getStateMachines() {
    return stateMachines(getRules());
  }

  public static Iterable<StateMachine> getStateMachines(Entity project) {
    // Turns the active entities into their loaded rules before filtering for machines.
    List<Rule> active = new ArrayList<Rule>();
    for (Entity rule : getActive(project)) {
      active.add(rules().getRule(rule));
    }
    return stateMachines(active);
  }

  /**
   * The project's machine of the prototype's field, or null.
   */
  public static StateMachine getStateMachine(Entity project, Entity prototype) {
    // Looks up by the prototype's "name"; null when no active machine drives that field.
    return getStateMachineFieldsMap(project).get(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
  }

  /**
   * The first machine of the issue's project that knows the event, or null.
   */
  public static StateMachine getStateMachine(Entity issue, Event event) {
    // Machines are tried in getActive's query order, so with two machines knowing the event the
    // first one found wins.
    for (StateMachine machine : getStateMachines(AssociationSemantics.getToOne(issue, "project"))) {
      if (machine.getEvents().containsKey(event.getName())) {
        return machine;
      }
    }
    return null;
  }

  public static Map<String, StateMachine> getStateMachineFieldsMap(Entity project) {
    Map<String, StateMachine> result = new LinkedHashMap<String, StateMachine>();
    for (StateMachine machine : getStateMachines(project)) {
      // Two machines on one field: the later overwrites the earlier, so the last in query order is
      // kept.
      result.put(machine.getFieldName(), machine);
    }
    return result;
  }

  private static Iterable<StateMachine> stateMachines(Iterable<Rule> rules) {
    List<StateMachine> result = new ArrayList<StateMachine>();
    for (Rule rule : rules) {
      // Stateless rules are dropped here.
      if (rule instanceof StateMachine) {
        result.add((StateMachine) rule);
      }
    }
    return result;
  }

  private static WorkflowRuleImpl rules() {
    // A null entity asks for the instance registered for the type rather than one of an entity.
    return (WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
  }
}
