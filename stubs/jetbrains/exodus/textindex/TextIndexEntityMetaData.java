// Stand-in for the text index's description of one indexed entity type (the maker's text-index library is not published).
package jetbrains.exodus.textindex;

public interface TextIndexEntityMetaData {
  String[] getFieldNames();

  /**
   * Null when the type has no such field.
   */
  FieldTextExtractor getFieldTextExtractor(String fieldName);
}
