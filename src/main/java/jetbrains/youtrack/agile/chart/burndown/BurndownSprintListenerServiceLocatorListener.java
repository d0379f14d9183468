/*
 * After the service locator has initialised, registers a listener for Sprint entity updates. On
 * each update it resets the Burndown whose sprint link points at the updated sprint.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BurndownSprintListenerServiceLocatorListener extends ServiceLocatorAdapter {
  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Sprint", new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(final Entity old, final Entity current) {
        // Only the first Burndown found for the sprint is reset. If none exists, the update is
        // ignored.
        final Entity burndown = QueryOperations.getFirst(QueryOperations.query(null, "Burndown", new LinkEqual("sprint", current)));
        if (!EntityOperations.equals(burndown, null)) {
          ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).reset(burndown);
        }
      }
    });
  }
}
