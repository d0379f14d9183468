/*
 * Stores each notification template's default text and an optional administrator override, and
 * decides which text is in effect. A custom entity removed in this session counts as absent:
 * getContent falls back to the default, and addCustomTemplate creates a new custom entity instead
 * of writing to the removed one.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "DefaultNotificationTemplate", one per template id: property freemarkerId;
 * blob content (the default text); link customNotificationTemplate, the administrator's own text
 * (a "CustomNotificationTemplate" with blob content, removed with its default).
 */
public class DefaultNotificationTemplateImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DefaultNotificationTemplate";
  private static final String CUSTOM_TYPE = "CustomNotificationTemplate";

  public DefaultNotificationTemplateImpl() {
    // freemarkerId must be set and unique among these entities; the persistence layer checks this
    // when the session flushes.
    requireProperties("freemarkerId");
    uniqueProperties("freemarkerId");
  }

  public void run() {
    // Registers this instance as the handler of the type, so getPersistentClassInstance finds it
    // for the static constructor and for entity methods.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String freemarkerId, String content) {
    // Passes a null entity because no entity exists yet; the registered instance does the work.
    return ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(freemarkerId, content, __ENTITY_TYPE__);
  }

  protected Entity _constructor(String freemarkerId, String content, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "freemarkerId", freemarkerId, String.class);
    PrimitiveAssociationSemantics.setBlob(entity, "content", content);
    return entity;
  }

  /**
   * The custom text if there is one, else the default.
   */
  public String getContent(Entity entity) {
    Entity custom = AssociationSemantics.getToOne(entity, "customNotificationTemplate");
    // Either a missing link or a removed custom entity falls back to the default content.
    return (EntityOperations.equals(custom, null) || EntityOperations.isRemoved(custom) ?
      PrimitiveAssociationSemantics.getBlobAsString(entity, "content") :
      PrimitiveAssociationSemantics.getBlobAsString(custom, "content")
    );
  }

  public void addCustomTemplate(String content, Entity entity) {
    Entity custom = AssociationSemantics.getToOne(entity, "customNotificationTemplate");
    if (EntityOperations.equals(custom, null) || EntityOperations.isRemoved(custom)) {
      custom = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity(CUSTOM_TYPE);
      // An aggregation with back link "defaultTemplate" makes the custom text a child of its
      // default.
      AggregationAssociationSemantics.setOneToOne(entity, "customNotificationTemplate", "defaultTemplate", custom);
    }
    // An existing custom entity has its content overwritten in place, so there is at most one
    // override per default.
    PrimitiveAssociationSemantics.setBlob(custom, "content", content);
  }

  public void deleteCustomTemplate(Entity entity) {
    // After removal, getContent serves the default content again.
    EntityOperations.remove(AssociationSemantics.getToOne(entity, "customNotificationTemplate"));
  }
}
