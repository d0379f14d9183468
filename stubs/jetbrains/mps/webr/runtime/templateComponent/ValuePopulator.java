// Stand-in for the web framework's callback reading a posted value (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public interface ValuePopulator {
  void populate(BoundValue value, ITemplateComponentProvider provider);
}
