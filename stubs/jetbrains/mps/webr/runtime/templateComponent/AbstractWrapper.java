// Stand-in for the web framework's render wrapper of a component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.textBuilder.TBuilderContext;

public abstract class AbstractWrapper {
  public AbstractWrapper(TemplateComponent component) {
    component.wrapper = this;
  }

  public abstract boolean shouldRenderUnWrapped(TBuilderContext builderContext);
}
