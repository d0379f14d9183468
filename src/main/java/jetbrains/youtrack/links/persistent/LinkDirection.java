package jetbrains.youtrack.links.persistent;

/**
 * Direction of a link type: OUTWARD from source to target (e.g. "parent for"), INWARD back (e.g.
 * "subtask of").
 */
public enum LinkDirection {
  INWARD,
  OUTWARD
}
