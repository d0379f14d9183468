// Stand-in for the entity store's constructor of uploaded images (stored as "PersistentFile" entities).
package jetbrains.teamsys.dnq.runtime.files;

import jetbrains.exodus.database.Entity;
import org.apache.commons.fileupload.disk.DiskFileItem;

public class PersistentImageFileImpl {
  public static Entity constructor(DiskFileItem item) {
    return PersistentFileImpl.constructor(item);
  }
}
