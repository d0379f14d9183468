/*
 * Renders one period-valued custom field of an issue as HTML and handles its inline editing by
 * sending generated JavaScript back as command responses. onEnter looks up a wrapper for the
 * "issue" and "cf" template parameters, and each later path dereferences that wrapper, so onEnter
 * must have run first. renderTemplate writes either an editable block (inline-editor span plus
 * content div) or a read-only link, chosen by the wrapper's write access. The "createeditor" and
 * "submit" widget events answer with scripts carrying escaped HTML, and the methodCall_submit
 * event runs submit, which parses the posted text inside a transaction.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.plugin.PeriodParseException;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PeriodEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only in onEnter; it supplies the value, its text and presentation, the empty text,
   * the field name, write access and parsing for every render and event.
   */
  private PeriodFieldWrapper wrapper;
  /**
   * The constructors differ only in which of the action controller and parent component they pass
   * on; whichever is not given reaches the superclass as null.
   */
  public PeriodEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PeriodEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PeriodEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PeriodEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither a parent nor a controller, the template name is fixed to "PeriodEditor".
   */
  public PeriodEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PeriodEditor", templateParameters);
  }

  public PeriodEditor_HtmlTemplateComponent() {
    super(null, null, "PeriodEditor");
  }

  /**
   * Registers three handlers: two keyed by events of the "contentInlineEditor" widget, which only
   * queue JavaScript replies, and one keyed by the "methodCall_submit" event path, which does the
   * server-side work.
   */
  protected void initEventHandlers() {
    // The reply finds the client object for the inline-editor widget by its id and hands it the
    // markup of a text input as one string.
    addEventHandler(new TemplateEventHandler(getWidget("contentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke(

      ) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext methodContext) {
            methodContext.appendIndent();
            methodContext.appendIndent();
            methodContext.append("cr.findGlobal(\"");
            // stringLiteral escapes the widget id so it can sit inside the double-quoted
            // JavaScript literal written around it.
            methodContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(methodContext.getCurrentTemplateComponent(), "contentInlineEditor"))));
            methodContext.append("\", []).setEditor(\"");
            // The input markup is built by a nested ContentBuilder and escaped as a whole, because
            // it reaches the browser as a JavaScript string rather than as page HTML.
            methodContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The name is the labeled input name for "value", HTML-escaped because it is
                // placed inside an attribute.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("value"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input cf-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // registerInputValue records the wrapper's current text under the input's posted
                // parameter name and returns the text to print, which is HTML-escaped since it
                // comes from stored field data.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(wrapper.getString()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("value"), true), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
              }
            }, false, PeriodEditor_HtmlTemplateComponent.this)));
            methodContext.append("\");");
            methodContext.appendNewLine();
            methodContext.appendNewLine();
          }
        }, false, PeriodEditor_HtmlTemplateComponent.this)));
      }
    }));
    // The reply replaces the editor's displayed presentation with a content div rebuilt from the
    // wrapper's value at the moment this event is handled.
    addEventHandler(new TemplateEventHandler(getWidget("contentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke(

      ) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext methodContext) {
            methodContext.appendIndent();
            methodContext.appendIndent();
            methodContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
            methodContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(methodContext.getCurrentTemplateComponent(), "contentInlineEditor"))));
            methodContext.append("\", []));");
            methodContext.appendNewLine();
            methodContext.appendIndent();
            // The guard in the generated script makes it do nothing when no inline editor is found
            // for the widget id.
            methodContext.append("if (editor) {");
            methodContext.appendNewLine();
            methodContext.increaseIndent();
            methodContext.appendIndent();
            methodContext.append("editor.setPresentation(\"");
            methodContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                // This div uses the same cn, id and class as the content div written by
                // renderTemplate, so the replaced element keeps the identifiers the page already
                // refers to.
                builderContext.append("<div");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
                builderContext.append("\"");
                builderContext.append(" class=\"cf-wrapper\"");
                builderContext.append(">");
                // A null value shows the wrapper's empty-element text, HTML-escaped; otherwise
                // getFullPresentation is appended unescaped, so it is inserted as markup.
                if (wrapper.getValue() == null) {
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(wrapper.getEmptyElementText()));
                  builderContext.appendNewLine();
                } else {
                  builderContext.appendIndent();
                  builderContext.append(wrapper.getFullPresentation());
                  builderContext.appendNewLine();
                }
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            }, false, PeriodEditor_HtmlTemplateComponent.this)));
            methodContext.append("\");");
            methodContext.appendNewLine();
            methodContext.decreaseIndent();
            methodContext.appendIndent();
            methodContext.append("}");
            methodContext.appendNewLine();
            methodContext.appendNewLine();
            methodContext.appendNewLine();
          }
        }, false, PeriodEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Unlike the two widget events above, this one calls the private submit directly instead of
    // only returning script.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      public void handle() {
        PeriodEditor_HtmlTemplateComponent.this.submit();

      }
    });

  }

  /**
   * The executor built here is the one submit reads for its session checks, prolog, start,
   * exception handling and epilog.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    // The "periodFieldType" bean is fetched from the ServiceLocator and asked for the wrapper
    // matching the "issue" and "cf" template parameters, which are cast to Entity, so values of
    // another type raise ClassCastException here.
    this.wrapper = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Gives the wrapper a back-reference to this editor.
    wrapper.setFieldEditor(this);
    // Captured so the callback queues its response on this component even when the wrapper invokes
    // it later.
    final PeriodEditor_HtmlTemplateComponent it = this;
    // Each invocation queues a script that adds the "red-wavy-underline" class to the outer
    // periodField div, located by its widget id.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String message) {
        it.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext methodContext) {
            methodContext.appendIndent();
            methodContext.appendIndent();
            methodContext.append("$(cr.findGlobal(\"");
            methodContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(methodContext.getCurrentTemplateComponent(), "periodField"))));
            methodContext.append("\", [])).addClass(\"red-wavy-underline\");");
            methodContext.appendNewLine();
            methodContext.appendNewLine();
          }
        }, false, it)));

      }
    });

  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    final Map<String, Object> rootMap = templateParameters;
    // The id comes from the labeled "periodField" name and is registered as the refresh element,
    // so the component can later be re-rendered in place under that element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("periodField"));
    setRefreshElementId(id);
    boolean done;
    // If tryRenderHidden reports that it produced the output, nothing else is written for this
    // render.
    done = tryRenderHidden(rootMap, builderContext, id);
    if (done) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("periodField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("periodField"))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The tooltip joins the field name and the value text, for example "Estimate: 2h", escaped as
    // a whole.
    builderContext.append(HtmlStringUtil.html(wrapper.getFieldName() + ": " + wrapper.getString()));
    builderContext.append("\"");
    // The class list always holds "attribute cf-wrapper"; "disabled" is added when the wrapper
    // reports no write access.
    builderContext.append(" class=\"attribute cf-wrapper ");
    if (!(wrapper.isWriteAccessible())) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Writable fields get the inline-editor span and a separate content div; pid carries the id of
    // the content div and eid the id of the value input that createeditor generates.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"cf-input-container\"");
      builderContext.append(">");
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("contentInlineEditor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("contentInlineEditor"))));
      builderContext.append("\"");
      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
      builderContext.append("\"");
      builderContext.append(" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("value"))));
      builderContext.append("\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"))));
      builderContext.append("\"");
      builderContext.append(" class=\"cf-wrapper\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Same null check as in the submit reply, so a field's first render and its refreshed
      // presentation show the same text.
      if (wrapper.getValue() == null) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(wrapper.getEmptyElementText()));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(wrapper.getFullPresentation());
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {

      // Without write access the value is shown inside a link that navigates nowhere, and no
      // inline-editor span or content div is written.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (wrapper.getValue() == null) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(wrapper.getEmptyElementText()));
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(wrapper.getFullPresentation());
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // Closes the outer periodField div opened at the start, for both branches.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private void submit() {
    // The executor comes from createExecutor; submit compares its thread session against the
    // executor's own session.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the executor's session if this thread already runs in it, otherwise open a new transaction
    if (tran == null || tran != exec.getSession()) {
      // prolog opens a new transaction; useExec records that this call owns it, so start,
      // handleException and epilog run only for a transaction opened here.
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      {
        if (useExec) {
          exec.start();
        }
        // Reads the posted text of the "value" widget as a String.
        String value = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("value")).getWidgetId(), String.class);
        try {
          // setValueString throws PeriodParseException for text it cannot parse; only on success
          // does the reply tell the client inline editor to submit.
          wrapper.setValueString(value);
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext methodContext) {
              methodContext.appendIndent();
              methodContext.appendIndent();
              methodContext.append("cr.findGlobal(\"");
              methodContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(getWidget(methodContext.getCurrentTemplateComponent(), "contentInlineEditor"))));
              methodContext.append("\", []).submit();");
              methodContext.appendNewLine();
              methodContext.appendNewLine();
            }
          }, false, PeriodEditor_HtmlTemplateComponent.this)));
        } catch (PeriodParseException ex) {
          // On a parse error the value input is highlighted with the exception's tip; the
          // exception is consumed here, so the transaction still reaches epilog without going
          // through handleException.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("value")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("value")).getWidgetId(), ex.getTip()));
        }
      }
    } catch (Throwable ex) {
      // In an owned transaction the executor handles the failure and DoNothingException ends the
      // request; in an inherited one the error is rethrown, with checked exceptions wrapped in
      // RuntimeException.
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
      // epilog ends only the transaction opened in this call, on both success and failure.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

}
