/*
 * Renders the "bundles" template parameter as a table in which each name links back to the page,
 * passing the bundle's id under the parameter named by "bundleParameterName". The row whose id
 * equals that request parameter is expanded to the element names, and the others show element
 * counts. A click on the "createNew" widget calls the function passed under the same name, then
 * refreshes the component so the new bundle appears.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The "bundles" with their value counts and a link making a new one through "createNew". A bundle
 * links to the page with itself as the page parameter "bundleParameterName", which lists its
 * values.
 */
public class BundlesTab_HtmlTemplateComponent extends TemplateComponent {
  public BundlesTab_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BundlesTab_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BundlesTab", templateParameters);
  }

  public BundlesTab_HtmlTemplateComponent() {
    super(null, null, "BundlesTab");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("createNew").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((_FunctionTypes._return_P0_E0<? extends Entity>) getTemplateParameters().get("createNew")).invoke();
        Widget.addCommandResponseSafe(BundlesTab_HtmlTemplateComponent.this, HtmlTemplate.refresh(BundlesTab_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String parameterName = (String) getTemplateParameters().get("bundleParameterName");
    // The selected bundle id arrives as the action parameter named by bundleParameterName; when it
    // is absent, equals never matches and every row shows a count.
    Object selected = templateActionController.getActionParameters().get(parameterName);
    FormInputs.open(this, "bundles", null, builderContext);
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\"><tr><th>Bundle</th><th>Values</th></tr>");
    builderContext.appendNewLine();
    for (Entity bundle : (Iterable<Entity>) getTemplateParameters().get("bundles")) {
      BundleImpl bundles = (BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle");
      builderContext.appendIndent();
      builderContext.append("<tr><td><a href=\"?");
      // The link carries only that one parameter, and the whole query string is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(parameterName + "=" + bundle.toIdString()));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)));
      builderContext.append("</a></td><td>");
      // Only the selected bundle lists its element names, each escaped and on its own line; the
      // other rows show just the number of elements.
      if (bundle.toIdString().equals(selected)) {
        for (Entity value : bundles.getElements(bundle)) {
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(value, "name", String.class, null)));
          builderContext.append("<br/>");
        }
      } else {
        builderContext.append(String.valueOf(bundles.getElementsCount(bundle)));
      }
      builderContext.append("</td></tr>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // This link is the createNew widget whose click initEventHandlers handles.
    FormInputs.link(this, "createNew", "Create new bundle", builderContext);
    builderContext.appendNewLine();
    FormInputs.close(builderContext);
  }
}
