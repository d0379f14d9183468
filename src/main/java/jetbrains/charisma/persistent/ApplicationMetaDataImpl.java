package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.TimeZone;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.url.UrlUtil;

/**
 * Persistent class of "ApplicationMetaData", the single entity of bean "applicationMetaData":
 * properties maxExportItems, defaultTimeZone; link logo.
 */
public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ApplicationMetaData";

  public ApplicationMetaDataImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The uploaded logo, else the application's bundled one.
   */
  public String getLogoUrl(Entity entity) {
    Entity logo = AssociationSemantics.getToOne(entity, "logo");
    return (EntityOperations.equals(logo, null) ?
      UrlUtil.getResourceUri("images/logo.png") :
      UrlUtil.getPersistentFileUrl(logo, null, null, false)
    );
  }

  /**
   * Makes the uploaded image the logo; the one it replaces is deleted.
   */
  public void setLogo(Entity logo, Entity entity) {
    Entity oldLogo = AssociationSemantics.getToOne(entity, "logo");
    DirectedAssociationSemantics.setToOne(entity, "logo", logo);
    if (!(EntityOperations.equals(oldLogo, null))) {
      EntityOperations.remove(oldLogo);
    }
  }

  /**
   * The configured time zone, else the server's.
   */
  public String getDefaultTimeZoneId(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "defaultTimeZone", String.class, TimeZone.getDefault().getID());
  }
}
