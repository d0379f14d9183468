// Stand-in for the entity store's constructor of uploaded images (stored as "PersistentFile" entities).
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.io.IOException;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.exceptions.EntityStoreException;
import org.apache.commons.fileupload.disk.DiskFileItem;

public class PersistentImageFileImpl {
  public static Entity constructor(DiskFileItem item) {
    Entity entity = com.jetbrains.teamsys.dnq.database.TransientSessionImpl.required(PersistentEntityStoreImpl.getCurrent()).newEntity("PersistentFile");
    PrimitiveAssociationSemantics.set(entity, "name", item.getName(), String.class);
    PrimitiveAssociationSemantics.set(entity, "contentType", item.getContentType(), String.class);
    PrimitiveAssociationSemantics.set(entity, "size", item.getSize(), Long.class);
    try {
      PrimitiveAssociationSemantics.setBlob(entity, "content", item.getInputStream());
    } catch (IOException e) {
      throw new EntityStoreException("Cannot read the upload " + item.getName(), e);
    }
    return entity;
  }
}
