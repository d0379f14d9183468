// Stand-in for the text index's counted use of an index searcher (the maker's text-index library is not published).
package jetbrains.exodus.textindex.impl;

import org.apache.lucene.search.IndexSearcher;

public interface IndexSearcherReference {
  /**
   * The searcher over the index as last committed; null when there is none.
   */
  IndexSearcher get();

  /**
   * Ends this use; the searcher's reader closes once it is replaced and no use is left.
   */
  void dismiss();
}
