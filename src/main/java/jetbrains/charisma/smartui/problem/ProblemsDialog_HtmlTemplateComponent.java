/*
 * Renders a modal dialog that lists problems, one child Problem_HtmlTemplateComponent per problem,
 * with Ok, Cancel and close controls. show stores the problem list and the submit callback in the
 * template parameters, then queues refresh, load and make-visible commands. renderTemplate and
 * doBuildComponentTree read "problems" back and create or reuse one child per list index, named by
 * getParameterString("problem", index). Ok runs applyAll, which finds the children by that same
 * index naming, collects their selected solutions and hands them to onSubmit before hide runs;
 * Cancel and close go straight to hide. show, hide and applyAll each open a transaction through
 * the executor only when the thread has no session or one other than the executor's.
 */
package jetbrains.charisma.smartui.problem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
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
 * The state that show, applyAll and hide share lives in this component's template parameters
 * ("problems", "onSubmit"), its child components and the onCancel field.
 */
public class ProblemsDialog_HtmlTemplateComponent extends TemplateComponent {
  public ProblemsDialog_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ProblemsDialog_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ProblemsDialog_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ProblemsDialog_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two constructors without a template name use "ProblemsDialog". The others pass a null
   * controller when given a parent, or a null parent when given only a controller.
   */
  public ProblemsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProblemsDialog", templateParameters);
  }
  public ProblemsDialog_HtmlTemplateComponent() {
    super(null, null, "ProblemsDialog");
  }
  /**
   * The widget labels "ok", "cancel" and "closeDlg" must match the labels whose ref paths
   * renderTemplate writes into the cn attributes, or these click events will not be tied to the
   * rendered controls.
   */
  @Override
  protected void initEventHandlers() {
    _FunctionTypes._void_P0_E0 okHandler = new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // A false result from applyAll leaves the dialog open, so a rejected selection can be
        // corrected and Ok clicked again.
        if (applyAll()) {
          hide();
        }
      }
    };
    this.addEventHandler(new TemplateEventHandler(getWidget("ok").getEventName("click"), okHandler));

    _FunctionTypes._void_P0_E0 cancelHandler = new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        hide();
      }
    };
    this.addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), cancelHandler));

    _FunctionTypes._void_P0_E0 closeHandler = new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        hide();
      }
    };
    this.addEventHandler(new TemplateEventHandler(getWidget("closeDlg").getEventName("click"), closeHandler));

  }
  @Override
  protected void createExecutor() {
    // The executor assigned here is the one that the transaction wrappers in show, hide and
    // applyAll read.
    executor = new InheritTransactionExecutor();

  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter falls back to the full labeled input name of "fdpd". It is recorded as
    // the refresh element id before tryRenderHidden can return early, so the id is set even when
    // no markup is produced.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fdpd"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of "fdpd", the same label that show and hide pass to
    // getWidget to toggle the dialog's visibility.
    builderContext.append(" " + "cn" + "=\"" + builderContext.getCurrentTemplateComponent().getRefPath("fdpd") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fdpd"))) + "\"");
    builderContext.append(" class=\"" + "jt-panel admin-problem-dlg jt-dialog" + "\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"" + "jt-tools" + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" " + "cn" + "=\"" + builderContext.getCurrentTemplateComponent().getRefPath("getFocus") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))) + "\"");
    builderContext.append(" class=\"" + "jt-dialod-focus" + "\"");
    builderContext.append(" href=\"" + "javascript:void(0)" + "\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    // This anchor is the "closeDlg" control that closeHandler listens to; clicking it calls hide
    // without submitting anything.
    builderContext.append(" " + "cn" + "=\"" + builderContext.getCurrentTemplateComponent().getRefPath("closeDlg") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDlg"))) + "\"");
    builderContext.append(" class=\"" + "jt-dialog-close" + "\"");
    builderContext.append(" href=\"" + "javascript:void(0)" + "\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"" + "jt-panel-title" + "\">");
    builderContext.append("Problems Detected");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"" + "jt-bl-wrapper" + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"" + "jt-bl-center" + "\" style=\"" + "width: 100%" + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"" + "jt-panel" + "\"");
    // The problem list is capped at 500px in height and scrolls, so a long list does not stretch
    // the dialog.
    builderContext.append(" style=\"" + "max-height: 500px;overflow: auto" + "\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"" + "jt-panel-content" + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The identity select yields the problems in list order, so the children render in the same
    // order in which applyAll later collects their solutions.
    for (Problem p : ListSequence.fromList(((List<Problem>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("problems"))).select(new ISelector<Problem, Problem>() {
      public Problem select(Problem it) {
        return it;
      }
    })) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters0 = new StringHashMap<Object>();
      childTemplateParameters0.put("problem", p);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent = null;
      if (currentTemplateComponent != null) {
        // The child name comes from the problem's position found by indexOf, which compares with
        // equals. For a list [a, b, a], the third iteration gets position 0 again and resolves to
        // the same name as the first.
        String childTemplateName = ParameterUtil.<String>getParameterString("problem", ListSequence.fromList(((List<Problem>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("problems"))).indexOf(p));
        // A child left from the previous render is kept and only given the new parameters; a new
        // child is created only when no child with that name exists.
        templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent == null) {
          templateComponent = new Problem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters0);
        } else {
          templateComponent.setTemplateParameters(childTemplateParameters0);
        }
      } else {
        // With no current component, the child is created standalone, and its parameters are set
        // after construction.
        templateComponent = new Problem_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(childTemplateParameters0);
      }
      templateComponent.setRefName("problem");
      // The call parameter is the same list position that was used to build the child's name.
      templateComponent.setCallParam(ListSequence.fromList(((List<Problem>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("problems"))).indexOf(p));
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        // Registering the child under its template name is what lets applyAll find it through
        // getChildrenTemplateComponents.
        parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      // The child renders its own markup inline into the same builder context, inside the
      // jt-panel-content div opened above.
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The footer holds the Ok and Cancel buttons, right-aligned.
    builderContext.append("<div class=\"" + "jt-bl-south" + "\" style=\"" + "text-align: right" + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"" + "jt-panel" + "\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"" + "jt-panel-content" + "\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    // The button's cn ref path uses "ok", the label whose click event initEventHandlers binds to
    // okHandler.
    builderContext.append(" " + "cn" + "=\"" + builderContext.getCurrentTemplateComponent().getRefPath("ok") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))) + "\"");
    builderContext.append(" class=\"" + "jt-button" + "\"");
    builderContext.append(">");
    builderContext.append("Ok");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" " + "cn" + "=\"" + builderContext.getCurrentTemplateComponent().getRefPath("cancel") + "\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"" + HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))) + "\"");
    builderContext.append(" class=\"" + "jt-button" + "\"");
    builderContext.append(">");
    builderContext.append("Cancel");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Problem p1 : ListSequence.fromList(((List<Problem>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("problems"))).select(new ISelector<Problem, Problem>() {
      public Problem select(Problem it) {
        return it;
      }
    })) {
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("problem", p1);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent1 = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.<String>getParameterString("problem", ListSequence.fromList(((List<Problem>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("problems"))).indexOf(p1));
        templateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent1 != null) {
          templateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          templateComponent1 = new Problem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters1);
        }
        // Children are registered only when a current component exists; a standalone child is
        // built without a parent.
        currentTemplateComponent.addChildTemplateComponent(templateComponent1.getTemplateName(), templateComponent1);
      } else {
        templateComponent1 = new Problem_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(templateComponent1, builderContext);
    }
  }

  /**
   * Delegates to the three-argument show with a null onCancel, so a later hide runs no cancel
   * callback.
   */
  public void show(List<? extends Problem> problems, _FunctionTypes._void_P1_E0<? super List<ProblemSolution>> onSubmit) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean newProlog = false;
    // A new transaction is opened only when the thread has no session or a session other than the
    // executor's. Otherwise the work runs inside the existing one and newProlog stays false.
    if (session == null || session != transactionExecutor.getSession()) {
      session = transactionExecutor.prolog();
      newProlog = true;
    }
    try {
      if (newProlog) {
        transactionExecutor.start();
      }
      this.show(problems, onSubmit, null);
    } catch (Throwable t) {
      if (newProlog) {
        transactionExecutor.handleException(t);
        // When this method opened the transaction, handleException receives the failure, and
        // DoNothingException replaces it for the caller. In a caller's transaction, the failure is
        // rethrown, and checked throwables are wrapped in RuntimeException.
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException)t;
        }
        throw new RuntimeException(t);
      }
    } finally {
      if (newProlog) {
        // The finally block runs epilog on both success and failure, but only for a session this
        // method opened itself.
        transactionExecutor.epilog(session);
      }
    }
  }

  public void show(List<? extends Problem> problems, _FunctionTypes._void_P1_E0<? super List<ProblemSolution>> onSubmit, _FunctionTypes._void_P0_E0 onCancel) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session0 = transactionExecutor.getThreadSession();
    boolean newProlog0 = false;
    if (session0 == null || session0 != transactionExecutor.getSession()) {
      session0 = transactionExecutor.prolog();
      newProlog0 = true;
    }
    try {
      if (newProlog0) {
        transactionExecutor.start();
      }
      // The list and callback are stored before the refresh is queued, so the re-render and the
      // later applyAll see the new values.
      getTemplateParameters().put("problems", problems);
      getTemplateParameters().put("onSubmit", onSubmit);

      // Each call replaces the stored cancel callback, and a null value is accepted. hide checks
      // for null before calling it.
      this.onCancel = onCancel;
      // Commands are queued in this order: refresh the template, load it, then make the "fdpd"
      // dialog widget visible.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("fdpd")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("fdpd")).getWidgetId(), true));
    } catch (Throwable t0) {
      if (newProlog0) {
        transactionExecutor.handleException(t0);
        throw new DoNothingException();
      } else {
        if (t0 instanceof RuntimeException) {
          throw (RuntimeException)t0;
        }
        throw new RuntimeException(t0);
      }
    } finally {
      if (newProlog0) {
        transactionExecutor.epilog(session0);
      }
    }
  }

  /**
   * onCancel is set by show and read only by hide.
   */
  private _FunctionTypes._void_P0_E0 onCancel;

  /**
   * hide is reached from Cancel, from close, and from Ok after applyAll succeeds. It runs onCancel
   * whenever one is set, before queuing the unload and the command that hides the "fdpd" widget.
   */
  private void hide() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session1 = transactionExecutor.getThreadSession();
    boolean newProlog1 = false;
    if (session1 == null || session1 != transactionExecutor.getSession()) {
      session1 = transactionExecutor.prolog();
      newProlog1 = true;
    }
    try {
      if (newProlog1) {
        transactionExecutor.start();
      }

      if (onCancel != null) {
        onCancel.invoke();
      }
      // The unload is queued before visibility is turned off, which is the reverse of the
      // load-then-show order used in show.
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.<String>getParameterString("fdpd")), HtmlDialog.setVisible(getWidget(ParameterUtil.<String>getParameterString("fdpd")).getWidgetId(), false));
    } catch (Throwable t1) {
      if (newProlog1) {
        transactionExecutor.handleException(t1);
        throw new DoNothingException();
      } else {
        if (t1 instanceof RuntimeException) {
          throw (RuntimeException)t1;
        }
        throw new RuntimeException(t1);
      }
    } finally {
      if (newProlog1) {
        transactionExecutor.epilog(session1);
      }
    }
  }

  /**
   * Returns true only after every problem's child has passed checkSelectedSolution and onSubmit
   * has run with the collected solutions.
   */
  private boolean applyAll() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session2 = transactionExecutor.getThreadSession();
    boolean newProlog2 = false;
    if (session2 == null || session2 != transactionExecutor.getSession()) {
      session2 = transactionExecutor.prolog();
      newProlog2 = true;
    }
    try {
      if (newProlog2) {
        transactionExecutor.start();
      }
      // Solutions are gathered locally and handed to onSubmit only if every child passes, so a
      // failed check submits nothing.
      List<ProblemSolution> selectedSolutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
      // Children are looked up by the same getParameterString("problem", i) naming that rendering
      // uses, so child i belongs to the problem at position i.
      for (int i = 0; i < ListSequence.fromList(((List<Problem>) getTemplateParameters().get("problems"))).count(); i++) {
        Problem_HtmlTemplateComponent problem = ((Problem_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.<String>getParameterString("problem", i)));
        boolean canBeApplied = problem.checkSelectedSolution();
        if (!(canBeApplied)) {
          // The method stops at the first child whose selected solution fails its check, and the
          // solutions collected so far are dropped.
          return false;
        }

        ListSequence.fromList(selectedSolutions).addElement(problem.getSelectedSolution());
      }
      ((_FunctionTypes._void_P1_E0<? super List<ProblemSolution>>)getTemplateParameters().get("onSubmit")).invoke(selectedSolutions);
      // true tells okHandler to call hide and close the dialog.
      return true;
    } catch (Throwable t2) {
      if (newProlog2) {
        transactionExecutor.handleException(t2);
        throw new DoNothingException();
      } else {
        if (t2 instanceof RuntimeException) {
          throw (RuntimeException)t2;
        }
        throw new RuntimeException(t2);
      }
    } finally {
      if (newProlog2) {
        transactionExecutor.epilog(session2);
      }
    }
  }
}
