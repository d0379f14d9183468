// Stand-in for the entity store's persistent class of "PersistentFile": properties name, contentType, size (Long), blob content.
package jetbrains.teamsys.dnq.runtime.files;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.exceptions.EntityStoreException;
import org.apache.commons.fileupload.disk.DiskFileItem;

public class PersistentFileImpl extends BasePersistentClassImpl {
  // A file of the upload's name, content type, size and content.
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

  public String getName(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  public boolean isImage(Entity entity) {
    String contentType = PrimitiveAssociationSemantics.get(entity, "contentType", String.class, null);
    String name = String.valueOf(getName(entity)).toLowerCase();
    return contentType != null ? contentType.startsWith("image/") : name.matches(".*\\.(png|jpe?g|gif|bmp)$");
  }

  // Scales the image down to fit width x height (keeping its proportions) and stores it as PNG.
  public void resize(int width, int height, Entity entity) {
    InputStream content = PrimitiveAssociationSemantics.getBlob(entity, "content");
    try {
      BufferedImage image = content == null ? null : ImageIO.read(content);
      if (image == null) {
        return;
      }
      double scale = Math.min(1.0, Math.min(width / (double) image.getWidth(), height / (double) image.getHeight()));
      int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
      int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
      BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = scaled.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(image, 0, 0, w, h, null);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(scaled, "png", out);
      PrimitiveAssociationSemantics.setBlob(entity, "content", new ByteArrayInputStream(out.toByteArray()));
      PrimitiveAssociationSemantics.set(entity, "contentType", "image/png", String.class);
      PrimitiveAssociationSemantics.set(entity, "size", (long) out.size(), Long.class);
    } catch (IOException e) {
      throw new EntityStoreException("Cannot resize " + getName(entity), e);
    }
  }
}
