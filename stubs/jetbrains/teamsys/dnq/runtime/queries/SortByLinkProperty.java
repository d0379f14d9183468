// Stand-in for the entity store's sort by a property of the entity at the end of a link.
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.Entity;

public class SortByLinkProperty extends SortByProperty {
  private final String property;
  private final String link;

  public SortByLinkProperty(NodeBase source, String linkedEntityType, String property, String link, boolean ascending) {
    super(source, link + "." + property, ascending);
    this.property = property;
    this.link = link;
  }

  protected Object key(Entity e) {
    Entity target = TransientEntityImpl.of(e).getLink(link);
    return target == null ? null : TransientEntityImpl.of(target).getProperty(property);
  }
}
