/*
 * Declares the three predefined detail levels and creates their entities once. createLevels()
 * builds each entity through the instance that run() registers for the DetailLevel type.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.charisma.persistence.security.PredefinedEntityRef;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent enumeration "DetailLevel": how much of each issue the issue list shows.
 */
public class DetailLevelImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DetailLevel";
  public static EntityRef SUMMARY = new PredefinedEntityRef(__ENTITY_TYPE__, "SUMMARY");
  public static EntityRef PROPERTIES = new PredefinedEntityRef(__ENTITY_TYPE__, "PROPERTIES");
  public static EntityRef DESCRIPTION = new PredefinedEntityRef(__ENTITY_TYPE__, "DESCRIPTION");

  public DetailLevelImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static void createLevels() {
    // Runs only when no DetailLevel entity exists, so repeated calls add no duplicates. If any
    // level entity already exists, nothing is created, even when others are absent.
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll(__ENTITY_TYPE__))) {
      for (EntityRef level : new EntityRef[]{SUMMARY, PROPERTIES, DESCRIPTION}) {
        // Builds a new entity through the registered instance and sets its name from the
        // predefined reference's name.
        PrimitiveAssociationSemantics.set(((DetailLevelImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__), "name", ((PredefinedEntityRef) level).getName(), String.class);
      }
    }
  }
}
