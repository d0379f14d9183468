/*
 * Renders a "Common Settings" link, plus a separator and a "Processed Messages" link to the
 * MailboxSeenMessages template page when the application runs in debug mode, followed by a child
 * settings dialog component. Clicking the link looks up that child by the name "settingsDialog"
 * and calls its showDlg. renderTemplate and doBuildComponentTree use the same lookup rule for the
 * child: reuse the builder context's old child of that name and give it the new parameters, or
 * create one, then register it on the current component. Registration under "settingsDialog" must
 * happen before a click arrives, because the click handler finds the dialog only through the
 * parent's children map.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Settings_HtmlTemplateComponent extends TemplateComponent {

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Settings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With neither a controller nor a parent, the template name defaults to "Settings"; the
   * no-argument constructor below does the same without parameters.
   */
  public Settings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Settings", templateParameters);
  }

  public Settings_HtmlTemplateComponent() {
    super(null, null, "Settings");
  }

  @Override
  protected void initEventHandlers() {
    // The event name is taken from the "settings" widget, which is the same ref that
    // renderTemplate writes into the anchor's cn and id attributes, so the handler fires for that
    // anchor. The child is cast to SettingsDialog_HtmlTemplateComponent, so whatever is registered
    // under "settingsDialog" must be of that type.
    addEventHandler(new TemplateEventHandler(getWidget("settings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        SettingsDialog_HtmlTemplateComponent settingsDialog = (SettingsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Settings_HtmlTemplateComponent.this).get("settingsDialog");
        settingsDialog.showDlg();
      }
    }
    ));
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The cn attribute carries the ref path of the "settings" widget, linking the rendered anchor
    // to the click handler registered in initEventHandlers.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("settings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    // The id is built from the labeled input name of "settings", checked by the builder context,
    // and HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("settings"))));
    builderContext.append("\"");
    // javascript:void(0) keeps the browser from navigating, so the only effect of a click is the
    // registered event handler.
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("Common Settings");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The central manager bean is fetched from the service locator on every render, so the debug
    // flag is read each time rather than cached.
    CentralManager cm = (CentralManager)ServiceLocator.getBean("centralManager");
    if (cm.isAppDebugMode()) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\"> | </span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The generated template URI is HTML-escaped because it is written into an href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("MailboxSeenMessages", "")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("Processed Messages");
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    // The dialog always receives an empty parameter map; nothing from rootMap is passed down.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "settingsDialog";
      // Reusing the component from the previous render keeps the dialog instance, and any state it
      // holds, stable across re-renders; only its parameters are replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component the dialog is built standalone and never registered, so no
      // click handler could reach it.
      childTemplateComponent = new SettingsDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("settingsDialog");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      // The child is keyed by its template name, which for a newly created child is
      // "settingsDialog", matching the name the click handler looks up.
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      @Override
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog is built into the same builder context, so its markup is emitted right after the
    // links.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  @SuppressWarnings("unchecked")
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "settingsDialog";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SettingsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the dialog so its own children are built too.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

}
