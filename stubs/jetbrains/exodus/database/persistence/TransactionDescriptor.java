// Stand-in for the storage layer's transaction (the maker's persistence runtime is not published).
package jetbrains.exodus.database.persistence;

public interface TransactionDescriptor {
  void commit();
}
