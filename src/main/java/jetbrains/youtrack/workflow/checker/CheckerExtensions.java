package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

/**
 * Whether rules fit the projects they are attached to: a rule is valid in a project that has a
 * field of every custom field the rule works on.
 */
public class CheckerExtensions {
  public CheckerExtensions() {
  }

  public static boolean isValid(Rule rule, Entity project) {
    for (String name : rule.getFieldNames()) {
      Entity prototype = CustomFieldPrototypeImpl.findPrototype(name);
      if (prototype == null || ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype) == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Makes the change in a session of its own that is then aborted, so nothing of it is kept, and
   * returns the rules (WorkflowRule entities) attached to the projects that are valid there now
   * and would not be after the change.
   */
  public static Iterable<Entity> emulateMetaDataChange(Iterable<Entity> projects, _FunctionTypes._void_P0_E0 change) {
    TransientEntityStoreImpl store = (TransientEntityStoreImpl) ServiceLocator.getBean("transientEntityStore");
    TransientStoreSession outer = store.getThreadSession();
    if (outer != null) {
      store.suspend(outer);
    }
    TransientSessionImpl session = store.beginSession();
    try {
      Map<Entity, List<Entity>> valid = new LinkedHashMap<Entity, List<Entity>>();
      for (Entity project : projects) {
        valid.put(project, Sequence.fromIterable(WorkflowRuleImpl.getActive(project)).toListSequence());
      }
      change.invoke();
      Set<Entity> result = new LinkedHashSet<Entity>();
      for (Map.Entry<Entity, List<Entity>> rules : valid.entrySet()) {
        for (Entity rule : rules.getValue()) {
          if (!(isValid(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule), rules.getKey()))) {
            result.add(rule);
          }
        }
      }
      return result;
    } finally {
      session.abort();
      if (outer != null) {
        store.resume(outer);
      }
    }
  }
}
