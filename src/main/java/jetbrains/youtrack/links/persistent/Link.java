package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.database.Entity;

/**
 * An issue link as the old link format gives it: the name of its type and the issues it goes from
 * and to.
 */
public interface Link {
  Entity getFrom();

  Entity getTo();

  String getLinkTypeName();
}
