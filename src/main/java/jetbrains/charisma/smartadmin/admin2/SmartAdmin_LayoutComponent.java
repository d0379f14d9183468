/*
 * Lays out the admin pages: renderTemplate writes a wrapper div holding a header (logo image with
 * the application name as alt text, and a title) and a content div with the nested page. For
 * ADMIN_APP holders it also writes a "Change logo" link and builds the ChangeAppLogoDialog child.
 * A click on the link reaches the handler from initEventHandlers, which opens that dialog on the
 * applicationMetaData bean. The dialog's callback stores the chosen logo and refreshes the layout,
 * which re-renders into the element whose id renderTemplate registers.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.installation.ChangeAppLogoDialog_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Layout "SmartAdmin" of the admin pages: a header with the application's logo, which holders of
 * ADMIN_APP may change through the ChangeAppLogoDialog, above the page.
 */
public class SmartAdmin_LayoutComponent extends LayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, null, "SmartAdmin", templateParameters);
  }

  @Override
  protected void initEventHandlers() {
    // The event name is taken from the "changeLogo" widget, the same widget the link's cn
    // attribute refers to, so a click on that link runs this handler.
    addEventHandler(new TemplateEventHandler(getWidget("changeLogo").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The metadata bean is fetched when the click happens and held as final so the callback
        // below can use it.
        final Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
        ((ChangeAppLogoDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SmartAdmin_LayoutComponent.this).get("changeAppLogoDialog")).showDlg(amd, new _FunctionTypes._void_P1_E0<Entity>() {
          @Override
          public void invoke(Entity logo) {
            ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData")).setLogo(logo, amd);
            // After the logo is saved, the whole layout is refreshed so that the header's img
            // picks up the new logo URL.
            Widget.addCommandResponseSafe(SmartAdmin_LayoutComponent.this, HtmlTemplate.refresh(SmartAdmin_LayoutComponent.this));
          }
        });
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The labeled id is computed once and used both as the refresh target and as the outer div's
    // id, so a refresh replaces this div.
    String id = builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smartAdmin");
    setRefreshElementId(id);
    Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
    // The permission is checked once per rendering, and that result decides both whether the link
    // is written and whether the dialog is built, so the two always appear together.
    boolean admin = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"jt-smart-admin\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // Dynamic text (logo URL, application name, ids) goes through HtmlStringUtil.html before it
    // enters an attribute.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData")).getLogoUrl(amd)));
    builderContext.append("\" width=\"125\" height=\"25\" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"jt-header-title\">Administration</span>");
    builderContext.appendNewLine();
    if (admin) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute holds the changeLogo widget's reference path, which ties this element to
      // the click event registered in initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeLogo"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogo"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Change logo</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The page that uses this layout is rendered here, inside the content div, between the header
    // and the dialog.
    TemplateComponent.buildTemplateComponent(getNestedTemplateComponent(), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    if (admin) {
      // The dialog keeps its state (a pending upload) between renderings of the layout.
      TemplateComponent dialog = builderContext.getOldChildTemplateComponent("changeAppLogoDialog");
      // A new dialog with empty parameters is made only when the previous rendering left none to
      // reuse.
      if (dialog == null) {
        dialog = new ChangeAppLogoDialog_HtmlTemplateComponent(this, "changeAppLogoDialog", new HashMap<String, Object>());
      }
      // The dialog is named and registered as a child under "changeAppLogoDialog", the name under
      // which the click handler looks it up.
      dialog.setRefName("changeAppLogoDialog");
      addChildTemplateComponent(dialog.getTemplateName(), dialog);
      TemplateComponent.buildTemplateComponent(dialog, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
