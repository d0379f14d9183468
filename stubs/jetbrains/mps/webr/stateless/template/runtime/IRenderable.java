// Stand-in for the web framework's renderable step of stateless templates (the maker's page runtime is not published).
package jetbrains.mps.webr.stateless.template.runtime;

public interface IRenderable {
  void render(TemplateBuilderContext builderContext, IRenderable next);
}
