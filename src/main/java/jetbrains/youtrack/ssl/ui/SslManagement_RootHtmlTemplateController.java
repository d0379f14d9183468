/*
 * Builds the page for the "SslManagement" root template inside the SmartAdmin layout. createAction
 * returns an Action bound to the window, and the Action's createTemplateComponent assembles the
 * output: it creates the layout and the root component around one shared parameter map, nests the
 * component in the layout, and keeps the component pushed on the builder context while parameters
 * are filled and access is checked. When access is granted the component is popped and the layout
 * is returned for rendering.
 */
package jetbrains.youtrack.ssl.ui;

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

public class SslManagement_RootHtmlTemplateController extends RootTemplateController {
  public SslManagement_RootHtmlTemplateController() {
    super("SslManagement");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // idParameterValue is ignored, so every action gets a null id parameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("SslManagement", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "SslManagement";
      // Upper-cases only the first character, so "sslManagement" would become "SslManagement"; the
      // literal already starts upper-case and is left as it is.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout holds this same map, so it sees the values that fillTemplateParameters puts
      // into it later on.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      TemplateComponent templateComponent = new SslManagement_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout renders this component as its nested content.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component must be current while its parameters are filled and its access is checked;
      // it is popped only on the success path.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When access is denied, the request URL plus "?" and the query string (when present) is saved, and null is
      // returned instead of a layout.
      if (!(templateComponent.hasAccess(builderContext))) {
        String queryString = BaseApplication.getRequest().getQueryString();
        ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(queryString == null ? "" : "?" + queryString).toString());
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
