// Stand-in for the web framework's child lookup helper (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class FakeTemplateComponent {
  // A child not built yet (as while the parent's constructor names its widgets' events) is stood for by a
  // component at its path, added nowhere.
  public static TemplateComponent getChild(TemplateComponent parent, String name) {
    TemplateComponent child = TemplateComponent.getChildTemplateComponent(parent, name);
    return child != null ? child : new TemplateComponent(null, parent, name);
  }
}
