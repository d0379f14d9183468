// Stand-in for the entity store's per-type model metadata (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface EntityMetaData {
  String getType();

  AssociationEndMetaData getAssociationEndMetaData(String name);
}
