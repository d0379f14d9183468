// Stand-in for the text index's configuration (the maker's text-index library is not published).
package jetbrains.exodus.textindex;

public interface TextIndexMetaData {
  /**
   * Names the indexed types and fields; an index written under another label is cleared at start.
   */
  String getVersionLabel();

  /**
   * Null when entities of the type are not indexed.
   */
  TextIndexEntityMetaData getEntityMetaData(String entityType);

  TextIndexMetaData.RemoveWikiFunction getRemoveWikiFunction();

  interface RemoveWikiFunction {
    String removeWiki(String text);
  }
}
