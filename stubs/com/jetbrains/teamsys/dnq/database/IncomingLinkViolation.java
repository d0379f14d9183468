// Stand-in for the entity store's description of a removal blocked by links from other entities.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.database.Entity;

public class IncomingLinkViolation {
  private static final int MAX_LISTED = 10;
  private final String linkName;
  // set by the session before getDescription(): the entity being removed and the entities linking to it through linkName
  private Entity target;
  private String sourceType;
  private List<Entity> sources = new ArrayList<Entity>();

  public IncomingLinkViolation(String linkName) {
    this.linkName = linkName;
  }

  void init(Entity target, String sourceType, List<Entity> sources) {
    this.target = target;
    this.sourceType = sourceType;
    this.sources = sources;
  }

  public String getLinkName() {
    return linkName;
  }

  public Collection<String> getDescription() {
    return createPerTypeErrorMessage(new MessageBuilder() {
      public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
        return entity.getType() + " is still referenced by " + sources.size() + " " + sourceType + " entit" + (sources.size() == 1 ? "y" : "ies") + " through \"" + linkName + "\"";
      }
    });
  }

  // One line for all linking entities (the first ones, hasMore when there are more); entity is the one being removed.
  protected Collection<String> createPerTypeErrorMessage(MessageBuilder builder) {
    List<String> result = new ArrayList<String>();
    List<Entity> listed = sources.subList(0, Math.min(MAX_LISTED, sources.size()));
    result.add(builder.build(new ArrayList<Entity>(listed), target, sources.size() > MAX_LISTED));
    return result;
  }

  // One line per linking entity; entity is the linking one, linkedEntities holds the one being removed.
  public Collection<String> createPerInstanceErrorMessage(MessageBuilder builder) {
    List<String> result = new ArrayList<String>();
    List<Entity> removed = new ArrayList<Entity>();
    removed.add(target);
    for (Entity source : sources) {
      result.add(builder.build(removed, source, false));
    }
    return result;
  }
}
