package jetbrains.youtrack.workflow.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;

/**
 * Bean "ruleLoader": loads a rule from its JavaScript (Mozilla Rhino) and gives rules the script
 * context they run in. A rule's script evaluates to an object that says what the rule is:
 * <ul>
 * <li>a rule on issue changes: {@code {guard: function(ctx) {...}, action: function(ctx) {...}}}
 * (guard optional);</li>
 * <li>a rule on a schedule: {@code {cron: "0 0 9 * * ?", where: function(project) {...}, action:
 * function(ctx) {...}}} (where optional: it returns the query node selecting the project's
 * issues to run over);</li>
 * <li>a state machine: {@code {field: "State", initial: "Open", states: {"Open": {"resolve":
 * "Fixed"}, "Fixed": {"reopen": "Open"}}}} (per state, its events and their target states).</li>
 * </ul>
 * Rules on changes and on a schedule may name the custom fields they work on in {@code requires:
 * ["State"]}. Actions and guards get an EventContext; a script refuses a change by throwing (its
 * message is the refusal's).
 */
public class RhinoRuleLoader {
  // Java strings, numbers and booleans reach scripts as script values, so "==" compares them.
  private final ContextFactory contextFactory = new ContextFactory() {
    @Override
    protected Context makeContext() {
      Context context = super.makeContext();
      WrapFactory wrapFactory = new WrapFactory();
      wrapFactory.setJavaPrimitiveWrap(false);
      context.setWrapFactory(wrapFactory);
      return context;
    }
  };

  public RhinoRuleLoader() {
  }

  public Rule load(final String fqName, final String script, Entity owner) {
    final Wrappers._T<Rule> rule = new Wrappers._T<Rule>();
    runInContext(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Context context = Context.getCurrentContext();
        Object spec = context.evaluateString(context.initStandardObjects(), script, fqName, 1, null);
        if (!(spec instanceof Scriptable)) {
          throw new WorkflowException(fqName + ": the script gives no rule");
        }
        rule.value = build(fqName, (Scriptable) spec);
      }
    });
    rule.value.owner = owner;
    return rule.value;
  }

  private Rule build(String fqName, Scriptable spec) {
    if (ScriptableObject.hasProperty(spec, "field")) {
      Map<String, SimpleState> states = new LinkedHashMap<String, SimpleState>();
      Scriptable statesSpec = object(fqName, spec, "states");
      for (Object state : statesSpec.getIds()) {
        Scriptable transitionsSpec = object(fqName, statesSpec, String.valueOf(state));
        Map<String, String> transitions = new LinkedHashMap<String, String>();
        for (Object event : transitionsSpec.getIds()) {
          transitions.put(String.valueOf(event), string(fqName, transitionsSpec, String.valueOf(event)));
        }
        states.put(String.valueOf(state), new SimpleState(transitions));
      }
      return new StateMachine(fqName, string(fqName, spec, "field"), string(fqName, spec, "initial"), states);
    }
    final Function actionFunction = function(fqName, spec, "action");
    Action action = new Action() {
      public void action(EventContext context) {
        call(actionFunction, context);
      }
    };
    StatelessRule rule;
    if (ScriptableObject.hasProperty(spec, "cron")) {
      rule = new StatelessOnScheduleRule(fqName, Event.CRON, string(fqName, spec, "cron"), (ScriptableObject.hasProperty(spec, "where") ?
        where(function(fqName, spec, "where")) :
        null
      ), action);
    } else {
      rule = new StatelessRule(fqName, Event.ON_CHANGE, (ScriptableObject.hasProperty(spec, "guard") ?
        guard(function(fqName, spec, "guard")) :
        null
      ), action);
    }
    if (ScriptableObject.hasProperty(spec, "requires")) {
      List<String> fieldNames = new ArrayList<String>();
      for (Object name : (NativeArray) ScriptableObject.getProperty(spec, "requires")) {
        fieldNames.add(String.valueOf(name));
      }
      rule.fieldNames = fieldNames;
    }
    return rule;
  }

  private _FunctionTypes._return_P1_E0<Object, EventContext> guard(final Function function) {
    return new _FunctionTypes._return_P1_E0<Object, EventContext>() {
      public Object invoke(EventContext context) {
        return call(function, context);
      }
    };
  }

  private IWhere where(final Function function) {
    return new IWhere() {
      public IWhere.Result build(Entity project) {
        final Object node = call(function, project);
        return new IWhere.Result() {
          public NodeBase getNode() {
            return (NodeBase) node;
          }
        };
      }
    };
  }

  private static Scriptable object(String fqName, Scriptable spec, String name) {
    Object value = ScriptableObject.getProperty(spec, name);
    if (!(value instanceof Scriptable)) {
      throw new WorkflowException(fqName + ": \"" + name + "\" must be an object");
    }
    return (Scriptable) value;
  }

  private static Function function(String fqName, Scriptable spec, String name) {
    Object value = ScriptableObject.getProperty(spec, name);
    if (!(value instanceof Function)) {
      throw new WorkflowException(fqName + ": \"" + name + "\" must be a function");
    }
    return (Function) value;
  }

  private static String string(String fqName, Scriptable spec, String name) {
    Object value = ScriptableObject.getProperty(spec, name);
    if (!(value instanceof CharSequence)) {
      throw new WorkflowException(fqName + ": \"" + name + "\" must be a string");
    }
    return value.toString();
  }

  /**
   * Calls the script's function with the argument, giving the result as a Java value.
   */
  private Object call(final Function function, final Object argument) {
    return contextFactory.call(new ContextAction<Object>() {
      public Object run(Context context) {
        Scriptable scope = function.getParentScope();
        return Context.jsToJava(function.call(context, scope, scope, new Object[]{Context.javaToJS(argument, scope)}), Object.class);
      }
    });
  }

  public void runInContext(_FunctionTypes._void_P0_E0 closure) {
    contextFactory.enterContext();
    try {
      closure.invoke();
    } finally {
      Context.exit();
    }
  }

  public static void assertContextExists() {
    if (Context.getCurrentContext() == null) {
      throw new IllegalStateException("Workflow rules run in the rule loader's context only");
    }
  }

  /**
   * A Java exception thrown under a script comes out as itself; what a script throws, as a
   * WorkflowException with its message; errors of the script itself stay as they are.
   */
  public static Throwable handleException(Throwable e) {
    if (e instanceof WrappedException) {
      return ((WrappedException) e).getWrappedException();
    }
    if (e instanceof JavaScriptException) {
      Object value = ((JavaScriptException) e).getValue();
      return new WorkflowException((value instanceof CharSequence ?
        value.toString() :
        ((JavaScriptException) e).details()
      ));
    }
    return e;
  }
}
