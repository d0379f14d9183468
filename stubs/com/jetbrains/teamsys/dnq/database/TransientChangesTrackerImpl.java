// Stand-in for the entity store's change tracker of a transient session.
package com.jetbrains.teamsys.dnq.database;

import java.util.LinkedHashSet;
import java.util.Set;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;

public class TransientChangesTrackerImpl {
  private final TransientSessionImpl session;

  TransientChangesTrackerImpl(TransientSessionImpl session) {
    this.session = session;
  }

  // counts every write of the session, so a rule that writes anything moves it
  public int getChangesCount() {
    return session.modCount;
  }

  public Set<TransientEntityChange> getChangesDescription() {
    return session.getChanges();
  }

  public Set<TransientEntity> getChangedEntities() {
    Set<TransientEntity> result = new LinkedHashSet<TransientEntity>();
    for (TransientEntityChange c : session.getChanges()) {
      result.add(c.getTransientEntity());
    }
    return result;
  }
}
