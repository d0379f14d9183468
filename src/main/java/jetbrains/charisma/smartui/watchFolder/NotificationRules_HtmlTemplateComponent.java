/*
 * Renders a "Notify" heading and a list with one item for each rule type whose isNotify is true.
 * Each item's anchor is bound on the client to a class toggler whose callback posts the
 * "methodCall_toggleRule" event with the rule type as a string. initEventHandlers maps that event
 * back to toggleRule, which flips the rule on the "rule" template parameter inside a transaction.
 * The template parameters "watchFolder" and "rule" must both be present, because rendering and
 * toggling read them directly.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationRules_HtmlTemplateComponent extends TemplateComponent {
  public NotificationRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors that take no template name fix it to "NotificationRules". The others
   * differ only in whether an action controller, a parent component or parameters are passed on.
   */
  public NotificationRules_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationRules", templateParameters);
  }

  public NotificationRules_HtmlTemplateComponent() {
    super(null, null, "NotificationRules");
  }

  /**
   * The event path and the "__param__ruleType" key must match the ones written into the client
   * script in renderTemplate, or the click reaches no handler.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleRule")) {
      public void handle() {
        toggleRule(ControllerOperations.getEventParameter("__param__ruleType", RuleType.class));
      }
    });
  }

  /**
   * toggleRule uses this executor in two ways: it compares the executor's session against the
   * thread's session, and when they differ it opens and closes its own transaction through it.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h4>Notify</h4>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The items follow the order of RuleType.getRuleTypes, with only the notify kinds kept.
    for (RuleType ruleType : Sequence.fromIterable(RuleType.getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<li id=\"");
      // The element id is built from the "notifyRuleLi" prefix, the watch folder entity and the
      // rule type. The bind call below passes the same three parts, so the script can locate this
      // element.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType)));
      // A rule type the user has on shows with the class the toggler flips.
      builderContext.append(((WatchRuleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("rule"), "WatchRule")).is(ruleType, (Entity) getTemplateParameters().get("rule")) ? "\" class=\"selected\">" : "\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("notifyRuleLi_toggler", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType)));
      builderContext.append("\" title=\"");
      builderContext.append(HtmlStringUtil.html(ruleType.getDescription()));
      builderContext.append("\" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(ruleType.getName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The binding script goes into the "__JAVASCRIPT_CONTENT__" block rather than inline in the
      // list markup.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.component.ClassToggler.bind(\"");
      builderContext.append(ParameterUtil.getParameterString("notifyRuleLi_toggler", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType));
      builderContext.append("\", \"");
      builderContext.append(ParameterUtil.getParameterString("notifyRuleLi", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), ruleType));
      builderContext.append("\", \"");
      // The class name is written into a saved buffer and restored with string-literal escaping,
      // so it lands safely inside the quoted JS argument.
      builderContext.saveBuffer();
      builderContext.append("selected");
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      builderContext.append("\", false, function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleRule")));
      builderContext.append("\", {__param__ruleType: \"");
      // The rule type is turned into text by the "typeConvertManager" bean, and getEventParameter
      // in the handler converts it back to a RuleType. Both directions must therefore agree.
      builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ruleType)));
      builderContext.append("\"});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, null);");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * Toggles the given rule type on the watch rule entity held in the "rule" template parameter.
   */
  public void toggleRule(final RuleType ruleType) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread already runs in the executor's session, the toggle joins that transaction
    // and skips prolog, start and epilog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      {
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("rule"), "WatchRule")).toggle(ruleType, (Entity) getTemplateParameters().get("rule"));
      }
    } catch (final Throwable ex) {
      // For a transaction opened here, the exception goes to handleException and is replaced by
      // DoNothingException. For a joined transaction it is rethrown unchecked, with checked
      // throwables wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // Only a transaction this method opened is closed here. A joined one is left for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
