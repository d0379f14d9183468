package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.database.Entity;

/**
 * One link between two issues.
 */
public interface LinkSourceTarget {
  Entity linkPrototype();

  Entity source();

  Entity target();
}
