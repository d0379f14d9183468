// Stand-in for the entity store's association kinds (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

public enum AssociationType {
  Directed,
  Undirected,
  Aggregation
}
