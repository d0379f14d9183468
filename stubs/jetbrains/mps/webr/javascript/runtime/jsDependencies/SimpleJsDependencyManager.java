// Stand-in implementation of bean "jsDependencyManager": orders scripts so that each comes after the scripts it requires.
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SimpleJsDependencyManager implements JsDependencyManager {
  private final Map<String, List<String>> requires = new HashMap<String, List<String>>();

  // script -> scripts it requires
  public SimpleJsDependencyManager(Map<String, List<String>> requires) {
    this.requires.putAll(requires);
  }

  public Set<String> sortDependencies(Set<String> roots, Iterable<String> except) {
    Set<String> excluded = new HashSet<String>();
    if (except != null) {
      for (String s : except) {
        excluded.add(s);
      }
    }
    Set<String> sorted = new LinkedHashSet<String>();
    for (String root : new TreeSet<String>(roots)) {
      visit(root, excluded, sorted, new HashSet<String>());
    }
    return sorted;
  }

  private void visit(String script, Set<String> excluded, Set<String> sorted, Set<String> path) {
    if (excluded.contains(script) || sorted.contains(script) || !path.add(script)) {
      return;
    }
    List<String> required = requires.containsKey(script) ? requires.get(script) : Collections.<String>emptyList();
    for (String r : required) {
      visit(r, excluded, sorted, path);
    }
    sorted.add(script);
  }
}
