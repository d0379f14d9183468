// Stand-in for the web framework's rendering of a closure into a string (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean trim) {
    return toString(content, trim, null);
  }

  // The closure writes into a fresh context whose current component is the given one.
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean trim, TemplateComponent component) {
    StreamBuilderContext builderContext = (StreamBuilderContext) StreamBuilderContext.create(false);
    if (component != null) {
      builderContext.pushCurrentTemplateComponent(component);
    }
    content.invoke(builderContext);
    return trim ? builderContext.getText().trim() : builderContext.getText();
  }
}
