/*
 * Renders an editor for an email notification's subject and body templates, with Save, Revert and
 * Preview buttons, a "Reset to default" link and a child preview component, and handles the events
 * those controls raise. The working text lives in the subject and body fields: onEnter and Revert
 * load it from the DatabaseTemplateController, posted form inputs write it back through BoundValue
 * populators, and the preview reads it through closures passed as child template parameters.
 * Saving first checks and compiles each changed text with tryToUploadContent, which installs the
 * compiled Freemarker template on the renderer held in the "renderer" parameter, and persists the
 * text only after both checks succeed. The private helpers run inside the executor's transaction,
 * reusing the thread's session when it already is the executor's session and otherwise opening and
 * closing their own.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import freemarker.template.Template;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.DatabaseTemplateController;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationRendererController;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Reads the template parameters "defaultSubjectId", "defaultEmailId", "renderer" and
 * "dataBuilder"; the two ids are keys for both persisted and default templates in the
 * DatabaseTemplateController.
 */
public class EmailTemplateEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Working copy of the subject template text, which the rendered input shows and the subject
   * puller hands to the preview; onEnter, Revert, reset, the input populator and updatePreview all
   * overwrite it.
   */
  private String subject;
  /**
   * Working copy of the body template text, kept in the same way as subject but bound to the
   * textarea and read by the content puller.
   */
  private String body;

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EmailTemplateEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, "EmailTemplateEditor" is used, and no action controller or parent
   * component is set.
   */
  public EmailTemplateEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EmailTemplateEditor", templateParameters);
  }

  public EmailTemplateEditor_HtmlTemplateComponent() {
    super(null, null, "EmailTemplateEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Save: checks both texts before persisting either, so an exception from the subject or the
    // body check skips both savePersistentTemplate calls.
    addEventHandler(new TemplateEventHandler(getWidget("saveButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // Returns true only when the text differs from the persisted one, and throws
          // IllegalArgumentException when it is null, empty or only whitespace; when it returns
          // true the compiled template is already installed on the renderer.
          boolean subjectChanged = tryToUploadContent((String) getTemplateParameters().get("defaultSubjectId"), subject, NotificationComponentType.EMAIL_SUBJECT);
          boolean bodyChanged = tryToUploadContent((String) getTemplateParameters().get("defaultEmailId"), body, NotificationComponentType.EMAIL_BODY);

          // Each part is persisted only if it changed, so an untouched subject is not rewritten
          // when only the body was edited.
          if (subjectChanged) {
            ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).savePersistentTemplate((String) getTemplateParameters().get("defaultSubjectId"), subject);
          }
          if (bodyChanged) {
            ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).savePersistentTemplate((String) getTemplateParameters().get("defaultEmailId"), body);
          }
          // Exactly one of the two info messages is sent: the "no changes" text only when neither
          // part differed from the persisted one.
          if (!bodyChanged && !subjectChanged) {
            Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EmailTemplateEditor_HtmlTemplateComponent.this, "Subject and body templates have no changes"));
          } else {
            Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EmailTemplateEditor_HtmlTemplateComponent.this, "Subject and body templates were sucessfully saved"));
          }
        } catch (Exception exc) {
          // Any failure, such as the empty-template check or a template that loadSafely cannot
          // compile, is shown to the user as an error message with the exception's text instead of
          // propagating.
          Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(EmailTemplateEditor_HtmlTemplateComponent.this, exc.getMessage()));
        }
        // Runs after the try block, so the preview is refreshed whether saving succeeded or not
        // and shows the current working text through the pullers.
        Widget.addCommandResponseSafe((TemplatePreview_HtmlTemplateComponent)getChildrenTemplateComponents(EmailTemplateEditor_HtmlTemplateComponent.this).get("preview"), HtmlTemplate.refresh((TemplatePreview_HtmlTemplateComponent)getChildrenTemplateComponents(EmailTemplateEditor_HtmlTemplateComponent.this).get("preview")));
      }
    }));
    // Revert: drops unsaved edits by reloading the persisted texts, then refreshes the whole
    // component so the input and textarea re-render with them.
    addEventHandler(new TemplateEventHandler(getWidget("revertButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        subject = ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent((String) getTemplateParameters().get("defaultSubjectId"));
        body = ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent((String) getTemplateParameters().get("defaultEmailId"));
        Widget.addCommandResponseSafe(EmailTemplateEditor_HtmlTemplateComponent.this, HtmlTemplate.refresh(EmailTemplateEditor_HtmlTemplateComponent.this));
      }
    }));
    // Preview: refreshes only the child component, which reads subject and body through the
    // pullers at render time, so nothing is saved or compiled here.
    addEventHandler(new TemplateEventHandler(getWidget("previewButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe((TemplatePreview_HtmlTemplateComponent)getChildrenTemplateComponents(EmailTemplateEditor_HtmlTemplateComponent.this).get("preview"), HtmlTemplate.refresh((TemplatePreview_HtmlTemplateComponent)getChildrenTemplateComponents(EmailTemplateEditor_HtmlTemplateComponent.this).get("preview")));
      }
    }));
    // The link does not reset anything itself; it sends back a script that asks the browser to
    // confirm and, only on OK, calls the "methodCall_resetToDefault" event handled below.
    addEventHandler(new TemplateEventHandler(getWidget("resetLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The message is put into the script through JsStringUtil.stringLiteral, so its text
        // cannot break out of the JavaScript string literal.
        String message = "The email body and subject template will be reseted to default and all your changes will be lost. Do you want to continue?";
        // The script is built with a ContentBuilder and returned as an eval response, so it runs
        // in the browser as the reply to the click.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            builderContext.append(JsStringUtil.stringLiteral(message));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // Uses this component's own event path, so the confirmed call reaches the handler
            // registered for the same path just below.
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefault")));
            builderContext.append("\", {});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EmailTemplateEditor_HtmlTemplateComponent.this)));
      }
    }));
    // Reachable only through the confirmed browser call built above, which keeps the destructive
    // reset behind the confirm dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetToDefault")) {
      public void handle() {
        resetToDefault();
      }
    }
    );
  }

  @Override
  protected void createExecutor() {
    // Every helper below takes its session from this executor, through getThreadSession,
    // getSession, prolog, start and epilog.
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Loads the persisted texts before rendering, so the first render of the inputs shows the stored
   * subject and body.
   */
  @Override
  protected void onEnter() {
    subject = ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent((String) getTemplateParameters().get("defaultSubjectId"));
    body = ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent((String) getTemplateParameters().get("defaultEmailId"));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" request parameter, falling back to the component's labeled name for "main",
    // identifies the outer div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"));
    // Refreshes of this component, as sent by Revert and reset, replace the element with this id.
    setRefreshElementId(id);
    // When tryRenderHidden handles the output, nothing else is rendered, including the preview
    // child.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn values written here and on the other controls carry the widget names, such as
    // "saveButton", that initEventHandlers looks up with getWidget, so renaming one side without
    // the other detaches the handler.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("main"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("main"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editPanel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mail"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mail"))));
    builderContext.append("\"");
    builderContext.append(" class=\"editor-area\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"subject\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"subject-label\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subjectInputLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInputLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Points the label at the same id the subject input gets, so clicking "Subject" focuses the
    // input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput")));
    builderContext.append("\">Subject</label>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"subject-input\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The posted parameter name comes from the input's labeled name, which is how the submitted
    // value is matched back to this input and its populator.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subjectInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Registers subject as the input's bound value: the rendered value attribute is the current
    // field, HTML-escaped because it sits inside an attribute, and when the form is posted the
    // populator writes the submitted string back into subject.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create(subject, new ValuePopulator() {
          public void populate(final BoundValue boundValue, final ITemplateComponentProvider builderContext) {
            BoundValue<String> stringValue = boundValue;
            // Assigns the outer field, not a local, so later event handlers and the preview puller
            // see the posted text.
            subject = stringValue.getParameterValue(String.class);
          }
        })
        , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subjectInput"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bodyInput"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bodyInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bodyInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input email-body\"");
    builderContext.append(">");
    // Binds body to the textarea in the same way as subject; the escaped text becomes the element
    // content, so markup inside the template shows as text and does not render.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(
        BoundValue.create(body, new ValuePopulator() {
          public void populate(final BoundValue boundValue, final ITemplateComponentProvider builderContext) {
            BoundValue<String> stringValue = boundValue;
            body = stringValue.getParameterValue(String.class);
          }
        })
        , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bodyInput"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("controlPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("controlPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"editor-controls-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The three buttons' cn names must equal the widget names whose click events are handled in
    // initEventHandlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("revertButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("revertButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">Revert</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">Preview</button>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"right-link\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetLink"))));
    builderContext.append("\"");
    // The href does nothing in the browser; the click is handled only through the "resetLink"
    // event, which returns the confirm script.
    builderContext.append(" href=\"javascript:void(0)\">Reset to default</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    // Builds the preview's parameters: the renderer's name as "prefix", three closures for body,
    // subject and test data, email mode on and jabber mode off, and the "dataBuilder" parameter
    // passed on as "testDataBuilder".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // Casts the "renderer" parameter to FreemarkerTemplateRenderer, so that parameter must hold
    // one when the editor renders.
    childTemplateParameters.put("prefix", ((FreemarkerTemplateRenderer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("renderer")).getName());
    // Closures are passed instead of the texts themselves, so each preview render reads the fields
    // as they are then, not as they were when these parameters were built.
    childTemplateParameters.put("pullBodyContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContentPuller());
    childTemplateParameters.put("pullSubjectContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSubjectPuller());
    childTemplateParameters.put("pullTestData", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestDataPuller());
    childTemplateParameters.put("emailTest", true);
    childTemplateParameters.put("jabberTest", false);
    childTemplateParameters.put("testDataBuilder", (TestDataBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dataBuilder"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Reuses the preview child from the previous render when one exists and only replaces its
    // parameters, so the child keeps its other state across refreshes.
    if (currentTemplateComponent != null) {
      String childTemplateName = "preview";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new TemplatePreview_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // "preview" is also the key the event handlers and updatePreview use to find this child
    // through getChildrenTemplateComponents.
    childTemplateComponent.setRefName("preview");
    TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
    if (currentComponent != null) {
      // Registers the child under its template name so the next render's
      // getOldChildTemplateComponent can find it.
      currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Renders the child inside the outer div, before its closing tag is written below.
    buildTemplateComponent(childTemplateComponent, builderContext);

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same preview child with the same parameters as renderTemplate but writes no HTML,
   * so the component tree contains the child even when it is not rendered.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("prefix", ((FreemarkerTemplateRenderer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("renderer")).getName());
    childTemplateParameters.put("pullBodyContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getContentPuller());
    childTemplateParameters.put("pullSubjectContent", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSubjectPuller());
    childTemplateParameters.put("pullTestData", ((EmailTemplateEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTestDataPuller());
    childTemplateParameters.put("emailTest", true);
    childTemplateParameters.put("jabberTest", false);
    childTemplateParameters.put("testDataBuilder", (TestDataBuilder) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dataBuilder"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // With a current component, the old child is reused or a new one is made and then attached;
    // with none, a detached child is built from the parameters alone.
    if (currentTemplateComponent != null) {
      String childTemplateName = "preview";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new TemplatePreview_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own subcomponents are added to the tree too.
    buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Replaces both working texts with the default templates' "content" blobs, checks and compiles
   * each, then resets the persisted templates, informs the user and refreshes the editor.
   */
  private void resetToDefault() {
    // reuse the executor's session if the thread already runs in it, otherwise open a new one
    ITransactionExecutor exec = executor;
    // Shared transaction pattern: when the thread already runs in the executor's own session the
    // work runs inside it; otherwise prolog opens a session and useExec marks that this call owns
    // it and must close it.
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    // Both conditions are needed: a thread session that belongs to some other executor still leads
    // to a new session here.
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        // Only the call that opened the session starts it; a nested call running inside the
        // caller's session does not.
        exec.start();
      }
      try {
        // findDefault looks up the default template by the same id used for the persisted one, and
        // its "content" blob is read as the new subject.
        subject = PrimitiveAssociationSemantics.getBlobAsString(((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).findDefault((String) getTemplateParameters().get("defaultSubjectId")), "content");
        // The boolean result is not needed here; the call is for its check, which throws on empty
        // text, and for installing the compiled template on the renderer when the default differs
        // from the persisted text.
        tryToUploadContent((String) getTemplateParameters().get("defaultSubjectId"), subject, NotificationComponentType.EMAIL_SUBJECT);
        body = PrimitiveAssociationSemantics.getBlobAsString(((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).findDefault((String) getTemplateParameters().get("defaultEmailId")), "content");
        tryToUploadContent((String) getTemplateParameters().get("defaultEmailId"), body, NotificationComponentType.EMAIL_BODY);
        ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).resetPersistentTemplate((String) getTemplateParameters().get("defaultSubjectId"));
        ((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).resetPersistentTemplate((String) getTemplateParameters().get("defaultEmailId"));
        // Both checks run before either reset call, so an invalid default for the subject or the
        // body leaves both persisted templates unchanged.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Subject and body templates were sucessfully reseted"));
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      } catch (Exception exc) {
        // Ordinary exceptions end as an error message and do not reach the outer handler, so the
        // transaction still closes normally through the finally block.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, exc.getMessage()));
      }
    } catch (Throwable ex) {
      // Only when this call owns the session does the executor handle the failure, after which
      // DoNothingException is thrown; otherwise runtime exceptions are rethrown as they are and
      // other throwables are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Closing the session only when this call opened it keeps a nested call from ending its
      // caller's transaction.
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Accepts text only when it is non-null, non-empty and still non-empty after trimming: "Hi"
   * gives true, while null, "" and "   " give false, since "   ".trim() is "".
   */
  private boolean verify(final String content) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The trim is needed because isNotEmpty counts whitespace as content: for "   " the length
      // check alone would pass with 3.
      return content != null && content != null && content.length() > 0 && isNotEmpty(content == null ? null : content.trim());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * The transaction covers only creating the closure; invoke runs later, whenever the preview
   * renders, and returns body as it is at that moment.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getContentPuller() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Reads the field on each call rather than copying it, so edits made after the preview was
      // set up are still seen.
      return new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          return body;
        }
      };
    } catch (Throwable ex) {
      // The shared failure handling also covers this closure creation.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Works like getContentPuller, but the closure returns the subject field when invoked.
   */
  private _FunctionTypes._return_P0_E0<? extends String> getSubjectPuller() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Each preview render calls this to get the subject as it is at that moment.
      return new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          return subject;
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * The closure reads "dataBuilder" and "renderer" from the template parameters each time it is
   * invoked, so replaced parameters take effect on the next preview.
   */
  private _FunctionTypes._return_P0_E0<? extends NotificationTemplateData> getTestDataPuller() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P0_E0<NotificationTemplateData>() {
        public NotificationTemplateData invoke() {
          // Asks the TestDataBuilder for sample data matching the current renderer, which the
          // preview uses to fill the templates.
          return ((TestDataBuilder) getTemplateParameters().get("dataBuilder")).getTemplateDataFor((FreemarkerTemplateRenderer) getTemplateParameters().get("renderer"));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Checks one template text and, when it differs from the persisted one, compiles it and installs
   * it on the renderer under the given type; it never persists, and its true or false result tells
   * the caller whether persisting is needed.
   */
  private boolean tryToUploadContent(final String id, final String content, final NotificationComponentType type) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Empty or whitespace-only text fails here with the message shown to the user, before any
      // comparison or compile.
      if (!verify(content)) {
        throw new IllegalArgumentException("Can't save empty template");
      }
      // Compares with equals against the persisted text, so text identical to the stored one, even
      // if edited and then changed back, counts as unchanged and is not compiled again.
      boolean contentChanged = !((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent(id).equals(content);
      if (contentChanged) {
        // loadSafely compiles the text under the template id; if it throws, setTemplate is skipped
        // and the renderer keeps its previous template.
        Template verifiedTemplate = ((NotificationRendererController)ServiceLocator.getBean("notificationRendererController")).loadSafely(id, content);
        ((FreemarkerTemplateRenderer) getTemplateParameters().get("renderer")).setTemplate(type, verifiedTemplate);
      }
      // True means the renderer already holds the new template and the caller should persist the
      // text.
      return contentChanged;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Compares both working texts with the persisted ones and installs the changed ones on the
   * renderer, without persisting; the caller's message is shown when something changed and a fixed
   * text otherwise.
   */
  private void save(final String message) {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      try {
        // Unlike tryToUploadContent, no empty-text check runs first, so only loadSafely can reject
        // a changed text.
        boolean subjectChanged = !((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent((String) getTemplateParameters().get("defaultSubjectId")).equals(subject);
        boolean bodyChanged = !((DatabaseTemplateController)ServiceLocator.getBean("dbTemplateController")).getPersistentTemplateContent((String) getTemplateParameters().get("defaultEmailId")).equals(body);
        // Subject and body are handled separately, so a body that fails to compile does not undo
        // an already installed subject.
        if (subjectChanged) {
          ((FreemarkerTemplateRenderer) getTemplateParameters().get("renderer")).setTemplate(NotificationComponentType.EMAIL_SUBJECT, ((NotificationRendererController)ServiceLocator.getBean("notificationRendererController")).loadSafely((String) getTemplateParameters().get("defaultSubjectId"), subject));
        }
        if (bodyChanged) {
          ((FreemarkerTemplateRenderer) getTemplateParameters().get("renderer")).setTemplate(NotificationComponentType.EMAIL_BODY, ((NotificationRendererController)ServiceLocator.getBean("notificationRendererController")).loadSafely((String) getTemplateParameters().get("defaultEmailId"), body));
        }
        // Chooses between the fixed "no changes" text and the caller's message.
        if (!bodyChanged && !subjectChanged) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Subject and body templates don't have any changes"));
        } else {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, message));
        }
      } catch (IOException ignored) {
        // An IOException from loading is reported with a fixed syntax message rather than its own
        // text.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Template has invalid Freemarker syntax"));
      } catch (IllegalArgumentException iae) {
        // IllegalArgumentException keeps its own message; other exceptions go to the outer handler
        // and the executor.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, iae.getMessage()));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * Copies the current values of the subject and body widgets into the working fields and then
   * refreshes the preview, so the preview shows unsaved edits.
   */
  public void updatePreview() {
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The widget is found through the value of the "subjectInput" request parameter and its
      // labeled value is read as a String.
      subject = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("subjectInput")).getWidgetId(), String.class);
      body = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("bodyInput")).getWidgetId(), String.class);
      // Refreshes only the preview child; its pullers read the fields just assigned.
      Widget.addCommandResponseSafe((TemplatePreview_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("preview"), HtmlTemplate.refresh((TemplatePreview_HtmlTemplateComponent)getChildrenTemplateComponents(this).get("preview")));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }

  /**
   * True for any non-null, non-empty string, so " " counts as non-empty here; verify trims before
   * calling it.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
