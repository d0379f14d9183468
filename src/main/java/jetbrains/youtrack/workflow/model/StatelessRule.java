package jetbrains.youtrack.workflow.model;

import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A rule without states: on its event, when its guard holds for the issue (no guard: always), it
 * runs its action.
 */
public class StatelessRule extends Rule {
  private Event event;
  /**
   * The guard, a _FunctionTypes._return_P1_E0 of the context that answers true, or null.
   */
  private Object condition;
  private Action action;

  public StatelessRule(String name, Event event, Object condition, Action action) {
    super(name);
    this.event = event;
    this.condition = condition;
    this.action = action;
  }

  public Event getEvent() {
    return event;
  }

  public Action getAction() {
    return action;
  }

  public boolean handle(Event event, EventContext context) {
    RhinoRuleLoader.assertContextExists();
    if (!(this.event.equals(event))) {
      return false;
    }
    try {
      if (condition != null && !(Boolean.TRUE.equals(((_FunctionTypes._return_P1_E0<Object, EventContext>) condition).invoke(context)))) {
        return false;
      }
      action.action(context);
      return true;
    } catch (Throwable e) {
      throw wrapRuntimeException(RhinoRuleLoader.handleException(e), context);
    }
  }

  /**
   * A refusal of the rule (a LogicException, a WorkflowException among them) reaches the user as
   * it is; any other failure is told with the rule and the issue.
   */
  public RuntimeException wrapRuntimeException(Throwable e, EventContext context) {
    if (e instanceof LogicException) {
      return (LogicException) e;
    }
    return new RuntimeException("Workflow rule " + fqName + " failed on " + ((IssueImpl) DnqUtils.getPersistentClassInstance(context.getIssue(), "Issue")).getId(context.getIssue()) + ": " + e.getMessage(), e);
  }

  /**
   * Runs on the issue each rule that has not run on it yet in this flush and whose guard holds now,
   * so a rule runs at most once per issue and flush.
   */
  public static void handleBeforeFlush(final Entity issue, final List<StatelessRule> rules, final Set<Rule> processed) {
    ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (StatelessRule rule : rules) {
          if (processed.contains(rule)) {
            continue;
          }
          EventContext context = new EventContext(issue);
          context.setRuleFqName(rule.fqName);
          if (rule.handle(Event.ON_CHANGE, context)) {
            processed.add(rule);
            context.applyIterableChanges();
          }
        }
      }
    });
  }
}
