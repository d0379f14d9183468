// Stand-in for the web framework's child lookup helper (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class FakeTemplateComponent {
  // The child, or before it is built a placeholder at its place in the tree, so the event names of its widgets are known.
  public static TemplateComponent getChild(TemplateComponent parent, String name) {
    TemplateComponent child = TemplateComponent.getChildTemplateComponent(parent, name);
    return child != null ? child : new TemplateComponent(null, parent, name);
  }
}
