// Stand-in for the entity store's link-end metadata (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public interface AssociationEndMetaData {
  EntityMetaData getOppositeEntityMetaData();

  AssociationEndCardinality getCardinality();
}
