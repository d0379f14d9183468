/*
 * Serves the "SearchDebug" page. Each action builds the page's root template component and nests
 * it in the SmartAdmin layout component. The layout and the root component share one parameter
 * map, which the root component fills. If the root component denies access, the requested URL and
 * its query string are saved with the security navigator, and no component is returned.
 */
package jetbrains.youtrack.debug.search;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Root controller of the "SearchDebug" page (for holders of "Administer Application"), shown in
 * the SmartAdmin layout; its action parameters are those of the page's query string.
 */
public class SearchDebug_RootHtmlTemplateController extends RootTemplateController {
  public SearchDebug_RootHtmlTemplateController() {
    super("SearchDebug");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // A new Action is created for each call and is bound to the given window id.
    return new Action(windowId, this);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory) {
      super("SearchDebug", windowId, actionFactory);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      builderContext.setCurrentTemplateName("SearchDebug");
      Map<String, Object> templateParameters = new HashMap<String, Object>();
      // The layout gets the map while it is still empty; the root component fills that same map
      // object further on.
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The root component is built with this action and the layout as its parent, so it renders
      // nested inside SmartAdmin.
      TemplateComponent templateComponent = new SearchDebug_RootHtmlTemplateComponent(this, layoutComponent, "SearchDebug", null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName("SearchDebug");
      // The component is pushed before its parameters are filled and its access is checked, so
      // both calls see it as the current template component.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!(templateComponent.hasAccess(builderContext))) {
        // getQueryString is null when the URL has none. In that case the URL is saved without "?";
        // otherwise the "?query" part is appended so the whole requested address is kept.
        String queryString = BaseApplication.getRequest().getQueryString();
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(queryString == null ? "" : "?" + queryString).toString());
        // Null tells the caller that no page component was built for this request.
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout, not the root component, is returned, because it wraps the nested page.
      return layoutComponent;
    }
  }
}
