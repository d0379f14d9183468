package jetbrains.charisma.persistence.customfields;

import jetbrains.exodus.database.Entity;

/**
 * Told when a project field is replaced by one of another prototype, while both still exist.
 */
public interface CustomFieldReplaceHandler {
  void processReplace(Entity oldField, Entity newField);
}
