// Stand-in for the entity store's holder of a predefined entity.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.Entity;

public interface EntityRef {
  Entity get();
}
