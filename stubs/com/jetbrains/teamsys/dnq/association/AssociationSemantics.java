// Stand-in for the entity store's link reads.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import java.util.Collections;
import java.util.List;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryIterable;

public class AssociationSemantics {
  public static Entity getToOne(Entity e, String link) {
    return e == null ? null : TransientEntityImpl.of(e).getLink(link);
  }

  public static Iterable<Entity> getToMany(final Entity e, final String link) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        return e == null ? Collections.<Entity>emptyList() : TransientEntityImpl.of(e).getLinks(link);
      }
    };
  }
}
