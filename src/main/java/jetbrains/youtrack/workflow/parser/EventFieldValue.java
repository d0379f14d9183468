/*
 * Represents a parsed event name in a command and builds EventCommandExecutor instances for it.
 * For an explicit categorized custom field, canCreateExecutor requires write access and a state
 * machine on each selected issue that accepts the event. For no field or the alone field, it
 * requires a state-machine field common to all selected issues. That common field name also
 * becomes the suggestion's category. create passes the field's prototype, or null, to the
 * executor.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.jetbrains.annotations.Nullable;

public class EventFieldValue extends BaseFieldValue<Event> implements ICommandExecutorFactory {

  public static final String EVENT = "EVENT";
  /**
   * One-element list holding the EVENT tree key.
   */
  public static Iterable<String> EVENT_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), EVENT);
  /**
   * A single shared alone-field instance is returned for every event value.
   */
  private static final EventAloneCustomField ALONE_FIELD = new EventAloneCustomField();

  public EventFieldValue(Event event, int matchEnd) {
    super(event, event.getName(), "event", matchEnd);
  }

  @Override
  public BaseField getAloneField() {
    return ALONE_FIELD;
  }

  @Override
  public Suggestion getSuggestion(Context context, String s, int replaceStart, int replaceEnd) {
    Suggestion suggestion = super.getSuggestion(context, s, replaceStart, replaceEnd);
    // The category is the common state-machine field name and can be null when the selected issues
    // share none.
    suggestion.setCategoryName(getCommonStateMachineFieldName(context));

    return suggestion;
  }

  @Override
  public boolean canCreateExecutor(ICommandList parent, PredefinedCommandType command, @Nullable BaseField field, final Context ctx) {
    field = getCommandField(field);
    if (field instanceof CategorizedCustomField) {
      CategorizedCustomField customField = (CategorizedCustomField) field;

      final Entity prototype = customField.getCustomFieldPrototype();
      // Both checks must pass. The operation of the prototype's write permission must be
      // accessible on the selected issues. Every selected issue must also have a state machine for
      // this prototype in its project that can handle the event.
      return ctx.isSelectedIssuesAccessible(
        AssociationSemantics.getToOne(
          AssociationSemantics.getToOne(
            prototype,
            "writePermission"
          ),
          "operation")) &&
          ctx.allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity issue) {
              StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(
                AssociationSemantics.getToOne(issue, "project"),
                prototype
              );
              return stateMachine != null && stateMachine.canHandleEvent(
                new EventContext(issue),
                getFieldValue());
          }
        });
    } else if (field instanceof EventAloneCustomField || field == null) {
      // Without a concrete field, the command is valid only when some state-machine field accepts
      // the event on all selected issues.
      return getCommonStateMachineFieldName(ctx) != null;
    }
    return false;
  }

  /**
   * For each selected issue, keep the state-machine fields whose write operation is accessible and
   * whose machine can handle the event. For example, if issue A yields {State, Stage} and issue B
   * yields {State}, the result is State; if B yields {Stage2}, the result is null.
   */
  private String getCommonStateMachineFieldName(Context ctx) {
    Set<String> stateMachineFields = null;
    for (final Entity issue : ctx.getSelectedIssues()) {
      final EventContext eventContext = new EventContext(issue);

      Iterable<String> issueStateMachines = MapSequence.fromMap(WorkflowRuleImpl.getStateMachineFieldsMap(AssociationSemantics.getToOne(issue, "project"))).where(new IWhereFilter<IMapping<String, StateMachine>>() {
        public boolean accept(IMapping<String, StateMachine> it) {
          Entity prototype = CustomFieldPrototypeImpl.findPrototype(it.key());
          Entity operation = AssociationSemantics.getToOne(AssociationSemantics.getToOne(prototype, "writePermission"), "operation");

          return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue) && it.value().canHandleEvent(eventContext, getFieldValue());
        }
      }).select(new ISelector<IMapping<String, StateMachine>, String>() {
        public String select(IMapping<String, StateMachine> it) {
          return it.key();
        }
      });
      // With exactly one selected issue, its first qualifying field is the answer, and null if it
      // has none.
      if (QueryOperations.getSize(ctx.getSelectedIssues()) == 1) {
        return Sequence.fromIterable(issueStateMachines).first();
      } else {
        if (stateMachineFields == null) {
          stateMachineFields = SetSequence.fromSetWithValues(new HashSet<String>(), issueStateMachines);
        } else {
          // Iterates over a copy because elements are removed from the set inside the loop.
          for (String stateMachineField : new ArrayList<String>(stateMachineFields)) {
            if (!(Sequence.fromIterable(issueStateMachines).contains(stateMachineField))) {
              SetSequence.fromSet(stateMachineFields).removeElement(stateMachineField);
            }
          }
        }
        // Stops early once the intersection becomes empty, since no later issue can restore a
        // field.
        if (SetSequence.fromSet(stateMachineFields).isEmpty()) {
          return null;
        }
      }
    }
    // When several fields remain, the one returned depends on HashSet iteration order.
    return SetSequence.fromSet(stateMachineFields).first();
  }

  public ICommandExecutor create(ICommandList parent, PredefinedCommandType command, @Nullable BaseField field, Context ctx) {
    field = getCommandField(field);
    Entity prototype = null;
    // Fields other than categorized ones leave the prototype null, so the executor falls back to
    // finding the machine by issue and event.
    if (field instanceof CategorizedCustomField) {
      CategorizedCustomField customField = (CategorizedCustomField) field;
      prototype = customField.getCustomFieldPrototype();
    }
    return new EventCommandExecutor(field, getFieldValue(), prototype);
  }

}
