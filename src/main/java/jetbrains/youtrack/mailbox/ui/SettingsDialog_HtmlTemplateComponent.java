/*
 * Shows a dialog for the single fetch period that all mailboxes share. The dialog is always
 * rendered but stays hidden while shown is false. showDlg, cancel and a successful save change
 * shown and queue a refresh, so the client re-renders this component. Save checks the current
 * user's permission, parses the field and hands the value to MailboxLifecycle.setFetchPeriod,
 * which stores it and reschedules the timer. The input is filled from getFetchPeriod on every
 * render, so it shows the stored value after a save.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The settings of mail fetching common to all mailboxes: how often every mailbox is fetched.
 * Hidden until showDlg; saving is for holders of "Administer Application".
 */
public class SettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Read by renderTemplate to decide whether the dialog's div gets "display: none"; it changes
   * only through setShown.
   */
  private boolean shown;

  public SettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both this constructor and the next use the template name "SettingsDialog" with no parent
   * component.
   */
  public SettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SettingsDialog", templateParameters);
  }

  public SettingsDialog_HtmlTemplateComponent() {
    super(null, null, "SettingsDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Binds the click of the widget named "save"; the button rendered by FormInputs.button under
    // that name fires it.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    // Cancel only hides the dialog; nothing typed is stored.
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        setShown(false);
      }
    }));
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  public void showDlg() {
    setShown(true);
  }

  /**
   * Changing the field alone doesn't update the page; the refresh response re-renders this
   * component into the element whose id renderTemplate passes to setRefreshElementId.
   */
  private void setShown(boolean shown) {
    this.shown = shown;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  private void save() {
    // Checked before the input is read, so for a user without the permission nothing is parsed or
    // stored, and the LogicException ends the handler.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()))) {
      throw new LogicException("Only administrators may change the mail settings.");
    }
    String value = ControllerOperations.getLabeledInputValue(getWidget("fetchPeriod").getWidgetId(), String.class);
    int period;
    try {
      // A missing field becomes "" so it falls into the catch too; surrounding spaces are trimmed,
      // so " 30 " gives 30.
      period = Integer.parseInt((value == null ? "" : value.trim()));
    } catch (NumberFormatException e) {
      // Any unparsable text, e.g. "abc" or a number too large for an int like "99999999999",
      // becomes 0 and is rejected by the check below.
      period = 0;
    }
    // Rejects 0 and negatives, e.g. "-5", which parse without error.
    if (period < 1) {
      throw new LogicException("The fetch period is a whole number of seconds, at least 1.");
    }
    ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).setFetchPeriod(period);
    // Hidden only after the period is stored; if the store or the reschedule throws, the dialog
    // stays open.
    setShown(false);
    addCommandResponse(BaseHtmlTemplate.showInfoMessage(this, "Mail is fetched every " + period + " seconds."));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins, otherwise an id derived from this component's input name; it is
    // both the div's id and the refresh target.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("settingsDialog"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"jt-panel jt-dialog\"");
    // Hidden by style rather than left out, so the div exists for a refresh to replace.
    if (!(shown)) {
      builderContext.append(" style=\"display: none\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Mail Settings</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label for=\"");
    // Uses the same widget id as the input below, so the label is tied to that field.
    builderContext.append(HtmlStringUtil.html(getWidget("fetchPeriod").getWidgetId()));
    builderContext.append("\">Fetch the mailboxes every (seconds)</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"text\" class=\"jt-input\" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("fetchPeriod"))));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(getWidget("fetchPeriod").getWidgetId()));
    builderContext.append("\" value=\"");
    // Read from the store or system property on each render, not from what the user last typed.
    builderContext.append(HtmlStringUtil.html(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getFetchPeriod()));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // The names "save" and "cancel" must match the widgets whose click events initEventHandlers
    // binds.
    FormInputs.button(this, "save", "Save", builderContext);
    FormInputs.button(this, "cancel", "Cancel", builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
