// Stand-in for the web framework's inner template of a template dependency (the maker's page runtime is not published).
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

public interface InnerTemplate {
  String getClassName();
}
