/*
 * Builds the response for the "WikiHelpWrapper" template by placing its HTML template component
 * inside the Help layout. createAction gives each call a new Action. When the framework asks that
 * action for its component, the action creates the layout and nests the template component in it.
 * The template component then fills a parameter map while it is the builder context's current
 * component, and the layout is returned as the root of the page.
 */
package jetbrains.charisma.wiki;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Help_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;
import webr.framework.textBuilder.TBuilderContext;

public class WikiHelpWrapper_RootHtmlTemplateController extends RootTemplateController {
  /**
   * Registers the controller under "WikiHelpWrapper", the same name the Action passes to its own
   * superclass.
   */
  public WikiHelpWrapper_RootHtmlTemplateController() {
    super("WikiHelpWrapper");
  }

  @Override
  public ActionController createAction(String id_parameter, String windowId) {
    IdParameter _idParameter = null;
    // A new Action is built for each call and bound to the window id, with this controller as its
    // action factory.
    return new Action(windowId, this, _idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter _idParameter) {
      super("WikiHelpWrapper", windowId, actionFactory);
      this.setIdParameter(_idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String templateName = "WikiHelpWrapper";
      // Upper-cases only the first character and keeps the rest: "W" + "ikiHelpWrapper" gives
      // "WikiHelpWrapper".
      templateName = StringUtils.substring(templateName, 0, 1).toUpperCase() + StringUtils.substring(templateName, 1);
      builderContext.setCurrentTemplateName(templateName);
      // The same map object goes to the layout constructor and to fillTemplateParameters below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Help_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Help");
      TemplateComponent htmlTemplateComponent = new WikiHelpWrapper_RootHtmlTemplateComponent(this, layoutComponent, templateName, null);
      // The template becomes the layout's nested component, and the layout is what gets returned,
      // so the layout is the outer component of the page.
      layoutComponent.setNestedTemplateComponent(htmlTemplateComponent);
      htmlTemplateComponent.setRefName(templateName);
      // The push comes before the fill and the pop after it, so the template is the current
      // component only while it fills its parameters.
      builderContext.pushCurrentTemplateComponent(htmlTemplateComponent);
      htmlTemplateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}
