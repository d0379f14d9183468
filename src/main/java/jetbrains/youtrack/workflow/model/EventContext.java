/*
 * Wraps one issue for a rule's script. get, set and isChanged send a field name to the
 * custom-field layer when a prototype of that name exists, and otherwise to the issue's own
 * property or link. add and remove only queue closures; applyIterableChanges runs them in order
 * and empties the queue, so a caller must call it after the action or those link changes are never
 * made. toString names the rule and issue for messages, and setRuleFqName is optional for it.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One run of a rule over an issue, and what the rule's script sees of the issue: fields by name,
 * a custom field's by its prototype's name (a bundle element as its name, a user as login), any
 * other as the issue's property or link. Changes of to-many links wait until the action is done,
 * so an action never changes a link it iterates.
 */
public class EventContext {
  /**
   * The issue every read, write and queued change goes to, fixed for the context's life.
   */
  private final Entity issue;
  private String ruleFqName;
  /**
   * Queued to-many link changes, kept in the order add and remove were called.
   */
  private final List<_FunctionTypes._void_P0_E0> iterableChanges = new ArrayList<_FunctionTypes._void_P0_E0>();

  public EventContext(Entity issue) {
    this.issue = issue;
  }

  public void setRuleFqName(String ruleFqName) {
    this.ruleFqName = ruleFqName;
  }

  public Entity getIssue() {
    return issue;
  }

  public Object get(String field) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(field);
    if (prototype == null) {
      // A non-null property wins; only when it is null is the name read as a to-one link.
      Object value = PrimitiveAssociationSemantics.get(issue, field, null);
      return (value != null ?
        value :
        AssociationSemantics.getToOne(issue, field)
      );
    }
    // Entity values come back as keyword text so get and set agree: findValue matches text against
    // the same keyword.
    Object value = prototypes(prototype).getValue(issue, prototype);
    return (value instanceof Entity ?
      BundleCustomFieldValue.keyword((Entity) value) :
      value
    );
  }

  /**
   * A text given for a custom field names the value: an element of the project field's bundle,
   * else what the field type makes of the text.
   */
  public void set(String field, Object value) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(field);
    if (prototype == null) {
      // Null goes to the link setter, so setting null on a non-custom field clears a to-one link.
      if (value instanceof Entity || value == null) {
        DirectedAssociationSemantics.setToOne(issue, field, (Entity) value);
      } else {
        PrimitiveAssociationSemantics.set(issue, field, (Comparable) value);
      }
      return;
    }
    // Only a String is looked up by name; an Entity or any other value reaches setValue unchanged.
    prototypes(prototype).setValue(issue, (value instanceof String ?
      findValue(prototype, (String) value) :
      value
    ), prototype);
  }

  public boolean isChanged(String field) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(field);
    // Non-custom fields ask the transient entity for changes, so the issue must be a
    // TransientEntity or the cast fails.
    return (prototype == null ?
      EntityOperations.hasChanges((TransientEntity) issue, field) :
      prototypes(prototype).getType(prototype).hasChanges(issue, prototype)
    );
  }

  public void add(final String link, final Entity target) {
    // The target is captured now, but the link changes only when applyIterableChanges runs.
    iterableChanges.add(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.createToMany(issue, link, target);
      }
    });
  }

  public void remove(final String link, final Entity target) {
    iterableChanges.add(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.removeToMany(issue, link, target);
      }
    });
  }

  public void applyIterableChanges() {
    for (_FunctionTypes._void_P0_E0 change : iterableChanges) {
      change.invoke();
    }
    // Clearing makes a second call do nothing, so no change is replayed.
    iterableChanges.clear();
  }

  private Object findValue(Entity prototype, String text) {
    CustomFieldType type = prototypes(prototype).getType(prototype);
    Entity bundle = AssociationSemantics.getToOne(prototypes(prototype).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype), "bundle");
    if (bundle == null) {
      return type.createValueFromString(text);
    }
    for (Entity element : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)) {
      // Matching is exact and case-sensitive, and the first matching element in bundle order wins.
      if (text.equals(BundleCustomFieldValue.keyword(element))) {
        return element;
      }
    }
    // Text matching no element fails with the field's name, e.g. No value "Done" of field State.
    throw new WorkflowException("No value \"" + text + "\" of field " + PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
  }

  private static CustomFieldPrototypeImpl prototypes(Entity prototype) {
    return (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype");
  }

  @Override
  public String toString() {
    // Without a rule name only the issue id is printed, e.g. "sample/checks on " followed by the
    // id when set.
    return (ruleFqName == null ?
      "" :
      ruleFqName + " on "
    ) + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }
}
