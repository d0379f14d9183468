// Stand-in for the web framework's ordering of script dependencies (the maker's page runtime is not published).
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

import java.util.Set;

public interface JsDependencyManager {
  Set<String> sortDependencies(Set<String> roots, Iterable<String> except);
}
