package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The tags section of a user's sidebar: the user's own tags and the tags shared with the user.
 */
public class TagsSidebarSettings {
  private final Entity user;

  public TagsSidebarSettings(Entity user) {
    this.user = user;
  }

  /**
   * Own tags, then shared ones, each by name when sorted, else in store order.
   */
  public Iterable<Entity> getFolders(boolean sorted) {
    Iterable<Entity> own = QueryOperations.query(null, "IssueTag", new LinkEqual("owner", user));
    Iterable<Entity> notOwn = QueryOperations.exclude(QueryOperations.queryGetAll("IssueTag"), own);
    return (sorted ?
      WatchFolderImpl.getOrdered(user, own, notOwn) :
      QueryOperations.concat(own, WatchFolderImpl.whereSharedIsVisible(user, notOwn))
    );
  }
}
