/*
 * Sends a state-machine event to an issue as a parsed command. When a current custom issue
 * executor has a state-machine events collector, execute only records the event under the field
 * prototype's name. Otherwise it looks up the state machine and handles the event at once. The
 * presentation renders "Send event" with the HTML-escaped event name.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.executor.StateMachineEventsCollector;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EventCommandExecutor extends BaseCommandExecutor {

  private BaseField field;
  private Event event;
  private Entity prototype;

  public EventCommandExecutor(BaseField field, Event event, Entity prototype) {
    this.field = field;
    this.event = event;
    this.prototype = prototype;
  }

  @Override
  public BaseField getField() {
    return field;
  }

  private StateMachineEventsCollector getStateMachineEventsCollector() {
    return getCollectorOrNull(CustomIssueExecutor.getCurrentExecutor());
  }

  @Override
  public void execute(Entity issue) {
    StateMachineEventsCollector eventsCollector = getStateMachineEventsCollector();
    if (eventsCollector != null) {
      // Deferred path: the collector receives the field prototype's name and the event name
      // instead of the event being handled here.
      eventsCollector.addEvent(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), event.getName());
    } else {
      handleEvent(issue);
    }
  }

  private void handleEvent(Entity issue) {
    StateMachine stateMachine;
    // A prototype is present only when the command targeted a categorized custom field, and then
    // the machine is found through the issue's project. Without one, it is found from the issue
    // and the event.
    if (!EntityOperations.equals(prototype, null)) {
      stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), prototype);
    } else {
      stateMachine = WorkflowRuleImpl.getStateMachine(issue, event);
    }

    // When no state machine matches, the command does nothing for this issue.
    if (stateMachine != null) {
      StateMachine.handleEvent(issue, stateMachine, event);
    }
  }

  @Override
  public String getPresentation() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Send event <b>");
        // The event name is escaped because it is embedded in HTML markup.
        builderContext.append(HtmlStringUtil.html(event.getName()));
        builderContext.append("</b>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  public String getDebugDescription() {
    return event.getName();
  }

  @Override
  public boolean isTailCommand() {
    return true;
  }

  private static StateMachineEventsCollector getCollectorOrNull(CustomIssueExecutor executor) {
    // With no current executor there is no collector, which sends execute down the immediate path.
    if (null != executor) {
      return executor.getStateMachineEventsCollector();
    }
    return null;
  }
}
