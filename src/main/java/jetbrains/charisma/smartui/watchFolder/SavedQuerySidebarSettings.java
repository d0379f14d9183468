package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;

/**
 * The saved-searches section of a user's sidebar: the user's own saved queries and, if asked, those
 * of others shared with the user (never hidden or built-in ones).
 */
public class SavedQuerySidebarSettings {
  private final Entity user;
  private final boolean withShared;

  public SavedQuerySidebarSettings(Entity user, boolean withShared) {
    this.user = user;
    this.withShared = withShared;
  }

  /**
   * Own queries, then shared ones, each by name when sorted, else in store order.
   */
  public Iterable<Entity> getFolders(boolean sorted) {
    Iterable<Entity> own = SavedQueryImpl.getOwn(user);
    Iterable<Entity> notOwn = (withShared ?
      QueryOperations.query(QueryOperations.exclude(QueryOperations.queryGetAll("SavedQuery"), own), "SavedQuery", new And(new UnaryNot(new PropertyEqual("hidden", Boolean.TRUE)), new UnaryNot(new PropertyEqual("builtIn", Boolean.TRUE)))) :
      QueryOperations.empty("SavedQuery")
    );
    return (sorted ?
      WatchFolderImpl.getOrdered(user, own, notOwn) :
      QueryOperations.concat(own, WatchFolderImpl.whereSharedIsVisible(user, notOwn))
    );
  }
}
