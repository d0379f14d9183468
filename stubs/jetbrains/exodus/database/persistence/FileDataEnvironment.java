// Stand-in for the storage layer's environment: a folder whose files belong to one user (the text index).
package jetbrains.exodus.database.persistence;

import java.io.File;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;

public class FileDataEnvironment implements DataEnvironment {
  private final File dir;

  public FileDataEnvironment(File dir) {
    this.dir = dir;
    dir.mkdirs();
  }

  public File getDir() {
    return dir;
  }

  public void clear() {
    delete(dir);
    dir.mkdirs();
  }

  public TransactionDescriptor beginTransaction() {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new PhysicalLayerException("Cannot open " + dir, null);
    }
    return new TransactionDescriptor() {
      public void commit() {
        // the index writes its own files into getDir(); nothing is buffered here
      }
    };
  }

  public long size() {
    return size(dir);
  }

  private static long size(File f) {
    long result = f.isFile() ? f.length() : 0;
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      result += size(children[i]);
    }
    return result;
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }
}
