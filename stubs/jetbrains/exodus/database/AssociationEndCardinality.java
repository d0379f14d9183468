// Stand-in for the entity store's link cardinality (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public enum AssociationEndCardinality {
  _0_1,
  _0_n
}
