// Stand-in for the web framework's keyboard shortcut bean (the maker's page runtime is not published).
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKeyContainer {
  IKeyContainer.KeyStroke getKeyStroke(String action);

  interface KeyStroke {
    String getPresentation();
  }
}
