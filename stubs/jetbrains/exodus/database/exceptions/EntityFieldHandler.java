// Stand-in for the entity store's reference to one property of one entity (the maker's persistence runtime is not published).
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.EntityId;

public class EntityFieldHandler {
  private final EntityId entityId;
  private final String fieldName;

  private EntityFieldHandler(EntityId entityId, String fieldName) {
    this.entityId = entityId;
    this.fieldName = fieldName;
  }

  public static EntityFieldHandler create(EntityId entityId, String fieldName) {
    return new EntityFieldHandler(entityId, fieldName);
  }
}
