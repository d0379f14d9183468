// Stand-in for the web framework's provider of the current component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public interface ITemplateComponentProvider {
  TemplateComponent getCurrentTemplateComponent();
}
