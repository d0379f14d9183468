/*
 * Renders an admin page that lists notification renderers and auxiliary template descriptors in
 * two striped HTML tables, with one link per row, followed by two buttons for resetting and
 * reloading default templates. renderTemplate writes the markup through a TBuilderContext and tags
 * each interactive element with a cn reference path; initEventHandlers binds a click handler to
 * each of those widget names. Clicking a link redirects to an editor page, with the clicked item
 * carried as a query parameter. The reset button first asks for browser confirmation and then
 * calls back into resetToDefaultAll, while the reload button runs uploadDefault directly. Each
 * private method joins the caller's transaction when the thread already holds the executor's
 * session, and otherwise opens its own through the PerRequestTransactionExecutor made in
 * createExecutor.
 */
package jetbrains.youtrack.notifications.ui;

import java.io.IOException;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptor;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptorList;
import jetbrains.youtrack.notifications.controller.DatabaseTemplateController;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRendererList;
import jetbrains.youtrack.notifications.controller.NotificationRendererController;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotificationTemplates_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Row-striping state read only through isOdd. It is set to true in initTemplateProperties and is
   * not reset between the notification table and the component table, so the second table
   * continues the alternation where the first stopped.
   */
  private boolean odd;
  /**
   * The constructors differ only in which of the action controller and the parent component they
   * hand to the superclass; any one not given is passed as null.
   */
  public NotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationTemplates_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NotificationTemplates_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The two constructors that take no template name use the fixed name "NotificationTemplates" and
   * pass null for both the controller and the parent.
   */
  public NotificationTemplates_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationTemplates", templateParameters);
  }
  public NotificationTemplates_RootHtmlTemplateComponent() {
    super(null, null, "NotificationTemplates");
  
  }
  /**
   * The widget names used here are the same strings passed to getRefPath when the cn attributes
   * are rendered. The two getEventPath handlers at the end are method-call events rather than
   * widget clicks.
   */
  protected void initEventHandlers() {
    // Parameter 0 is converted back into a FreemarkerTemplateRenderer with the typeConvertManager
    // bean, the same converter that wrote the link's p0 attribute. The redirect then targets the
    // TypedNotificationTemplates page with that renderer as its "renderer" query parameter.
    addEventHandler(new TemplateEventHandler(getWidget("actionLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(NotificationTemplates_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotificationTemplates_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("TypedNotificationTemplates", "", new QueryParameter("renderer", HtmlComponentUtil.getParameter(0, FreemarkerTemplateRenderer.class), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      }
    }));
    // Works like the action link, but for an auxiliary template descriptor, which is sent to
    // AuxiliaryNotificationTemplate as the "desc" query parameter.
    addEventHandler(new TemplateEventHandler(getWidget("auxTemplateLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(NotificationTemplates_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(NotificationTemplates_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("AuxiliaryNotificationTemplate", "", new QueryParameter("desc", HtmlComponentUtil.getParameter(0, AuxiliaryTemplateDescriptor.class), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
      }
    }));
    // Nothing changes on the server for this click. It replies with JavaScript that shows a
    // browser confirm dialog and fires the methodCall_resetToDefaultAll event only if the user
    // confirms, so cancelling leaves every template untouched.
    addEventHandler(new TemplateEventHandler(getWidget("resetToDefaultAll").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"All changes in notification templates and template components will be lost. Do you want to continue?\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // The event path is emitted as an escaped JavaScript string literal so that it can sit
            // inside the generated callMethod call.
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefaultAll")));
            builderContext.append("\", {});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, NotificationTemplates_RootHtmlTemplateComponent.this)));
      }
    }));
    // Unlike reset, the reload runs at once, with no confirmation step.
    addEventHandler(new TemplateEventHandler(getWidget("updateDefault").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        uploadDefault();
      }
    }));
    // Target of the confirm script built above; this handler performs the actual reset.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetToDefaultAll")) {
      public void handle() {
        resetToDefaultAll();
      }
    });
    // A second entry to uploadDefault, reached through the methodCall_uploadDefault event path
    // rather than through a widget click.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_uploadDefault")) {
      public void handle() {
        uploadDefault();
      }
    });
  }
  /**
   * Each private action method, and isOdd, reads the executor created here to decide whether to
   * open its own transaction.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }
  protected void initTemplateProperties() {
    // Because the flag starts true, the first isOdd call flips it and returns false. The first row
    // therefore gets no "odd" class, and the second row does.
    this.odd = true;
  }
  /**
   * Gives the surrounding layout its page title.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", "Custom notification templates");
  }
  /**
   * Grants access only when the current resident user holds ADMIN_APP, with that same resident
   * passed as the context of the permission check.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }
  /**
   * Builds the whole panel as HTML text. Dynamic values are passed through HtmlStringUtil.html
   * before they are appended, and the increase/decrease indent calls keep the output nested.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Reads the "id" template parameter, giving the panel's labeled input name as the second
    // argument. The resulting id becomes the element to refresh.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customNotificationPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else is written for this request.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the widget reference path; the tables, links and buttons below are
    // marked the same way.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customNotificationPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(
      builderContext
    );
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customNotificationPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Notification Templates</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"infoNote\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The application name is looked up from the centralManager bean on every render.
    builderContext.append("Notification templates allow you to customize notifications(both email and jabber) sent by " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " on different events.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The help link is the configured help base URL with the page name appended, escaped for use
    // in the attribute.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Managing+Notification+Templates"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Read more&raquo;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<h5");
    builderContext.append(" class=\"jt-fieldset-title\"");
    builderContext.append(">Notifications</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("typedTemplates"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(
      builderContext
    );
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("typedTemplates"))));
    builderContext.append("\"");
    builderContext.append(" class=\"table\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<col");
    builderContext.append(" class=\"template-table-first-column\"");
    builderContext.append("></col>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Name");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"light\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The total is the size of the notificationRenderers list at render time. The loop below
    // fetches the bean again, so the count and the rows come from separate reads.
    builderContext.append(HtmlStringUtil.html("(" + ListSequence.fromList(((FreemarkerTemplateRendererList) ServiceLocator.getBean("notificationRenderers")).getValues()).count() + " total)"));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">Notification is sent when...</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // Renderers are listed by name in ascending order (the true flag). The component table, by
    // contrast, keeps the order of its list.
    for (final FreemarkerTemplateRenderer renderer : ListSequence.fromList(((FreemarkerTemplateRendererList) ServiceLocator.getBean("notificationRenderers")).getValues()).sort(new ISelector<FreemarkerTemplateRenderer, Comparable<?>>() {
      public Comparable<?> select(FreemarkerTemplateRenderer it) {
        return it.getName();
      }
    }, true)) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" class=\"");
      // Each row flips the shared flag. With three renderers, the rows get no class, "odd", and no
      // class; the flag ends false, so the first component row gets "odd".
      if (((NotificationTemplates_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append("odd");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("actionLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the renderer's string form from typeConvertManager; the actionLink handler reads
      // it back as parameter 0.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(renderer)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(
        builderContext
      );
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("actionLink"), renderer)));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Renderers whose getIntegrity is false get the renderer-problems class; the others get an
      // empty class attribute.
      if (!(renderer.getIntegrity())) {
        builderContext.append("renderer-problems");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(renderer.getName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(renderer.getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<h5");
    builderContext.append(" class=\"jt-fieldset-title\"");
    builderContext.append(">Template components</h5>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("auxTemplates"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(
      builderContext
    );
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("auxTemplates"))));
    builderContext.append("\"");
    builderContext.append(" class=\"table\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<col");
    builderContext.append(" class=\"template-table-first-column\"");
    builderContext.append("></col>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Component id");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"light\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Counts the auxiliaryTemplateDescriptors list the same way as the renderer header: the count
    // is read here and the list is fetched again for the rows.
    builderContext.append(HtmlStringUtil.html("(" + ListSequence.fromList(((AuxiliaryTemplateDescriptorList) ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).count() + " total)"));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">Description</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // No sorting here, so rows follow the order of the descriptor list.
    for (AuxiliaryTemplateDescriptor auxTemplate : ((AuxiliaryTemplateDescriptorList) ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" class=\"");
      // Continues the stripe sequence left by the renderer table rather than restarting it.
      if (((NotificationTemplates_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append("odd");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("auxTemplateLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // p0 holds the descriptor's string form, which the auxTemplateLink handler reads back as
      // parameter 0.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(auxTemplate)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(
        builderContext
      );
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("auxTemplateLink"), auxTemplate)));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The link text is the descriptor's file name.
      builderContext.append(HtmlStringUtil.html(auxTemplate.getFileName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(auxTemplate.getDescription()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // Clicking this button only triggers the confirm script built in initEventHandlers; the reset
    // itself happens after confirmation.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetToDefaultAll"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(
      builderContext
    );
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetToDefaultAll"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Reset to default all notifications and template components</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // Bound to the updateDefault handler, which reloads without asking.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateDefault"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(
      builderContext
    );
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateDefault"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Reload default templates</button>");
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
  // Flips the row-striping flag on each call, so table rows alternate
  private boolean isOdd() {
    // If the thread already holds the executor's session, the toggle runs inside that session.
    // Otherwise the method opens a transaction with prolog and start and closes it in epilog.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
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
      odd = !(odd);
      return odd;
    } catch (Throwable ex) {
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Called from the methodCall_resetToDefaultAll handler, which the confirm script fires. It
   * resets the stored templates, reloads the renderers and reports the names that were reset.
   */
  private void resetToDefaultAll() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Uses the same rule as isOdd: it joins the caller's session when that session matches the
    // executor's, and otherwise owns a transaction from prolog to epilog.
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
      // resetAllTemplatesToDefault returns the names it reset. uploadTemplates runs afterward
      // whatever that list holds, so the renderers are reloaded even when nothing was reset.
      Iterable<String> reseted = ((DatabaseTemplateController) ServiceLocator.getBean("dbTemplateController")).resetAllTemplatesToDefault();
      ((NotificationRendererController) ServiceLocator.getBean("notificationRendererController")).uploadTemplates();
      // The wording depends on the count. ["a"] gives "Template: a has been reseted to default
      // values", ["a","b"] gives "Templates: a, b have been reseted to default values", and an
      // empty list gives "All templates are default".
      if (Sequence.fromIterable(reseted).isNotEmpty()) {
        final int size = Sequence.fromIterable(reseted).count();
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, (size > 1 ? "Templates: " : "Template: ") + IterableUtils.join(Sequence.fromIterable(reseted), ", ") + (size > 1 ? " have " : " has ") + "been reseted to default values"));
      } else {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "All templates are default"));
      }
    } catch (Throwable ex) {
      // The message is added after both controller calls, so a failure in either one queues no
      // info message. The failure then follows the same owned-versus-joined transaction rule as in
      // isOdd.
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Reloads default templates into the database through reloadDefaultTemplatesToDB and tells the
   * user which names changed, using the same transaction wrapper as the other actions.
   */
  private void uploadDefault() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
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
      // An IOException from the reload is shown to the user as an error message. It never reaches
      // the outer catch, so handleException is skipped and only epilog runs.
      try {
        Iterable<String> updated = ((DatabaseTemplateController) ServiceLocator.getBean("dbTemplateController")).reloadDefaultTemplatesToDB();
        // An empty result gives the no-change message. Otherwise the pluralization matches the
        // reset message: one name gives "Template: x has been updated", and two give "Templates:
        // x, y have been updated".
        if (Sequence.fromIterable(updated).isEmpty()) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "No changes applied. You already have the last version of default notification templates and template components!"));
        } else {
          final int size = Sequence.fromIterable(updated).count();
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, (size > 1 ? "Templates: " : "Template: ") + IterableUtils.join(Sequence.fromIterable(updated), ", ") + (size > 1 ? " have " : " has ") + "been updated"));
        }
      } catch (IOException ioe) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ioe.getMessage()));
      }
    } catch (Throwable ex) {
      // Any failure other than an IOException follows the owned-versus-joined transaction rule.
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
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * With an action controller present, the component starts from an empty StringHashMap instead of
   * the parameters the superclass would supply.
   */
  protected Map<String, Object> initTemplateParameters() {
    if (templateActionController != null) {
      return new StringHashMap();
    } else {
      return super.initTemplateParameters();
    }
  }
}
