// Stand-in for the web framework's child lookup helper (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class FakeTemplateComponent {
  public static TemplateComponent getChild(TemplateComponent parent, String name) {
    return TemplateComponent.getChildTemplateComponent(parent, name);
  }
}
