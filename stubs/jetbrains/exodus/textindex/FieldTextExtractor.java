// Stand-in for the text index's per-field text source (the maker's text-index library is not published).
package jetbrains.exodus.textindex;

import jetbrains.exodus.database.Entity;

public interface FieldTextExtractor {
  /**
   * The text of the field in the entity, or null when it has none.
   */
  String getText(Entity entity);
}
