// Stand-in for the web framework's layout around a page component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

public abstract class LayoutComponent extends TemplateComponent {
  private TemplateComponent nestedTemplateComponent;

  public LayoutComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parent, templateName, templateParameters);
  }

  // The page body is the layout's child under its own name, so events and refreshes reach it.
  public void setNestedTemplateComponent(TemplateComponent nestedTemplateComponent) {
    this.nestedTemplateComponent = nestedTemplateComponent;
    addChildTemplateComponent(nestedTemplateComponent.getTemplateName(), nestedTemplateComponent);
  }

  public TemplateComponent getNestedTemplateComponent() {
    return nestedTemplateComponent;
  }
}
