/*
 * Builds a server-rendered modal dialog that either asks the user to confirm or cancel, or just
 * shows a message with one button. The public confirm(...) and alert(...) calls pass through the
 * two show methods. The second show writes the title, message, alert flag and callbacks into
 * fields and puts the button labels into the template parameters. It then queues refresh, load and
 * make-visible responses, and renderTemplate reads that shared state to produce the markup. Client
 * events route to confirm() or cancel(), which run the stored callback and then hide the dialog.
 * Each action and label method runs inside the same executor session wrapper.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dialog's content lives in instance fields rather than in rendering arguments, so one
 * component instance is reused across shows and keeps the last values until show runs again.
 */
public class ConfirmDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Invoked by confirm() with no null check; alert() stores null here, and in alert mode the OK
   * button that fires confirm is left out of the markup.
   */
  private _FunctionTypes._void_P0_E0 onConfirm;
  /**
   * May be null when shown through the three-argument confirm or through alert; cancel() checks
   * before invoking.
   */
  private _FunctionTypes._void_P0_E0 onCancel;
  private String title;
  /**
   * Written into the panel content as-is, so it may carry markup; title is HTML-escaped instead.
   */
  private String messageHtml;
  /**
   * When true, renderTemplate omits the OK button and only the dismiss button remains.
   */
  private boolean alert;

  public ConfirmDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ConfirmDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ConfirmDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ConfirmDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name argument, the constructors here fall back to the name "ConfirmDialog"
   * and have no action controller or parent.
   */
  public ConfirmDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ConfirmDialog", templateParameters);
  }

  public ConfirmDialog_HtmlTemplateComponent() {
    super(null, null, "ConfirmDialog");
  }

  /**
   * Binds the client event paths methodCall_confirm and methodCall_cancel to the no-argument
   * confirm() and cancel(), which are the only ways the stored callbacks get run.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_confirm")) {
      public void handle() {
        ConfirmDialog_HtmlTemplateComponent.this.confirm();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        ConfirmDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Each wrapped method below reads this executor to decide whether it must open its own session.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" template parameter wins; otherwise the id is the component's full labeled
    // input name for "confirmDialog".
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmDialog"));
    // Registers the same id that the outer div gets below, so that a refresh of this component
    // targets that element.
    setRefreshElementId(id);
    // If tryRenderHidden reports it handled the render, nothing else is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    // The cn attribute carries the component's reference path for the element, followed by the
    // template's parameter attributes.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the computed id before it is HTML-escaped into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel selectWorkflowDlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    // The tools bar holds two anchors with javascript:void(0) targets: an empty focus anchor and a
    // close anchor with a non-breaking space as its text.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></");
    builderContext.append("a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</");
    builderContext.append("a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-panel-title\">");
    // Title is escaped, so markup in it shows as literal text.
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-panel-content\">");
    // Appended raw, unlike the title, so the caller's HTML is rendered as markup.
    builderContext.append(messageHtml);
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<");
    // Button row: the OK button is conditional and the dismiss button is always present.
    builderContext.append("div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Alert mode skips the OK button entirely.
    if (!(alert)) {
      builderContext.appendIndent();
      builderContext.append("<");
      builderContext.append("button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button\"");
      builderContext.append(">");
      // The current template component is cast back to this class to reach the private label
      // getter. With no "confirmLabel" parameter the getter yields "Ok".
      builderContext.append(HtmlStringUtil.html(((ConfirmDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getConfirmLabel()));
      builderContext.append("</");
      builderContext.append("button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<");
    builderContext.append("button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    // Falls back to "Cancel" when "dismissLabel" is null; alert() stores "Ok" here, so an alert's
    // single button reads "Ok".
    builderContext.append(HtmlStringUtil.html(((ConfirmDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDismissLabel()));
    builderContext.append("</");
    builderContext.append("button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</");
    builderContext.append("div>");
    builderContext.appendNewLine();
  }

  /**
   * Confirm without a cancel callback. The labels currently in the template parameters are passed
   * back into show, so a caller-set label survives and a missing one stays null until the getters
   * fall back.
   */
  public void confirm(final String title, final String messageHtml, final _FunctionTypes._void_P0_E0 onConfirm) {
    // Session wrapper shared by every method from here on. A new session is opened only when the
    // thread has none or holds one that differs from the executor's. Nested calls, such as confirm
    // into show into show, therefore reuse the outer session, and only the outermost caller runs
    // prolog, start and epilog.
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      show(title, messageHtml, onConfirm, false, (String) getTemplateParameters().get("confirmLabel"), (String) getTemplateParameters().get("dismissLabel"));
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      // epilog runs in finally so the session this call opened is closed on success and on failure
      // alike; calls that reused a session leave it open.
      if (sessionStarted) {
        executor.epilog(session);
      }
    }

  }

  /**
   * Same as the three-argument confirm, but also keeps onCancel so that cancel() runs it before
   * hiding.
   */
  public void confirm(final String title, final String messageHtml, final _FunctionTypes._void_P0_E0 onConfirm, final _FunctionTypes._void_P0_E0 onCancel) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      show(title, messageHtml, onConfirm, onCancel, false, (String) getTemplateParameters().get("confirmLabel"), (String) getTemplateParameters().get("dismissLabel"));
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }

  }

  /**
   * Shows a message with one button. alert is true, so no OK button is rendered, onConfirm is
   * null, and the dismiss label is forced to "Ok" whatever the template parameter held.
   */
  public void alert(final String title, final String messageHtml) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      show(title, messageHtml, null, true, (String) getTemplateParameters().get("confirmLabel"), "Ok");
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }

  }

  /**
   * Convenience overload that fills onCancel with null and delegates, so its session wrapper
   * always nests inside this one's.
   */
  private void show(final String title, final String messageHtml, final _FunctionTypes._void_P0_E0 onConfirm, final boolean alert, final String confirmLabel, final String dismissLabel) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      show(title, messageHtml, onConfirm, null, alert, confirmLabel, dismissLabel);
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Stores all dialog state and then queues the client responses that redraw and open the dialog.
   */
  private void show(final String title, final String messageHtml, final _FunctionTypes._void_P0_E0 onConfirm, final _FunctionTypes._void_P0_E0 onCancel, final boolean alert, final String confirmLabel, final String dismissLabel) {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      // Labels go into the template parameters rather than fields because the label getters read
      // them at render time; passing null stores null and the getters then use their defaults.
      getTemplateParameters().put("dismissLabel", dismissLabel);
      getTemplateParameters().put("confirmLabel", confirmLabel);
      // State is assigned before the refresh is queued so that the re-render sees the new title,
      // message, flag and callbacks.
      this.alert = alert;
      this.title = title;
      this.messageHtml = messageHtml;
      this.onConfirm = onConfirm;
      this.onCancel = onCancel;
      // Three responses are queued in order: refresh this template, load it, then make the dialog
      // widget visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // The dialog widget is looked up from the "confirmDialog" parameter string, and its widget
      // id is passed to HtmlDialog.setVisible with true.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDialog")).getWidgetId(), true));
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Runs from the methodCall_confirm event. If onConfirm throws, hide() is never reached and the
   * dialog stays open while the wrapper handles the error.
   */
  public void confirm() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      onConfirm.invoke();
      hide();
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Runs from the methodCall_cancel event. The cancel callback is optional, and the dialog is
   * hidden whether or not one was stored.
   */
  public void cancel() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      if (onCancel != null) {
        onCancel.invoke();
      }
      // Reached even when onCancel is null; if onCancel throws, hide is skipped, as in confirm().
      hide();
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Mirrors the end of show: it queues the dialog widget's setVisible with false, then an unload
   * of this template. The stored fields and labels are not cleared.
   */
  private void hide() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Returns the "confirmLabel" template parameter, or "Ok" when it is null. For example, the
   * three-argument confirm with no label set stores null, and this returns "Ok".
   */
  private String getConfirmLabel() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      return ((String) getTemplateParameters().get("confirmLabel") != null ? (String) getTemplateParameters().get("confirmLabel") : "Ok");
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  /**
   * Returns the "dismissLabel" template parameter, or "Cancel" when it is null. After alert() the
   * parameter is "Ok", so that is returned instead.
   */
  private String getDismissLabel() {
    ITransactionExecutor executor = this.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = false;
    if (session == null || session != executor.getSession()) {
      sessionStarted = true;
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }

      return ((String) getTemplateParameters().get("dismissLabel") != null ? (String) getTemplateParameters().get("dismissLabel") : "Cancel");
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
        throw new DoNothingException();
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }
}
