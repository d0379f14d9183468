/*
 * Serves the custom field prototype master page inside the SmartAdmin layout. The controller
 * creates a fresh Action for each request, with no id parameter, and the Action declares
 * "prototype" as its only action parameter name. createTemplateComponent nests the root template
 * component in the layout and fills a parameter map that both share. It then checks access: if
 * access is denied, it saves the requested URL through the security navigator and returns null
 * instead of the layout.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class CustomFieldPrototypeMaster_RootHtmlTemplateController extends RootTemplateController {

  public CustomFieldPrototypeMaster_RootHtmlTemplateController() {
    super("CustomFieldPrototypeMaster");
  }

  @Override
  public ActionController createAction(String idParameterValue, final String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("CustomFieldPrototypeMaster", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // Declares "prototype" as the single parameter name this action knows about.
      return new String[] {"prototype"};
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "CustomFieldPrototypeMaster";
      // Upper-cases only the first character and keeps the rest, so "CustomFieldPrototypeMaster"
      // comes out unchanged as "C" + "ustomFieldPrototypeMaster".
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map instance is passed to the layout here and filled by the template component
      // further down.
      final Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      {
        LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
        // The layout's ref name is set to its own template name.
        layoutComponent.setRefName(layoutComponent.getTemplateName());
        builderContext.setCurrentLayoutName("SmartAdmin");
        {
          TemplateComponent templateComponent = new CustomFieldPrototypeMaster_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
          layoutComponent.setNestedTemplateComponent(templateComponent);
          templateComponent.setRefName(rootTemplateName);
          // Pushed before filling parameters and checking access so both calls run with this
          // component as the current one; it is popped only when access is granted.
          builderContext.pushCurrentTemplateComponent(templateComponent);
          templateComponent.fillTemplateParameters(templateParameters, builderContext);
          if (!templateComponent.hasAccess(builderContext)) {
            String queryString = BaseApplication.getRequest().getQueryString();
            ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(queryString == null ? "" : "?" + queryString).toString());
            // Null means no component is returned for a denied request.
            return null;
          }
          builderContext.popCurrentTemplateComponent();
        }
        // The layout is returned with the root template component nested inside it.
        return layoutComponent;
      }
    }
  }

}
