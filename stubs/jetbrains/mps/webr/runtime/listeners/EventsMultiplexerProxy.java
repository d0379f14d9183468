// Stand-in for the web framework's entity-event bean for UI components (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public interface EventsMultiplexerProxy {
  void addListener(String entityType, IEntityListener<Entity> listener);
  void removeListener(String entityType, IEntityListener<Entity> listener);
}
