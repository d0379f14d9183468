// Stand-in for the storage layer's environment (the maker's persistence runtime is not published).
package jetbrains.exodus.database.persistence;

public interface DataEnvironment {
  void clear();

  TransactionDescriptor beginTransaction();
}
