// Stand-in for the keyword prefix tree of the maker's query-parser runtime (not published).
package jetbrains.mps.parser.runtime.prefixTree;

public class PrefixTree<T> {
  public PrefixTree() {
  }
}
