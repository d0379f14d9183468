// Stand-in for the web framework's factory of page actions (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public interface ActionFactory {
}
