// Stand-in implementation of bean "eventsMultiplexerProxy": forwards to the store's EventsMultiplexer.
package jetbrains.mps.webr.runtime.listeners;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public class EventsMultiplexerProxyImpl implements EventsMultiplexerProxy {
  public void addListener(String entityType, IEntityListener<Entity> listener) {
    EventsMultiplexer.getInstance().addListener(entityType, listener);
  }

  public void removeListener(String entityType, IEntityListener<Entity> listener) {
    EventsMultiplexer.getInstance().removeListener(entityType, listener);
  }
}
