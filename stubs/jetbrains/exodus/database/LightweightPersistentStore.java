// Stand-in for the entity store's small side store over a DataEnvironment (the maker's persistence runtime is not published).
package jetbrains.exodus.database;

import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.FileDataEnvironment;

public class LightweightPersistentStore {
  private final DataEnvironment environment;

  public LightweightPersistentStore(DataEnvironment environment, String name) {
    this.environment = environment;
  }

  public long getStoreSize() {
    return environment instanceof FileDataEnvironment ? ((FileDataEnvironment) environment).size() : 0;
  }

  public DataEnvironment getEnvironment() {
    return environment;
  }
}
