/*
 * A dialog for creating a new period custom field. showDlg builds an unsaved CustomFieldPrototype,
 * stores the caller's callback, loads this template and shows it with focus on the name input.
 * renderTemplate binds that input to the prototype's "name" property. Ok runs save, which commits,
 * gets a project custom field for the "project" template parameter, hands it to the callback and
 * closes. Cancel and the close icon run close, which aborts pending changes and hides and unloads
 * the dialog. showDlg must run before save, because save uses the onSave and prototype fields that
 * showDlg sets.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateFieldDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback that save invokes with the project custom field built from the prototype. It is
   * assigned only by showDlg, so save depends on showDlg having run first.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Prototype entity created by showDlg. The rendered name input reads and writes its "name"
   * property, and save passes it to getProjectCustomField.
   */
  private Entity prototype;

  /**
   * The constructors differ only in which of controller, parent and parameters they receive, and
   * pass null for whichever is absent.
   */
  public CreateFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the name "CreateFieldDialog" is used.
   */
  public CreateFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateFieldDialog", templateParameters);
  }

  public CreateFieldDialog_HtmlTemplateComponent() {
    super(null, null, "CreateFieldDialog");
  }

  @Override
  protected void initEventHandlers() {
    // The Ok click and the "methodCall_save" event path both lead to save. The Cancel click, the
    // close icon and "methodCall_close" all lead to close.
    addEventHandler(new TemplateEventHandler(getWidget("ok").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("closeDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        close();
      }
    }));
    // These handlers are keyed by named event paths rather than by a widget's click event, so
    // close and save can also be triggered by name.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_close")) {
      public void handle() {
        close();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Each action method below takes this executor to decide whether it opens its own transaction.
    executor = new LongTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext b) {
    // Uses the "id" parameter if one is given, otherwise the full labeled name of "craeateField".
    // The misspelt ref name must stay identical to the one that showDlg and close look up, or
    // those widget lookups will not match this div.
    String id = ParameterUtil.getParameterString("id", b.getCurrentTemplateComponent().getFullLabeledInputName("craeateField"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, the method emits no markup.
    if (tryRenderHidden(rootMap, b, id)) {
      return;
    }

    b.appendIndent();
    b.append("<div");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("craeateField"));
    b.append("\"");
    // Adds the current template parameters as attributes on the element; the same call follows
    // each element that carries a cn ref.
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("craeateField"))));
    b.append("\"");
    b.append(" class=\"jt-panel jt-dialog\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-tools\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<a");
    b.append(" cn=\"");
    // Empty anchor with the "getFocus" ref; it has no text and no click handler here.
    b.append(b.getCurrentTemplateComponent().getRefPath("getFocus"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    b.append("\"");
    b.append(" class=\"jt-dialod-focus\"");
    b.append(" href=\"javascript:void(0)\"></a>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<a");
    b.append(" cn=\"");
    // The "closeDialog" anchor whose click handler in initEventHandlers calls close.
    b.append(b.getCurrentTemplateComponent().getRefPath("closeDialog"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("closeDialog"))));
    b.append("\"");
    b.append(" class=\"jt-dialog-close\"");
    b.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.appendIndent();
    // The &quot; entities make the quotation marks part of the displayed title text.
    b.append("<div class=\"jt-panel-title\">&quot;Create period field&quot;</div>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<div class=\"jt-bl-wrapper\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div");
    b.append(" class=\"jt-panel\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-panel-content\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-fieldset-pair\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<label");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("nullLabel"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    b.append("\"");
    b.append(">New field name</label>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<input");
    b.append(" name=\"");
    // The input's name attribute comes from the posted-parameter lookup for the "name" ref.
    b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost((b).getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    b.append("\"");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("name"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    b.append("\"");
    b.append(" class=\"jt-input\"");
    b.append(" type=\"text\" value=\"");
    // The value attribute is produced by registerInputValue, which receives a BoundValue made from
    // the prototype's current name and the posted value of the "name" input. On submit, the
    // populator writes the posted string into the prototype's "name" property and records a field
    // binding on that entity's id and property. This is how the typed name reaches the prototype
    // before save commits it.
    b.append(HtmlStringUtil.html((b).getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedBoundValue = (BoundValue<String>) boundValue;
        PrimitiveAssociationSemantics.set(prototype, "name", typedBoundValue.getParameterValue(String.class), String.class);
        typedBoundValue.addFieldBinding(EntityFieldHandler.create(prototype.getId(), "name"));
      }
    }), ParameterUtil.getParameterStringWithPost((b).getCurrentTemplateComponent().getFullLabeledInputName("name"), true, new Object[0]), false)));
    b.append("\"/>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.appendIndent();
    // Right-aligned footer holding the Ok and Cancel buttons, whose clicks are wired in
    // initEventHandlers.
    b.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div");
    b.append(" class=\"jt-panel\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-panel-content\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<button");
    b.append(" cn=\"");
    // The "ok" ref must match getWidget("ok") in initEventHandlers, or the Ok click will not reach
    // save.
    b.append(b.getCurrentTemplateComponent().getRefPath("ok"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    b.append("\"");
    b.append(" class=\"jt-button\"");
    b.append(">Ok</button>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<button");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("cancel"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", (b).getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    b.append("\"");
    b.append(" class=\"jt-button\"");
    b.append(">Cancel</button>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
  }

  /**
   * Opens the dialog. onSave receives the created project custom field later, and defaultName is
   * used as the initial field name only when no prototype already has it.
   */
  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onSave, String defaultName) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    // A new transaction is opened only when the thread has no session or has one that did not come
    // from this executor. That method then owns the transaction: it calls start here and epilog in
    // finally. Otherwise it joins the running one, which is what happens when save calls close.
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      this.onSave = onSave;
      // Queries every CustomFieldPrototype whose name equals defaultName. For example, if a
      // prototype named "Estimate" exists and defaultName is "Estimate", the result is true and
      // the new prototype gets a null name, leaving the user to type one.
      boolean defaultNameInUse =  !(QueryOperations.isEmpty(
        QueryOperations.query(
          (Iterable<Entity>)null,
          "CustomFieldPrototype",
          new PropertyEqual("name", defaultName)
        )
      ));
      // The field type is fetched from the service locator by the bean name "periodFieldType".
      // save looks up the same bean.
      this.prototype = CustomFieldPrototypeImpl.constructor(
        (defaultNameInUse ? null : defaultName),
        (PeriodFieldType) ServiceLocator.getBean("periodFieldType")
      );
      // Three client commands are queued in order: load this template, make the "craeateField"
      // dialog visible, then focus the "name" input.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("craeateField")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("craeateField")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("name")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("name")).getWidgetId()));
    } catch (Throwable ex) {
      // An owning call passes the exception to the executor and throws DoNothingException. A
      // joined call rethrows to the outer owner, wrapping checked throwables in RuntimeException.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Cancels the dialog. It is also called at the end of save, where it runs inside save's
   * transaction.
   */
  private void close() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // Rolls back whatever the current transient session holds uncommitted. On cancel this
      // includes the prototype created by showDlg and any name bound to it. After save, the two
      // commits have left nothing pending.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Hides the dialog before unloading the template, in the reverse order of showDlg.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("craeateField")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("craeateField")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Completes the dialog: persists the prototype, derives the project field, notifies the caller
   * and closes.
   */
  private void save() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean ownsTransaction;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      ownsTransaction = true;
    } else {
      ownsTransaction = false;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // The first commit persists the prototype with the name bound from the input, before
      // getProjectCustomField uses it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The project is read from the "project" template parameter and cast to Entity. If the key
      // is absent, null is passed.
      final Entity projectCustomField = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getProjectCustomField(((Entity) this.getTemplateParameters().get("project")), prototype);
      onSave.invoke(projectCustomField);
      // The second commit persists whatever getProjectCustomField and the onSave callback changed,
      // so the abort inside close has nothing left to discard.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // close finds this executor's session on the thread, so it joins this transaction instead of
      // opening its own, and any exception it throws reaches the catch below.
      close();
    } catch (Throwable ex) {
      // Same ownership rule as in showDlg: only the owner reports through handleException and
      // suppresses the exception with DoNothingException.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

}
