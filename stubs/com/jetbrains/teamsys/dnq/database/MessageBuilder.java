// Stand-in for the entity store's builder of one incoming-link violation message.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.Entity;

public interface MessageBuilder {
  String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore);
}
